/*
 * Turns key presses on the work grid into selection, editing and cursor moves over the visible
 * rows and columns, then scrolls the grid so the new cell is in view. As a (KeyEvent) -> Boolean,
 * it returns true when it consumed the key and false to pass it on. It reads and writes the shared
 * Compose state for the editing cell, active cell and selection anchor, and reports changes
 * through the selection and cell callbacks. Checks run in a fixed order: Escape while editing,
 * Ctrl+A, Ctrl+C, Delete, Ctrl or Shift+Space, Enter or F2, then navigation keys. Scrolling is
 * launched on the given scope, so it finishes after the handler has returned.
 */
package com.norredex.app.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain Boolean, list and pair parameters are fixed when the handler is built, while the State
 * parameters are read afresh on every key.
 */
internal class WorkListGridKeyHandler(
    private val busy: Boolean,
    private val focus: FocusManager,
    private val gridFocus: FocusRequester,
    private val visibleRows: List<WorkRow>,
    private val visibleColumns: List<WorkColumn>,
    private val onSelectionChange: (WorkGridSelection) -> Unit,
    private val onSelectionAction: (String) -> Unit,
    private val readOnly: Boolean,
    private val selectedCell: Pair<String, String>?,
    private val onSelectCell: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val editingCell: MutableState<Pair<String, String>?>,
    private val currentSelection: State<WorkGridSelection>,
    private val activeCell: MutableState<Pair<String, String>?>,
    private val multiSelect: Boolean,
    private val selectionAnchor: MutableState<Pair<String, String>?>,
    private val vertical: LazyListState,
    private val density: Density,
    private val withCause: Boolean,
    private val causeWidth: Float,
    private val remarkWidth: Float,
    private val horizontal: ScrollState,
    private val tableZoom: MutableFloatState,
    private val manualWidths: SnapshotStateMap<String, Dp>,
    private val autoWidths: Map<String, Dp>,
    private val gridWidth: MutableFloatState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val key = keyEvent.nativeKeyEvent
        // Only key-down events are handled; any press with Alt held, or any key while the grid is
        // busy, is passed on.
        if (keyEvent.type != KeyEventType.KeyDown || key.isAltPressed || busy) return false
        val code = key.keyCode
        // While a cell is being edited, every key except Escape goes to the editor; Escape takes
        // focus away from the editor, ends editing and gives focus back to the grid.
        if (editingCell.value != null) {
            if (code == AndroidKeyEvent.KEYCODE_ESCAPE) {
                focus.clearFocus()
                editingCell.value = null
                gridFocus.requestFocus()
                return true
            }
            return false
        }
        // With no visible rows or columns there is nothing to move to, and this return also keeps
        // the first() calls and list indexing below from failing.
        if (visibleRows.isEmpty() || visibleColumns.isEmpty()) return false
        // Meta counts as Ctrl, so the Command key works the same as Ctrl.
        val ctrl = key.isCtrlPressed || key.isMetaPressed
        if (ctrl && code == AndroidKeyEvent.KEYCODE_A) {
            onSelectionChange(WorkGridSelection(kind = "row", rows = visibleRows.map { it.id }.toSet()))
            return true
        }
        // Copy and clear act only when something is selected, and clear is also refused when the
        // grid is read-only.
        if (ctrl && code == AndroidKeyEvent.KEYCODE_C && currentSelection.value.count > 0) {
            onSelectionAction("copy")
            return true
        }
        if (code in listOf(AndroidKeyEvent.KEYCODE_DEL, AndroidKeyEvent.KEYCODE_FORWARD_DEL) && currentSelection.value.count > 0 && !readOnly) {
            onSelectionAction("clear")
            return true
        }
        // The cursor falls back from the active cell to the selected cell, then to the top-left
        // cell.
        val current = activeCell.value ?: selectedCell ?: (visibleRows.first().id to visibleColumns.first().key)
        // If the id or key is no longer visible, indexOfFirst gives -1 and coerceAtLeast moves the
        // cursor to index 0.
        var row = visibleRows.indexOfFirst { it.id == current.first }.coerceAtLeast(0)
        var col = visibleColumns.indexOfFirst { it.key == current.second }.coerceAtLeast(0)
        // Ctrl+Space selects the cursor's column and Shift+Space its row; with both held, Ctrl
        // wins.
        if (code == AndroidKeyEvent.KEYCODE_SPACE && (ctrl || key.isShiftPressed)) {
            if (ctrl) selectColumn(
                focusRequester = gridFocus,
                rows = visibleRows,
                onSelectionChange = onSelectionChange,
                multiSelect = multiSelect,
                anchor = selectionAnchor,
                cursor = activeCell,
                selection = currentSelection,
                columnKey = visibleColumns[col].key,
            )
            else selectRow(
                focusRequester = gridFocus,
                columns = visibleColumns,
                onSelectionChange = onSelectionChange,
                multiSelect = multiSelect,
                anchor = selectionAnchor,
                cursor = activeCell,
                selection = currentSelection,
                rowId = visibleRows[row].id,
            )
            return true
        }
        // Enter or F2 starts editing the cursor cell by setting it as both the active and the
        // editing cell.
        if (code in listOf(AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_F2) && !readOnly) {
            val target = visibleRows[row].id to visibleColumns[col].key
            activeCell.value = target
            editingCell.value = target
            onSelectCell(target.first, target.second)
            return true
        }
        val deltaRow = when (code) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> -1
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        val deltaCol = when (code) {
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> -1
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> 1
            else -> 0
        }
        var nextRow = row
        var nextCol = col
        // Home moves to column 0 of the same row; Ctrl+Home moves to the top-left cell.
        if (code == AndroidKeyEvent.KEYCODE_MOVE_HOME) {
            if (ctrl) {
                nextRow = 0
                nextCol = 0
            } else {
                nextCol = 0
            }
        } else if (code == AndroidKeyEvent.KEYCODE_MOVE_END) {
            if (ctrl) {
                // Jump to the last row and last column that hold any value
                var maxRow = 0
                var maxCol = 0
                // Row and column maxima are tracked separately, so with values only at (2,0) and
                // (0,3) the cursor lands on (2,3) even if that cell is empty; with no filled cells
                // it lands on (0,0).
                visibleRows.forEachIndexed { rowIndex, tableRow ->
                    visibleColumns.forEachIndexed { colIndex, tableColumn ->
                        if (!tableRow.values[tableColumn.key].isNullOrEmpty()) {
                            maxRow = maxOf(maxRow, rowIndex)
                            maxCol = maxOf(maxCol, colIndex)
                        }
                    }
                }
                nextRow = maxRow
                nextCol = maxCol
            } else {
                // End without Ctrl moves to the last column of the same row.
                nextCol = visibleColumns.lastIndex
            }
        } else if (code == AndroidKeyEvent.KEYCODE_TAB) {
            // Tab walks cells in row-major order: with 3 columns, row 1 col 2 is index 5, so Tab
            // gives 6 (row 2, col 0) and Shift+Tab gives 4 (row 1, col 1); coerceIn stops at the
            // first and last cells instead of wrapping.
            val total = visibleRows.size * visibleColumns.size
            val index = ((row * visibleColumns.size + col) + if (key.isShiftPressed) -1 else 1).coerceIn(0, total - 1)
            nextRow = index / visibleColumns.size
            nextCol = index % visibleColumns.size
        } else if (deltaRow != 0 || deltaCol != 0) {
            // The lambda reads nextRow and nextCol when called, so in the loop below it checks the
            // step beyond the current position.
            val nextInsideSheet = {
                isInside(
                    visibleRows = visibleRows,
                    visibleColumns = visibleColumns,
                    row = nextRow + deltaRow,
                    col = nextCol + deltaCol,
                )
            }
            // With Ctrl: inside a filled block run to its end, otherwise run to the next filled cell
            if (ctrl && nextInsideSheet() &&
                isFilled(visibleRows, visibleColumns, row, col) &&
                isFilled(visibleRows, visibleColumns, row + deltaRow, col + deltaCol)
            ) {
                // Example: with cells filled at columns 1 to 4, Ctrl+Right from column 1 stops on
                // column 4, the last filled cell before a gap or the edge.
                while (isInside(visibleRows, visibleColumns, nextRow + deltaRow, nextCol + deltaCol) && isFilled(visibleRows, visibleColumns, nextRow + deltaRow, nextCol + deltaCol)) {
                    nextRow += deltaRow
                    nextCol += deltaCol
                }
            } else {
                // Without Ctrl the loop steps once and breaks; with Ctrl it steps until it lands
                // on a filled cell, or stops on the last cell inside the sheet if none is filled.
                // At the edge it does not run and the cursor stays put.
                while (nextInsideSheet()) {
                    nextRow += deltaRow
                    nextCol += deltaCol
                    if (!ctrl || isFilled(visibleRows, visibleColumns, nextRow, nextCol)) break
                }
            }
        } else {
            // Any other key is not handled here.
            return false
        }
        row = nextRow
        col = nextCol
        val target = visibleRows[row].id to visibleColumns[col].key
        // Shift with a move extends a range; the anchor is set to the old cursor only when it is
        // not already a cell anchor, so repeated Shift moves keep the same start. Shift+Tab just
        // moves back without extending.
        if (key.isShiftPressed && code != AndroidKeyEvent.KEYCODE_TAB) {
            if (selectionAnchor.value?.first != "cell") selectionAnchor.value = "cell" to "${current.first}|${current.second}"
            rangeSelection(visibleRows, visibleColumns, onSelectionChange, selectionAnchor, activeCell, "cell", "${target.first}|${target.second}")
        } else {
            // A plain move resets the anchor, cursor and selection to the single target cell.
            selectionAnchor.value = "cell" to "${target.first}|${target.second}"
            activeCell.value = target
            onSelectionChange(WorkGridSelection(cells = setOf(target)))
        }
        onSelectCell(target.first, target.second)
        // The scroll uses the final row and column indices to bring the target cell into view.
        scope.launch {
            workListGridScroll(vertical, row, density, withCause, causeWidth, visibleColumns, col, remarkWidth, horizontal, tableZoom, manualWidths, autoWidths, gridWidth)
        }
        return true
    }

    private fun isInside(visibleRows: List<WorkRow>, visibleColumns: List<WorkColumn>, row: Int, col: Int): Boolean =
        row in visibleRows.indices && col in visibleColumns.indices

    /**
     * Callers check isInside first, since this indexes both lists directly.
     */
    private fun isFilled(visibleRows: List<WorkRow>, visibleColumns: List<WorkColumn>, row: Int, col: Int): Boolean =
        !visibleRows[row].values[visibleColumns[col].key].isNullOrEmpty()
}
