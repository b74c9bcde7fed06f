/*
 * Installs the work grid's pointer input, running one gesture block for every gesture through
 * awaitEachGesture. The handler holds the grid's shared state, namely cell and column bounds,
 * zoom, the editing cell, selection anchor, drag state and the selection callbacks wrapped in
 * State, and hands it on to awaitWorkGridPointer. WorkListGridGestureBlock creates the tap and
 * click history and returns a lambda that captures it, so every gesture in one run sees and
 * updates the same history.
 */
package com.norredex.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import kotlin.jvm.internal.Ref

internal class WorkListGridPointerHandler(
    private val density: Density,
    private val focus: FocusManager,
    private val gridFocus: FocusRequester,
    private val dragBounds: Map<Pair<String, String>, Rect>,
    private val gridOrigin: MutableState<Offset>,
    private val currentMouseTarget: State<(Offset) -> Pair<String, String>?>,
    private val columnBounds: Map<String, Rect>,
    private val tableZoom: MutableFloatState,
    private val editingCell: MutableState<Pair<String, String>?>,
    private val selectionAnchor: MutableState<Pair<String, String>?>,
    private val currentSelection: State<WorkGridSelection>,
    private val currentRange: State<(String, String, WorkGridSelection?) -> Unit>,
    private val mouseSelect: State<(Pair<String, String>, Boolean) -> Unit>,
    private val currentEditable: State<Boolean>,
    private val mouseDragPoint: MutableState<Offset?>,
    private val mouseDragBase: MutableState<WorkGridSelection?>,
    private val mouseDragKind: MutableState<String?>,
    private val nearestMouseTarget: State<(Offset, String) -> Pair<String, String>?>,
) : PointerInputEventHandler {
    /**
     * A new gesture block, with fresh tap and click history, is built each time this runs;
     * awaitEachGesture then reuses it for every gesture in that run.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture(
            WorkListGridGestureBlock(
                this@WorkListGridPointerHandler.density, columnBounds, tableZoom, focus, gridFocus, editingCell,
                selectionAnchor, currentSelection, currentRange, mouseSelect, currentEditable, dragBounds, currentMouseTarget, gridOrigin,
                mouseDragPoint, mouseDragBase, mouseDragKind, nearestMouseTarget,
            ),
        )
    }
}

// The gesture block for awaitEachGesture. The tap and click history is created once per handler
// run, so double taps and double clicks are recognised across gestures.
private fun WorkListGridGestureBlock(
    density: Density,
    columnBounds: Map<String, Rect>,
    tableZoom: MutableFloatState,
    focus: FocusManager,
    gridFocus: FocusRequester,
    editingCell: MutableState<Pair<String, String>?>,
    selectionAnchor: MutableState<Pair<String, String>?>,
    currentSelection: State<WorkGridSelection>,
    currentRange: State<(String, String, WorkGridSelection?) -> Unit>,
    mouseSelect: State<(Pair<String, String>, Boolean) -> Unit>,
    currentEditable: State<Boolean>,
    dragBounds: Map<Pair<String, String>, Rect>,
    currentMouseTarget: State<(Offset) -> Pair<String, String>?>,
    gridOrigin: MutableState<Offset>,
    mouseDragPoint: MutableState<Offset?>,
    mouseDragBase: MutableState<WorkGridSelection?>,
    mouseDragKind: MutableState<String?>,
    nearestMouseTarget: State<(Offset, String) -> Pair<String, String>?>,
): suspend AwaitPointerEventScope.() -> Unit {
    // Ref holders are mutable boxes, so values written during one gesture are still there in the
    // next; the LongRefs start at 0 and the ObjectRefs at null.
    val priorMouseTarget = Ref.ObjectRef<Pair<String, String>?>()
    val priorMouseTime = Ref.LongRef()
    val priorTapCell = Ref.ObjectRef<Pair<String, String>?>()
    val priorTapTime = Ref.LongRef()
    // The tap point starts at Offset.Zero so that reading it before any tap never yields null.
    val priorTapPoint = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
    val followUpCell = Ref.ObjectRef<Pair<String, String>?>()
    val followUpTime = Ref.LongRef()
    // The lambda closes over the Ref holders above, which is what carries the history from one
    // gesture to the next.
    return {
        awaitWorkGridPointer(
            density, priorMouseTarget, priorMouseTime, focus, gridFocus, dragBounds, priorTapCell, priorTapTime,
            priorTapPoint, followUpCell, followUpTime, gridOrigin, currentMouseTarget, columnBounds, tableZoom,
            editingCell, selectionAnchor, currentSelection, currentRange, mouseSelect, currentEditable, mouseDragPoint,
            mouseDragBase, mouseDragKind, nearestMouseTarget,
        )
    }
}
