/*
 * Loops until its coroutine is cancelled, reading the NoteInputBounds that focused fields and
 * controls fill in. When a new press falls outside them, it clears focus, hides the keyboard and
 * calls the dismissed callback.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.SoftwareKeyboardController

// Hides the keyboard on a press outside the focused input and its controls; a dismissing
// press inside the input is swallowed until all pointers are up.
internal suspend fun AwaitPointerEventScope.awaitKeyboardDismiss(
    inputs: NoteInputBounds,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    imeOpen: State<Boolean>,
    origin: MutableState<Offset>,
    dismissInput: State<Boolean>,
    dismissed: State<() -> Unit>
) {
    // Set when a dismissing press lands inside the input, so the rest of that gesture is consumed.
    var consuming = false
    while (true) {
        // The Initial pass sees events before children, so consuming here keeps them from the
        // input field.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only a pointer that has just gone down counts; moves and lifts of held pointers never
        // trigger a dismiss.
        val pressed = event.changes.firstOrNull { it.pressed && !it.previousPressed }
        if (pressed != null && imeOpen.value && inputs.owner != null) {
            // Positions are local to this scope, and origin shifts them to root coordinates to
            // match boundsInRoot; for example, a press at (10,20) with origin (0,80) tests
            // (10,100).
            val point = pressed.position + origin.value
            val inside = inputs.rectangle?.contains(point) == true
            val onControl = inputs.controls.values.any { it.contains(point) }
            // A press on a control never dismisses; one inside the input dismisses only when
            // dismissInput is true.
            if (!onControl && (!inside || dismissInput.value)) {
                focus.clearFocus(force = false)
                keyboard?.hide()
                dismissed.value()
                consuming = inside
            }
        }
        if (consuming) {
            event.changes.forEach { it.consume() }
            // Consuming ends once no pointer is pressed, so the next gesture passes through
            // normally.
            if (event.changes.none { it.pressed }) consuming = false
        }
    }
}
