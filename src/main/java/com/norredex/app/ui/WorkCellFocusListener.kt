/*
 * Reports every focus change of a cell through onCellFocus. Only when the cell is focused does it
 * also report the cell as selected through onSelectCell.
 */
package com.norredex.app.ui

import androidx.compose.ui.focus.FocusState
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

internal class WorkCellFocusListener(
    private val onCellFocus: (Boolean) -> Unit,
    private val onSelectCell: (String, String) -> Unit,
    private val row: WorkRow,
    private val col: WorkColumn
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        onCellFocus(focusState.isFocused)
        if (focusState.isFocused) {
            onSelectCell(row.id, col.key)
        }
    }
}
