/*
 * Menu action with the same body as SelectRowAction: it passes this row's id with the visible
 * columns, grid focus requester, multiSelect flag and shared anchor, active-cell and
 * current-selection states to selectRow.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

private class SelectRowFromMenuAction(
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
        // Arguments follow selectRow's order exactly; swapping the two MutableState parameters
        // would still compile yet exchange anchor and active cell.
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
