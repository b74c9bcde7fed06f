/*
 * Starts editing a cell only when the grid is not read-only, not busy and not in multi-select
 * mode; otherwise the call does nothing.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class CellEditAction(
    private val readOnly: Boolean,
    private val busy: Boolean,
    private val multiSelect: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val col: WorkColumn,
    private val onSelectCell: (String, String) -> Unit,
    private val key: Pair<String, String>,
    private val editingCellState: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        if (!readOnly && !busy && !multiSelect) {
            onSelectionChange(selection.cell(row.id, col.key))
            onSelectCell(row.id, col.key)
            // This is set last, after the selection callbacks, so editing begins on a cell that
            // has already been reported as selected. The key is stored as given, not rebuilt from
            // the row and column.
            editingCellState.value = key
        }
    }

}
