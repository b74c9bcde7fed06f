/*
 * Requests the row context menu at an Offset supplied by the caller. It forwards that Offset to
 * onRowMenuRequested with the row, its selected flag, the current selection and selection
 * callback, the focus manager, and the editing and menu states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import com.norredex.app.data.WorkRow

private class RowMenuCallback(
    private val rowSelected: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val focus: FocusManager,
    private val editingCellState: MutableState<Pair<String, String>?>,
    private val gridOriginState: MutableState<Offset>,
    private val menuPointState: MutableState<Offset>,
    private val menuOpenState: MutableState<Boolean>
) : (Offset) -> Unit {
    /**
     * The received offset is passed through unchanged as the final argument.
     */
    override fun invoke(offset: Offset) {
        onRowMenuRequested(
            rowSelected,
            onSelectionChange,
            selection,
            row,
            focus,
            editingCellState,
            gridOriginState,
            menuPointState,
            menuOpenState,
            offset
        )
    }
}
