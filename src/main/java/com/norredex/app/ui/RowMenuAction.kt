/*
 * Opens the row context menu at a stored point. When invoked, it reads the current menuOriginState
 * value and forwards it to onRowMenuRequested, along with the row, its selected flag, the
 * selection and selection callback, the focus manager and the menu states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import com.norredex.app.data.WorkRow

private class RowMenuAction(
    private val menuOriginState: MutableState<Offset>,
    private val rowSelected: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val focus: FocusManager,
    private val editingCellState: MutableState<Pair<String, String>?>,
    private val gridOriginState: MutableState<Offset>,
    private val menuPointState: MutableState<Offset>,
    private val menuOpenState: MutableState<Boolean>
) : () -> Unit {
    /**
     * The origin is read when the action runs, not when it is constructed, so the most recent
     * position written into menuOriginState is the one used.
     */
    override fun invoke() {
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
            menuOriginState.value
        )
    }

}
