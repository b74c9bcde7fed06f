/*
 * Context-menu trigger for a cell: given the press point, it first makes the cell the selection
 * unless it is already chosen, then calls showMenu with the focus manager, the editing,
 * grid-origin and menu states, and the point.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class ShowMenuAction(
    private val chosen: Boolean,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selection: WorkGridSelection,
    private val row: WorkRow,
    private val column: WorkColumn,
    private val focus: FocusManager,
    private val editingCellState: MutableState<Pair<String, String>?>,
    private val gridOriginState: MutableState<Offset>,
    private val menuPointState: MutableState<Offset>,
    private val menuOpenState: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(point: Offset) {
        // An already chosen cell leaves the selection untouched; otherwise selection.cell builds
        // the new selection from row id and column key.
        if (!chosen) onSelectionChange(selection.cell(row.id, column.key))
        showMenu(
            focus,
            editingCellState,
            gridOriginState,
            menuPointState,
            menuOpenState,
            point
        )
    }
}
