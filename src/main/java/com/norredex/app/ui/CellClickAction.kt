/*
 * Handles a tap on a grid cell. Every tap drops keyboard focus and ends any cell edit. In
 * multi-select mode it then opens the context menu; otherwise it selects the cell and copies its
 * text. The menu branch first adds the cell to the selection if it is not marked chosen, then
 * positions the menu from the stored cell origin. The plain branch passes the text and label from
 * workCellCopy to onCopy.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkRow

internal class CellClickAction(
    private val focus: FocusManager,
    private val multiSelect: Boolean,
    private val chosen: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val col: WorkColumn,
    private val onSelectCell: (String, String) -> Unit,
    private val data: WorkData,
    private val onCopy: (String, String) -> Unit,
    private val editingCellState: MutableState<Pair<String, String>?>,
    private val cellOriginState: MutableState<Offset>,
    private val gridOriginState: MutableState<Offset>,
    private val menuPointState: MutableState<Offset>,
    private val menuOpenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        // The editing key is cleared before the branch, so a tap never leaves a cell in edit mode,
        // whichever branch runs.
        editingCellState.value = null
        when {
            // In multi-select mode the cell opens the context menu instead of being copied
            multiSelect -> {
                if (!chosen) {
                    onSelectionChange(selection.cell(row.id, col.key))
                }
                showMenu(
                    focus,
                    editingCellState,
                    gridOriginState,
                    menuPointState,
                    menuOpenState,
                    cellOriginState.value
                )
            }

            else -> {
                onSelectCell(row.id, col.key)
                val (text, label) = workCellCopy(data.columns, row, col.key)
                onCopy(text, label)
            }
        }
    }

}
