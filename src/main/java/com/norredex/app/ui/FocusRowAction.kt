/*
 * Click action that selects a whole row after stopping any cell edit. It clears focus through the
 * FocusManager, sets editingCell to null, and then calls selectRow with this row's id. It also
 * passes the grid focus requester, the visible columns, the selection callback, the multiSelect
 * flag and the shared selection state.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class FocusRowAction(
    private val focus: FocusManager,
    private val row: WorkRow,
    private val editingCell: MutableState<Pair<String, String>?>,
    private val gridFocus: FocusRequester,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val multiSelect: Boolean,
    private val selectionAnchor: MutableState<Pair<String, String>?>,
    private val activeCell: MutableState<Pair<String, String>?>,
    private val currentSelection: State<WorkGridSelection>,
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        editingCell.value = null
        // The MutableState and State holders are passed, not their values, so selectRow reads the
        // anchor, active cell and selection as they are when the click happens.
        selectRow(
            gridFocus,
            visibleColumns,
            onSelectionChange,
            multiSelect,
            selectionAnchor,
            activeCell,
            currentSelection,
            row.id,
        )
    }
}
