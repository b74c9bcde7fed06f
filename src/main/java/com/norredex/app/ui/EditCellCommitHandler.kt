/*
 * Commit handler for an edited cell: it ends editing by dropping focus and clearing the
 * editing-cell state, then hands the cell's row id and column key to selectCell along with the
 * grid focus requester and shared selection states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class EditCellCommitHandler(
    private val focus: FocusManager,
    private val row: WorkRow,
    private val column: WorkColumn,
    private val editingCellState: MutableState<Pair<String, String>?>,
    private val gridFocus: FocusRequester,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val multiSelect: Boolean,
    private val selectionAnchorState: MutableState<Pair<String, String>?>,
    private val activeCellState: MutableState<Pair<String, String>?>,
    private val currentSelectionState: State<WorkGridSelection>
) : (Boolean) -> Unit {
    override fun invoke(extendRange: Boolean) {
        // Focus is cleared before anything else, so the editor stops holding focus before the grid
        // changes the selection.
        focus.clearFocus()
        // Setting editingCellState to null means no cell is in edit mode.
        editingCellState.value = null
        // extendRange is forwarded unchanged as selectCell's last argument.
        selectCell(
            gridFocus,
            onSelectionChange,
            multiSelect,
            selectionAnchorState,
            activeCellState,
            currentSelectionState,
            row.id,
            column.key,
            extendRange
        )
    }
}
