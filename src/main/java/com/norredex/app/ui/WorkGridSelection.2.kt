package com.norredex.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

// Cells containing tabs, line breaks or quotes are quoted, with inner quotes doubled.
internal fun workSelectionTsv(rows: List<List<String>>): String =
    rows.joinToString("\r\n") { row ->
        row.joinToString("\t") { value ->
            if (value.any { it == '\t' || it == '\r' || it == '\n' || it == '"' })
                "\"" + value.replace("\"", "\"\"") + "\""
            else
                value
        }
    }

// Secondary click opens the menu at the root position, shift+primary selects a range,
// ctrl/meta+primary adds to the selection; the rest of the gesture is consumed.
internal fun Modifier.workSelectionPointer(
    onSelect: (Boolean) -> Unit,
    onMenu: (Offset) -> Unit,
    onRange: (() -> Unit)? = null
): Modifier = composed {
    val origin = remember { mutableStateOf(Offset.Zero) }
    val currentSelect = rememberUpdatedState(onSelect)
    val currentMenu = rememberUpdatedState(onMenu)
    val currentRange = rememberUpdatedState(onRange)
    // Keeps the root origin current so the local press position can be turned into a root position
    // for the menu.
    val position = remember { { coordinates: LayoutCoordinates -> origin.value = coordinates.positionInRoot() } }
    val input = remember(currentRange, currentMenu, currentSelect) {
        PointerInputEventHandler {
            awaitEachGesture {
                // The Initial pass and requireUnconsumed = false let this see the press before
                // child handlers, even if something else already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val event = currentEvent
                val secondary = event.buttons.isSecondaryPressed
                val additive = event.buttons.isPrimaryPressed &&
                    (event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed)
                // Without an onRange handler, shift+primary alone is not claimed and passes
                // through to children.
                val range = event.buttons.isPrimaryPressed &&
                    event.keyboardModifiers.isShiftPressed &&
                    currentRange.value != null
                // Plain clicks return unconsumed so children still handle ordinary selection and
                // taps.
                if (!secondary && !additive && !range) return@awaitEachGesture
                down.consume()
                // Secondary wins over range, and range wins over additive when shift and ctrl/meta
                // are both held.
                if (secondary) currentMenu.value(origin.value + down.position)
                else if (range) currentRange.value?.invoke()
                else currentSelect.value(true)
                // Swallow every later event until all pointers lift, so children never see the
                // drag or release of a claimed press.
                while (true) {
                    val next = awaitPointerEvent(PointerEventPass.Initial)
                    next.changes.forEach(PointerInputChange::consume)
                    if (next.changes.none(PointerInputChange::pressed)) break
                }
            }
        }
    }
    onGloballyPositioned(position).pointerInput(Unit, input)
}
