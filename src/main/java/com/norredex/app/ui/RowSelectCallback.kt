/*
 * Turns a row selection toggle into a selectRow call. The Boolean received becomes the new
 * selected flag. It is passed with the row id, the visible columns, the grid focus requester, the
 * multi-select flag, and the anchor, active-cell and current-selection states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

private class RowSelectCallback(
    private val row: WorkRow,
    private val gridFocus: FocusRequester,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val multiSelect: Boolean,
    private val selectionAnchorState: MutableState<Pair<String, String>?>,
    private val activeCellState: MutableState<Pair<String, String>?>,
    private val currentSelectionState: State<WorkGridSelection>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        selectRow(
            gridFocus,
            visibleColumns,
            onSelectionChange,
            multiSelect,
            selectionAnchorState,
            activeCellState,
            currentSelectionState,
            row.id,
            selected
        )
    }

}
