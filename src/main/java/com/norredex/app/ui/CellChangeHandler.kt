/*
 * Adapts a one-argument text callback into the grid's three-argument cell change callback by
 * binding this row's id and this column's key.
 */
package com.norredex.app.ui

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class CellChangeHandler(
    private val onCellChange: (String, String, String) -> Unit,
    private val row: WorkRow,
    private val col: WorkColumn
) : (String) -> Unit {
    override fun invoke(text: String) {
        onCellChange(row.id, col.key, text)
    }
}
