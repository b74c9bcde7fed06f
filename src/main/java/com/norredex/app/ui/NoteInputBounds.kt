package com.norredex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * A null owner means no input is tracked, so presses never dismiss.
 */
internal class NoteInputBounds {
    var owner: Any? = null
    var rectangle: Rect? = null
    val controls = mutableMapOf<Any, Rect>()
}

/** The bounds of the screen that hides the keyboard on outside presses; null where none does. */
internal val LocalNoteInputBounds = staticCompositionLocalOf<NoteInputBounds?> { null }

/** While the field has focus it is the tracked input: owner and root bounds. */
internal fun Modifier.noteTextInput(): Modifier = composed {
    val inputs = LocalNoteInputBounds.current
    val token = remember { Any() }
    var bounds by remember { mutableStateOf<Rect?>(null) }
    DisposableEffect(inputs) {
        onDispose { if (inputs?.owner === token) inputs.owner = null }
    }
    onGloballyPositioned {
        bounds = it.boundsInRoot()
        if (inputs?.owner === token) inputs.rectangle = bounds
    }.onFocusChanged {
        if (inputs == null) return@onFocusChanged
        if (it.isFocused) {
            inputs.owner = token
            inputs.rectangle = bounds
        } else if (inputs.owner === token) {
            inputs.owner = null
        }
    }
}

/** A press on [modifier]'s bounds keeps the keyboard open (a control of the focused input). */
@Composable
internal fun noteKeyboardControl(modifier: Modifier): Modifier {
    val inputs = LocalNoteInputBounds.current
    val token = remember { Any() }
    DisposableEffect(inputs, token) { NoteKeyboardControlDisposable(inputs, token) }
    return modifier.onGloballyPositioned { inputs?.controls?.set(token, it.boundsInRoot()) }
}
