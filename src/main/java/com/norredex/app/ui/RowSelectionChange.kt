/*
 * Callback for a row's selection toggle. It forwards the new selected value and this row's id to
 * selectRow. Unlike FocusRowAction, it does not clear focus or reset editingCell.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class RowSelectionChange(
    private val row: WorkRow,
    private val gridFocus: FocusRequester,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val multiSelect: Boolean,
    private val selectionAnchor: MutableState<Pair<String, String>?>,
    private val activeCell: MutableState<Pair<String, String>?>,
    private val currentSelection: State<WorkGridSelection>,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // selected goes in as the trailing argument, and FocusRowAction calls the same function
        // without it.
        selectRow(
            gridFocus,
            visibleColumns,
            onSelectionChange,
            multiSelect,
            selectionAnchor,
            activeCell,
            currentSelection,
            row.id,
            selected,
        )
    }
}
