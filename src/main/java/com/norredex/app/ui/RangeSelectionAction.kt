/*
 * Zero-argument action that calls rangeSelection with this row's id and the kind string "row". It
 * also passes the visible rows and columns, the selection callback and the shared anchor and
 * active-cell holders. It keeps no state of its own.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class RangeSelectionAction(
    private val row: WorkRow,
    private val visibleRows: List<WorkRow>,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val selectionAnchor: MutableState<Pair<String, String>?>,
    private val activeCell: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        rangeSelection(
            visibleRows,
            visibleColumns,
            onSelectionChange,
            selectionAnchor,
            activeCell,
            "row",
            row.id,
        )
    }
}
