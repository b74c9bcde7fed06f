/*
 * Selects a cell in response to a user action. It drops focus, ends any edit, and then hands the
 * row id and column key to selectCell, together with the anchor, active-cell and current-selection
 * states. Outside multi-select mode it also reports the cell through onSelectCell.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class CellSelectAction(
    private val focus: FocusManager,
    private val row: WorkRow,
    private val col: WorkColumn,
    private val multiSelect: Boolean,
    private val onSelectCell: (String, String) -> Unit,
    private val editingCellState: MutableState<Pair<String, String>?>,
    private val gridFocus: FocusRequester,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selectionAnchorState: MutableState<Pair<String, String>?>,
    private val activeCellState: MutableState<Pair<String, String>?>,
    private val currentSelectionState: State<WorkGridSelection>
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        editingCellState.value = null
        selectCell(
            gridFocus,
            onSelectionChange,
            multiSelect,
            selectionAnchorState,
            activeCellState,
            currentSelectionState,
            row.id,
            col.key
        )
        // In multi-select mode onSelectCell is skipped, and the action is handled only by
        // selectCell.
        if (!multiSelect) onSelectCell(row.id, col.key)
    }

}
