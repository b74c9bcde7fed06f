/*
 * Turns one pointer gesture into clamped fractions of the input area; the callback is read from
 * State on each report, so a replaced lambda applies mid-gesture.
 */
package com.norredex.app.widgets

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** Follows the first pressed pointer until it is released, reporting each position as fractions of the size. */
internal suspend fun AwaitPointerEventScope.selectOnPointer(
    select: State<(Float, Float) -> Unit>,
) {
    val down = awaitFirstDown()
    selectAt(this, select, down.position)
    down.consume()
    var event = awaitPointerEvent()
    while (true) {
        // The gesture ends if the first pointer is missing from an event.
        val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
        selectAt(this, select, pointer.position)
        pointer.consume()
        // The release position is reported before stopping.
        if (!pointer.pressed) break
        event = awaitPointerEvent()
    }
}

private fun selectAt(
    scope: AwaitPointerEventScope,
    select: State<(Float, Float) -> Unit>,
    position: Offset,
) {
    // Skips reporting when the size is zero, which would otherwise divide by zero.
    if (scope.size.width <= 0 || scope.size.height <= 0) return
    val selectCurrent = select.value
    // Flips y so the bottom edge gives 0 and the top edge gives 1; y=0 with height 200 yields 1.
    selectCurrent(
        (position.x / scope.size.width).coerceIn(0f, 1f),
        1f - (position.y / scope.size.height).coerceIn(0f, 1f),
    )
}
