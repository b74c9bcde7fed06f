package com.norredex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
private val TapIgnoreHandler: suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = {})
}
