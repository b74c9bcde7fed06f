package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow
import kotlinx.coroutines.Job

// Drops focus, closes the column menu and selects the given column.
private fun clearFocusAndSelect(
    focusManager: androidx.compose.ui.focus.FocusManager,
    column: WorkColumn,
    columnMenuTarget: MutableState<Pair<String, String>?>,
    selectionFocusRequester: FocusRequester,
    rows: List<WorkRow>,
    onSelectionChanged: (WorkGridSelection) -> Unit,
    columnResizeMode: Boolean,
    panAnchorLocal: MutableState<Offset?>,
    panAnchorWindow: MutableState<Offset?>,
    panMomentumJob: State<Job?>,
    editing: Boolean
) {
    // Focus and the column menu are cleared before selecting, so selecting a column never leaves a
    // field focused or a menu open.
    focusManager.clearFocus()
    columnMenuTarget.value = null
    selectColumn(
        selectionFocusRequester,
        rows,
        onSelectionChanged,
        columnResizeMode,
        panAnchorLocal,
        panAnchorWindow,
        panMomentumJob,
        column.key,
        editing,
    )
}

private fun storeColumnBounds(
    map: MutableMap<String, Rect>,
    column: WorkColumn,
    rect: Rect,
) {
    // Bounds are keyed by column key, so measuring a column again replaces its earlier rectangle
    // rather than adding one.
    map[column.key] = rect
}

private fun removeColumnEntry(
    map: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Rect>,
    column: WorkColumn,
) {
    // Removing a key that is absent leaves the map unchanged.
    map.remove(column.key)
}

private fun setAnchorOffset(anchor: MutableState<Offset>, offset: Offset) {
    anchor.value = offset
}

private fun anchorOffset(anchor: MutableState<Offset>): Offset = anchor.value

private fun setPressOffset(press: MutableState<Offset>, offset: Offset) {
    press.value = offset
}

private fun pressOffset(press: MutableState<Offset>): Offset = press.value

// Selects the row unless it is already part of the selection, then opens the menu at the pointer.
private fun onRowMenuRequested(
    sameSelection: Boolean,
    onSelectionChanged: (WorkGridSelection) -> Unit,
    selection: WorkGridSelection,
    row: WorkRow,
    focusManager: androidx.compose.ui.focus.FocusManager,
    rowMenuTarget: MutableState<Pair<String, String>?>,
    anchor: MutableState<Offset>,
    press: MutableState<Offset>,
    dragging: MutableState<Boolean>,
    pointPx: Offset,
) {
    // Only a row outside the current selection changes it; a row already selected keeps the
    // existing selection, which the menu then acts on.
    if (!sameSelection) onSelectionChanged(selection.row(row.id))
    showMenu(
        focusManager,
        rowMenuTarget,
        anchor,
        press,
        dragging,
        pointPx,
    )
}

private fun setDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun dragOffset(state: MutableState<Offset>): Offset = state.value
