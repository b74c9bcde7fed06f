package com.norredex.app.ui

import androidx.compose.ui.geometry.Rect

/**
 * A null owner means no input is tracked, so presses never dismiss.
 */
internal class NoteInputBounds {
    var owner: Any? = null
    var rectangle: Rect? = null
    val controls = mutableMapOf<Any, Rect>()
}
