/*
 * Turns pointer input on note tree rows into taps, double taps, long-press menus and drag-and-drop
 * moves, all shared through one NoteTreeDragState. Each row with noteTreeDrop records its path and
 * root bounds in drag.targets, and a row with noteTreeGesture updates drag.item and drag.move
 * while a long press is dragged. On release it passes the item and drag.target to onDrop. The
 * pressedKey and heldKey fields mark which row is pressed or held.
 */
package com.norredex.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.layout.PinnableContainer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun Modifier.noteTreeDrop(path: String, drag: NoteTreeDragState): Modifier = composed {
    // Stable per-composition identity, so rows that share a path still get separate entries in
    // drag.targets.
    val id = remember { Any() }
    DisposableEffect(drag, path) { onDispose { drag.targets.remove(id) } }
    onGloballyPositioned {
        drag.targets[id] = path to it.boundsInRoot()
        // Re-runs move at the last point when layout shifts mid-drag, so the target follows rows
        // that scroll or resize under a still finger.
        if (drag.item != null) drag.move(drag.point)
    }
}

internal fun Modifier.noteTreeGesture(
    key: String,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    dragItem: NoteTreeDragItem?,
    drag: NoteTreeDragState,
    onDrop: (NoteTreeDragItem, String) -> Unit,
    onDoubleClick: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null
): Modifier = composed {
    // The pointerInput block restarts only when key changes, so callbacks are read through these
    // states to see the latest lambdas without restarting a gesture.
    val currentClick by rememberUpdatedState(onClick)
    val currentMenu by rememberUpdatedState(onMenu)
    val currentDrop by rememberUpdatedState(onDrop)
    val currentItem by rememberUpdatedState(dragItem)
    val currentDoubleClick by rememberUpdatedState(onDoubleClick)
    val currentSelect by rememberUpdatedState(onSelect)
    // Captured here because pinning happens inside the gesture coroutine, where composition locals
    // can't be read.
    val pinnedContainer = LocalPinnableContainer.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Used for accessibility clicks: it selects the row, shows the pressed state for 70 ms, then
    // waits 100 ms more before clicking, giving the same visual feedback as a touch tap.
    val selectAndClick = {
        scope.launch {
            currentSelect?.invoke()
            drag.pressedKey = key
            delay(70)
            drag.pressedKey = null
            delay(100)
            currentClick()
        }
        Unit
    }
    // Clears the shared keys only if they still name this row, so disposing one row never wipes
    // another row's highlight.
    DisposableEffect(key) {
        onDispose {
            if (drag.pressedKey == key) drag.pressedKey = null
            if (drag.heldKey == key) drag.heldKey = null
        }
    }
    // Root offset of this row, added to local pointer positions so drag points share the
    // coordinate space of the targets' boundsInRoot.
    var origin by remember { mutableStateOf(Offset.Zero) }
    onGloballyPositioned { origin = it.boundsInRoot().topLeft }
        .semantics {
            role = Role.Button
            onClick { selectAndClick(); true }
            onLongClick(label = "메뉴 열기") { currentMenu(); true }
        }
        .pointerInput(key) {
        var lastClick = 0L
        var lastPosition = Offset.Zero
        awaitEachGesture {
            val down = awaitFirstDown()
            drag.pressedKey = key
            var longPress = true
            // A release before the long-press timeout counts as a tap.
            val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                // Reached only when the wait ends before the timeout, whether by release or
                // cancellation, so a timeout leaves longPress true.
                waitForUpOrCancellation().also { longPress = false }
            }
            if (up != null) {
                up.consume()
                drag.pressedKey = null
                currentSelect?.invoke()
                val tap = up.uptimeMillis
                val gap = tap - lastClick
                // Example: a tap at 300 ms after one at 100 ms gives gap 200, a double tap if that
                // lies within the timeout and minimum and the finger moved at most twice the touch
                // slop.
                if (currentDoubleClick != null &&
                    gap <= viewConfiguration.doubleTapTimeoutMillis &&
                    gap >= viewConfiguration.doubleTapMinTimeMillis &&
                    (up.position - lastPosition).getDistance() <= viewConfiguration.touchSlop * 2
                ) {
                    // Resetting to 0 makes the gap for a third tap large, so it starts a new pair
                    // instead of forming another double tap.
                    lastClick = 0L
                    currentDoubleClick?.invoke()
                } else {
                    lastClick = tap
                    lastPosition = up.position
                    // The click is delayed 170 ms after release.
                    scope.launch { delay(170); currentClick() }
                }
                return@awaitEachGesture
            } else if (!longPress) {
                drag.pressedKey = null
                return@awaitEachGesture
            }
            // After the timeout, the drag goes on only if the same pointer is still down and no
            // other handler has consumed it.
            val start = currentEvent.changes.firstOrNull { it.id == down.id && it.pressed && !it.isConsumed }
            if (start == null) {
                drag.pressedKey = null
                return@awaitEachGesture
            }
            lastClick = 0L
            currentSelect?.invoke()
            drag.heldKey = key
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            var pin: PinnableContainer.PinnedHandle? = null
            var moved = false
            try {
                // After a long press: either drag the item past the touch slop or release to open the menu.
                while (true) {
                    // Reading on the Initial pass and consuming each change lets this handler
                    // claim the pointer before Main-pass handlers, such as a scrolling list, act
                    // on it.
                    val change = awaitPointerEvent(PointerEventPass.Initial).changes
                        .firstOrNull { it.id == down.id }
                    if (change == null || change.isConsumed) {
                        drag.clear()
                        return@awaitEachGesture
                    }
                    if (!change.pressed) {
                        change.consume()
                        if (moved) {
                            val item = drag.item
                            val target = drag.target
                            drag.clear()
                            if (item != null && target != null) currentDrop(item, target)
                        } else {
                            drag.clear()
                            scope.launch { delay(80); currentMenu() }
                        }
                        return@awaitEachGesture
                    }
                    if (!moved && currentItem != null &&
                        (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                    ) {
                        // Pinning keeps this row composed if it scrolls out of a lazy list, so its
                        // disposal can't cancel the drag.
                        pin = pinnedContainer?.pin()
                        drag.item = currentItem
                        moved = true
                    }
                    change.consume()
                    // Example: origin (0, 120) and pointer (40, 10) move the drag to (40, 130).
                    if (moved) drag.move(origin + change.position)
                }
            } finally {
                // Runs on every exit, cancellation included, so no pin is left behind and the drag
                // is cleared.
                pin?.release()
                drag.clear()
            }
        }
    }
}
