/*
 * Turns an action on a row into a rangeSelection call. It passes the visible rows and columns, the
 * selection callback, the anchor and active-cell states, the literal "row" and this row's id.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

private class RowRangeSelectAction(
    private val row: WorkRow,
    private val visibleRows: List<WorkRow>,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selectionAnchorState: MutableState<Pair<String, String>?>,
    private val activeCellState: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rangeSelection(
            visibleRows,
            visibleColumns,
            onSelectionChange,
            selectionAnchorState,
            activeCellState,
            "row",
            row.id
        )
    }

}
