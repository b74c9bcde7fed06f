/*
 * Action that forwards a cell to rangeSelection together with the visible rows and columns and the
 * shared anchor and active-cell states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class RangeSelectAction(
    private val row: WorkRow,
    private val column: WorkColumn,
    private val visibleRows: List<WorkRow>,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selectionAnchorState: MutableState<Pair<String, String>?>,
    private val activeCellState: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        // The target is given as kind "cell" plus one string joining row id and column key with a
        // bar, e.g. row id r7 and column key qty give "r7|qty".
        rangeSelection(
            visibleRows,
            visibleColumns,
            onSelectionChange,
            selectionAnchorState,
            activeCellState,
            "cell",
            "${row.id}|${column.key}"
        )
    }
}
