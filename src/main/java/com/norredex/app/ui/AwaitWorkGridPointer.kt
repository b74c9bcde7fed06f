/*
 * Handles one pointer gesture on the work grid from first press to release, so the caller is
 * expected to call it again for each new gesture. The hit target under the press picks one of two
 * paths. Touch and other fallback presses use a double tap followed by a drag to select a cell
 * range, and two fingers to pinch-zoom. Primary mouse presses select, extend or add to the
 * selection, enter editing on a double click, and drag out a range. State that must last across
 * gestures, such as the last tap or click and the follow-up window, is held in the Ref holders, so
 * the same holders must be passed on every call.
 */
package com.norredex.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref

/**
 * Mouse targets are (kind, key) pairs with kind "cell" or "column". Keys of dragBounds and
 * editingCell are (row, column) pairs, which the code joins as "row|column" to form a cell key.
 */
internal suspend fun AwaitPointerEventScope.awaitWorkGridPointer(
    density: Density,
    priorMouseTarget: Ref.ObjectRef<Pair<String, String>?>,
    priorMouseTime: Ref.LongRef,
    focus: FocusManager,
    gridFocus: FocusRequester,
    dragBounds: Map<Pair<String, String>, Rect>,
    priorTapCell: Ref.ObjectRef<Pair<String, String>?>,
    priorTapTime: Ref.LongRef,
    priorTapPoint: Ref.ObjectRef<Offset>,
    followUpCell: Ref.ObjectRef<Pair<String, String>?>,
    followUpTime: Ref.LongRef,
    gridOrigin: MutableState<Offset>,
    currentMouseTarget: State<(Offset) -> Pair<String, String>?>,
    columnBounds: Map<String, Rect>,
    tableZoom: MutableFloatState,
    editingCell: MutableState<Pair<String, String>?>,
    selectionAnchor: MutableState<Pair<String, String>?>,
    currentSelection: State<WorkGridSelection>,
    currentRange: State<(String, String, WorkGridSelection?) -> Unit>,
    mouseSelect: State<(Pair<String, String>, Boolean) -> Unit>,
    currentEditable: State<Boolean>,
    mouseDragPoint: MutableState<Offset?>,
    mouseDragBase: MutableState<WorkGridSelection?>,
    mouseDragKind: MutableState<String?>,
    nearestMouseTarget: State<(Offset, String) -> Pair<String, String>?>,
) {
    // Listens on the Initial pass without requiring an unconsumed down, so this handler sees the
    // press before child nodes and even when they have consumed it.
    val initial = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Only a mouse press with the primary button counts as a mouse press; any other press leaves
    // mouseTarget null and takes the fallback path.
    val isMouse = initial.type == PointerType.Mouse && currentEvent.buttons.isPrimaryPressed
    val initialPoint = gridOrigin.value + initial.position
    val mouseTarget = if (isMouse) currentMouseTarget.value(initialPoint) else null
    // The resize handle is the bottom-right corner of a column header, 24 by 20 dp scaled by zoom;
    // for example, at density 2 and zoom 1.5 it is 72 by 60 px.
    val columnResizeZone = mouseTarget?.first == "column" &&
        columnBounds[mouseTarget.second]?.let { bounds ->
            initialPoint.x >= bounds.right - density.density * 24f * tableZoom.floatValue &&
                initialPoint.y >= bounds.bottom - density.density * 20f * tableZoom.floatValue
        } == true
    // Compares the target's "row|column" key with the cell being edited, so clicks inside the
    // editor go to the fallback path.
    val initialIsEditingCell = editingCell.value != null &&
        mouseTarget?.first == "cell" &&
        mouseTarget.second == editingCell.value?.let { "${it.first}|${it.second}" }
    // These presses are never consumed here, so other handlers such as the resize handle or the
    // text editor still receive them.
    if (mouseTarget == null || columnResizeZone || initialIsEditingCell) {
        // Touch handling: a repeated tap followed by a drag selects a cell range, two fingers pinch-zoom.
        val touchCell = dragBounds.entries.firstOrNull { it.value.contains(initialPoint) }?.key
        // A second touch tap on the same cell counts only within the double-tap time window and
        // within two touch slops of the first tap.
        val repeatingTouchTap = initial.type == PointerType.Touch &&
            touchCell != null &&
            priorTapCell.element == touchCell &&
            initial.uptimeMillis - priorTapTime.element in viewConfiguration.doubleTapMinTimeMillis..viewConfiguration.doubleTapTimeoutMillis &&
            (initialPoint - priorTapPoint.element).getDistance() <= viewConfiguration.touchSlop * 2f
        // A touch on the cell of a just-finished double tap within 1200 ms may also drag out a
        // range.
        val keepExistingSelection = initial.type == PointerType.Touch &&
            touchCell != null &&
            followUpCell.element == touchCell &&
            initial.uptimeMillis - followUpTime.element in 0..1_200
        // The follow-up window is cleared on every touch gesture, so it can be used only once.
        followUpCell.element = null
        followUpTime.element = 0L
        // Clearing the prior tap stops a third tap from counting as another double tap.
        if (repeatingTouchTap) {
            priorTapTime.element = 0L
            priorTapCell.element = null
        }
        var selectedOnMove = false
        var touchCancelled = false
        var touchPinching = false
        var previousTouchDistance: Float? = null
        var change: PointerInputChange? = null
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val touches = event.changes.filter { it.pressed && it.type == PointerType.Touch }
            change = event.changes.firstOrNull { it.id == initial.id }
            // A second finger cancels all tap tracking and turns the gesture into a pinch for the
            // rest of the loop.
            if (touches.size >= 2) {
                priorTapTime.element = 0L
                priorTapCell.element = null
                followUpCell.element = null
                val distance = (touches[0].position - touches[1].position).getDistance()
                // Scaling starts only from the second two-finger event, and both spans must exceed
                // 8 px. For example, 100 to 120 px gives a factor of 1.2, and a zoom of 2.2
                // becomes 2.64, which is clamped to 2.5.
                if (distance > 8f && previousTouchDistance != null && previousTouchDistance > 8f) {
                    val factor = distance / previousTouchDistance
                    if (factor.isFinite() && factor > 0f) tableZoom.floatValue = (tableZoom.floatValue * factor).coerceIn(0.6f, 2.5f)
                }
                previousTouchDistance = distance
                // Consuming moved pointers keeps a scroll container from panning during the pinch.
                event.changes.filter { it.pressed && it.positionChanged() }.forEach { it.consume() }
                touchPinching = true
            } else if (!touchPinching && change != null && change.pressed && touchCell != null && (repeatingTouchTap || keepExistingSelection)) {
                val point = gridOrigin.value + change.position
                val slop = if (isMouse) 7f else viewConfiguration.touchSlop
                if ((point - initialPoint).getDistance() > slop) {
                    // Focus and editing are dropped once, on the first move past the slop.
                    if (!selectedOnMove) {
                        focus.clearFocus()
                        editingCell.value = null
                        selectedOnMove = true
                    }
                    // The range is anchored at the tapped cell and runs to the cell under the
                    // finger. Outside every cell's bounds the range is left as it was.
                    dragBounds.entries.firstOrNull { it.value.contains(point) }?.let { target ->
                        selectionAnchor.value = "cell" to "${touchCell.first}|${touchCell.second}"
                        currentRange.value("cell", "${target.key.first}|${target.key.second}", null)
                    }
                    change.consume()
                    // Marks the gesture so that on release it is not recorded as a tap.
                    touchCancelled = true
                }
            } else if (!touchPinching && change != null && change.pressed && initial.type == PointerType.Touch) {
                // A plain touch that moves past the slop is treated as a scroll, not a tap.
                if ((gridOrigin.value + change.position - initialPoint).getDistance() > viewConfiguration.touchSlop) touchCancelled = true
            }
            // The loop ends only when every pointer is up, not just the first one.
            if (event.changes.none { it.pressed }) break
        }
        if (initial.type == PointerType.Touch) {
            // A tap counts only if it was short, did not move past the slop, and was not a pinch
            // or a drag selection.
            if (!touchPinching &&
                !selectedOnMove &&
                !touchCancelled &&
                change != null &&
                change.uptimeMillis - initial.uptimeMillis < viewConfiguration.longPressTimeoutMillis
            ) {
                // A finished double tap opens the follow-up window for the same cell and clears
                // the first-tap record.
                if (repeatingTouchTap) {
                    followUpCell.element = touchCell
                    followUpTime.element = change.uptimeMillis
                    priorTapCell.element = null
                    priorTapTime.element = 0L
                } else {
                    priorTapCell.element = touchCell
                    priorTapPoint.element = gridOrigin.value + change.position
                    priorTapTime.element = change.uptimeMillis
                }
            } else {
                // Any gesture that is not a tap resets double-tap tracking.
                priorTapCell.element = null
                priorTapTime.element = 0L
            }
        }
        return
    }
    val target: Pair<String, String> = mouseTarget
    val modifiers = currentEvent.keyboardModifiers
    val additiveSelection = modifiers.isCtrlPressed || modifiers.isMetaPressed
    val extendingSelection = modifiers.isShiftPressed
    val shiftTarget = if (extendingSelection) {
        // Shift extends from the existing anchor only if it is the same kind as the target.
        // Otherwise the target becomes the anchor.
        selectionAnchor.value?.takeIf { it.first == target.first } ?: target
    } else {
        target
    }
    // With Ctrl or Meta, the current selection is kept as the base only when its kind matches the
    // target's kind.
    val baseSelection = if (additiveSelection && currentSelection.value.kind == target.first) currentSelection.value else null
    // A double click needs the same target within the double-tap window and no modifier keys.
    val doubleMouseTap = !additiveSelection &&
        !extendingSelection &&
        priorMouseTarget.element == target &&
        initial.uptimeMillis - priorMouseTime.element in viewConfiguration.doubleTapMinTimeMillis..viewConfiguration.doubleTapTimeoutMillis
    // Shift-click leaves editing and moves focus to the grid so keyboard selection keeps working.
    if (extendingSelection) {
        focus.clearFocus()
        editingCell.value = null
        gridFocus.requestFocus()
        selectionAnchor.value = shiftTarget
        currentRange.value(target.first, target.second, baseSelection)
    } else {
        mouseSelect.value(target, additiveSelection)
    }
    // Only a double click on a cell in an editable grid starts editing.
    if (doubleMouseTap && target.first == "cell" && currentEditable.value) {
        // Cell keys are "row|column".
        val parts = target.second.split("|", limit = 2)
        editingCell.value = parts[0] to parts[1]
    }
    // Consuming the down keeps other handlers from acting on the mouse press.
    initial.consume()
    var mouseDragged = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The loop ends if the tracked pointer drops out of the event.
            val change = event.changes.firstOrNull { it.id == initial.id } ?: break
            // A move of more than 5 px turns the click into a drag. The drag state is published so
            // that other code can read the live point, base and kind.
            if (change.pressed && (gridOrigin.value + change.position - initialPoint).getDistance() > 5f) {
                mouseDragged = true
                editingCell.value = null
                selectionAnchor.value = shiftTarget
                mouseDragPoint.value = gridOrigin.value + change.position
                mouseDragBase.value = baseSelection
                mouseDragKind.value = shiftTarget.first
                // Maps the pointer to a target of the anchor's kind. A null result leaves the
                // range unchanged for this move.
                nearestMouseTarget.value(gridOrigin.value + change.position, shiftTarget.first)
                    ?.let { currentRange.value(it.first, it.second, baseSelection) }
            }
            event.changes.forEach { it.consume() }
            if (!change.pressed) break
        }
    } finally {
        mouseDragKind.value = null
        mouseDragPoint.value = null
        mouseDragBase.value = null
    }
    // A drag clears the last target so the next click cannot count as a double click. The press
    // time is always recorded.
    priorMouseTarget.element = if (mouseDragged) null else target
    priorMouseTime.element = initial.uptimeMillis
}
