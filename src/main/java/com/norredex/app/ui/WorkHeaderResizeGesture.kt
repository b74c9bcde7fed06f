/*
 * Tracks one pointer from a first down inside the header's bounds and treats it as either a resize
 * drag or a tap. A horizontal move past touch slop starts resizing, and each later move calls
 * resize with a width taken from the pointer's x. A release that has not moved, before the
 * long-press timeout, counts as a tap. Two such taps close together in time and place call
 * autoSize. Tap time and position are kept in caller-owned Ref holders, so they carry over from
 * one gesture to the next.
 */
package com.norredex.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.workHeaderResizeGesture(
    density: Density,
    lastTapTime: Ref.LongRef,
    lastTapPoint: Ref.LongRef,
    minWidth: Dp,
    resizeOrigin: MutableState<Offset>,
    headerWidth: MutableFloatState,
    currentWidth: State<Dp>,
    headerOrigin: MutableState<Offset>,
    autoSize: State<(() -> Unit)?>,
    resize: State<((Dp) -> Unit)?>,
) {
    val down = awaitFirstDown()
    // Downs outside the node's bounds are ignored, so the gesture starts only on the header
    // itself.
    if (down.position.x < 0f || down.position.x >= size.width || down.position.y < 0f || down.position.y >= size.height) return
    val startWindow = resizeOrigin.value + down.position
    // A non-positive measured width means none is known yet, so the current Dp width is converted
    // to pixels instead.
    val measuredWidth = headerWidth.floatValue.takeIf { it > 0f } ?: currentWidth.value.value * density.density
    // Gap between the touch and the header's right edge. For example, a width of 200px with a
    // touch 150px from the origin gives 50, and that gap is kept while dragging.
    val fixedRightOffset = measuredWidth - (startWindow.x - headerOrigin.value.x)
    down.consume()
    var moved = false
    var resizing = false
    while (true) {
        // The Initial pass lets this see events first, and a change already consumed elsewhere
        // ends the gesture.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (change.isConsumed) return
        val windowPosition = resizeOrigin.value + change.position
        if ((windowPosition - startWindow).getDistance() > viewConfiguration.touchSlop) moved = true
        if (change.pressed) {
            // Resizing starts only past horizontal slop, then stays on until release.
            if (abs(windowPosition.x - startWindow.x) > viewConfiguration.touchSlop) resizing = true
            // For example, x 300, offset 50, origin 100 and density 2 give (300+50-100)/2 = 125dp,
            // never below minWidth.
            if (resizing) resize.value?.invoke(((windowPosition.x + fixedRightOffset - headerOrigin.value.x) / density.density).dp.coerceAtLeast(minWidth))
            change.consume()
            continue
        }
        change.consume()
        if (!moved && change.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis) {
            val interval = change.uptimeMillis - lastTapTime.element
            // lastTapPoint holds an Offset packed into a Long (x in the high bits, y in the low bits)
            val lastPoint = Offset(
                Float.fromBits((lastTapPoint.element shr 32).toInt()),
                Float.fromBits(lastTapPoint.element.toInt()),
            )
            val movement = windowPosition - lastPoint
            // Counts as a double tap only inside the platform's double-tap time window and within
            // twice the slop of the previous tap.
            if (interval in viewConfiguration.doubleTapMinTimeMillis..viewConfiguration.doubleTapTimeoutMillis &&
                movement.getDistance() <= viewConfiguration.touchSlop * 2
            ) {
                autoSize.value?.invoke()
                // The reset makes a third tap start a new pair instead of firing again.
                lastTapTime.element = 0L
            } else {
                lastTapTime.element = change.uptimeMillis
                lastTapPoint.element = (windowPosition.x.toRawBits().toLong() shl 32) or
                    (windowPosition.y.toRawBits().toLong() and 0xffffffffL)
            }
        } else {
            // A drag or a long press clears any pending first tap.
            lastTapTime.element = 0L
        }
        return
    }
}
