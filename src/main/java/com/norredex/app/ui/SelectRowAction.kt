/*
 * Click action that hands this row's id to selectRow together with the visible columns, the grid
 * focus requester, the multiSelect flag and the shared anchor, active-cell and current-selection
 * states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

private class SelectRowAction(
    private val row: WorkRow,
    private val gridFocus: FocusRequester,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val multiSelect: Boolean,
    private val selectionAnchorState: MutableState<Pair<String, String>?>,
    private val activeCellState: MutableState<Pair<String, String>?>,
    private val currentSelectionState: State<WorkGridSelection>
) : () -> Unit {
    override fun invoke() {
        // Only the row id comes from this row; every other argument is shared grid state captured
        // at construction.
        selectRow(
            gridFocus,
            visibleColumns,
            onSelectionChange,
            multiSelect,
            selectionAnchorState,
            activeCellState,
            currentSelectionState,
            row.id
        )
    }
}
