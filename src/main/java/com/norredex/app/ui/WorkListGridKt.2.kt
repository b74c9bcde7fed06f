package com.norredex.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkRow
import kotlin.math.max
import kotlin.math.min

private val WorkMinColumnWidth = 72.dp

// Measures the text as a single line and caches the width per text and style.
private fun textWidth(
    defaultStyle: TextStyle,
    widths: MutableMap<Pair<String, TextStyle>, Dp>,
    density: Density,
    textMeasurer: TextMeasurer,
    text: String,
    style: TextStyle = defaultStyle,
): Dp {
    // Newlines become spaces so the text measures as one line, and the cache key matches what was
    // measured: "a\nb" and "a b" share one entry.
    val singleLine = text.replace('\r', ' ').replace('\n', ' ')
    val key = singleLine to style
    // Widths are kept in the caller's map, so the measurer's own cache is skipped on the miss.
    return widths.getOrPut(key) {
        density.run {
            textMeasurer.measure(
                singleLine,
                style,
                softWrap = false,
                maxLines = 1,
                skipCache = true,
            ).size.width.toDp()
        }
    }
}

private fun columnWidth(
    columns: SnapshotStateMap<String, Dp>,
    columnsState: Map<String, Dp>,
    columnKey: String,
): Dp {
    // A width in the live map wins over the state map, and a column with neither gets the minimum
    // width.
    return columns[columnKey]
        ?: columnsState[columnKey]
        ?: WorkMinColumnWidth
}

// Extends the selection from the anchor to the given row, column or "row|column" cell key.
private fun rangeSelection(
    rows: List<WorkRow>,
    columns: List<WorkColumn>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    kind: String,
    key: String,
    current: WorkGridSelection? = null,
) {
    val anchorValue = anchor.value
    // Extends only when the anchor has the same kind: a row anchor ignores a column or cell key.
    if (anchorValue == null || anchorValue.first != kind) {
        return
    }

    if (kind == "row" || kind == "column") {
        val axis = if (kind == "row") rows.map { it.id } else columns.map { it.key }
        val sourceIndex = axis.indexOf(anchorValue.second)
        val targetIndex = axis.indexOf(key)
        if (sourceIndex >= 0 && targetIndex >= 0) {
            // The range is inclusive in either direction: anchor at index 4 and key at index 1
            // select indices 1 to 4, four ids.
            val range = axis.subList(min(sourceIndex, targetIndex), max(sourceIndex, targetIndex) + 1).toSet()
            // The cursor moves to the first column of the clicked row, or the first row of the
            // clicked column. It is null when that axis is empty.
            cursor.value = if (kind == "row") {
                columns.firstOrNull()?.let { key to it.key }
            } else {
                rows.firstOrNull()?.let { it.id to key }
            }
            onSelectionChange(
                if (kind == "row") {
                    // The new range is joined with the current selection, so earlier picks stay
                    // selected.
                    WorkGridSelection(kind, rows = range + (current?.rows ?: emptySet()))
                } else {
                    WorkGridSelection(kind, columns = range + (current?.columns ?: emptySet()))
                }
            )
        }
        return
    }

    // Only the first "|" splits, so the rest of the key belongs to the column part.
    val source = anchorValue.second.split("|", limit = 2)
    val destination = key.split("|", limit = 2)
    if (source.size == 2 && destination.size == 2) {
        val rowAxis = rows.map { it.id }
        val columnAxis = columns.map { it.key }
        val sourceRow = rowAxis.indexOf(source[0])
        val rowIndex = rowAxis.indexOf(destination[0])
        val sourceColumn = columnAxis.indexOf(source[1])
        val targetColumnIndex = columnAxis.indexOf(destination[1])
        // An id missing from either axis gives -1, and then the selection is left unchanged.
        if (minOf(sourceRow, rowIndex, sourceColumn, targetColumnIndex) >= 0) {
            val range = buildSet {
                // Builds the rectangle between both corners: rows 2..3 and columns 0..2 give six
                // cells.
                for (rowSlot in min(sourceRow, rowIndex)..max(sourceRow, rowIndex)) {
                    for (columnSlot in min(sourceColumn, targetColumnIndex)..max(sourceColumn, targetColumnIndex)) {
                        add(rowAxis[rowSlot] to columnAxis[columnSlot])
                    }
                }
            }
            cursor.value = destination[0] to destination[1]
            onSelectionChange(
                WorkGridSelection(cells = range + (current?.cells ?: emptySet()))
            )
        }
    }
}

private fun showMenu(
    focusManager: FocusManager,
    editingCell: MutableState<Pair<String, String>?>,
    gridOrigin: MutableState<Offset>,
    menuPosition: MutableState<Offset>,
    menuVisible: MutableState<Boolean>,
    target: Offset,
) {
    // Ends any focused editor and cell edit before the menu opens.
    focusManager.clearFocus()
    editingCell.value = null
    // The target is in outer coordinates. Subtracting the grid origin places the menu relative to
    // the grid.
    menuPosition.value = target - gridOrigin.value
    menuVisible.value = true
}

private fun selectRow(
    focusRequester: FocusRequester,
    columns: List<WorkColumn>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    hasInputFocus: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    rowId: String,
    accumulatedSelection: Boolean = false,
) {
    focusRequester.requestFocus()
    anchor.value = "row" to rowId
    cursor.value = columns.firstOrNull()?.let { rowId to it.key }
    onSelectionChange(selection.value.row(rowId, accumulatedSelection || hasInputFocus))
}

private fun selectColumn(
    focusRequester: FocusRequester,
    rows: List<WorkRow>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    hasInputFocus: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    columnKey: String,
    accumulatedSelection: Boolean = false,
) {
    focusRequester.requestFocus()
    anchor.value = "column" to columnKey
    cursor.value = rows.firstOrNull()?.let { it.id to columnKey }
    onSelectionChange(selection.value.column(columnKey, accumulatedSelection || hasInputFocus))
}

private fun selectCell(
    focusRequester: FocusRequester,
    onSelectionChange: (WorkGridSelection) -> Unit,
    hasInputFocus: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    rowId: String,
    columnKey: String,
    accumulatedSelection: Boolean = false,
) {
    focusRequester.requestFocus()
    anchor.value = "cell" to "$rowId|$columnKey"
    cursor.value = rowId to columnKey
    onSelectionChange(selection.value.cell(rowId, columnKey, accumulatedSelection || hasInputFocus))
}

private fun onTargetPicked(
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    onCellSelected: (String, String) -> Unit,
    editingCell: MutableState<Pair<String, String>?>,
    columns: List<WorkColumn>,
    onSelectionChange: (WorkGridSelection) -> Unit,
    hasInputFocus: Boolean,
    anchor: MutableState<Pair<String, String>?>,
    cursor: MutableState<Pair<String, String>?>,
    selection: State<WorkGridSelection>,
    rows: List<WorkRow>,
    target: Pair<String, String>,
    accumulatedSelection: Boolean,
) {
    // Clearing focus ends editing first. Focus then goes back to the grid so selection keys reach
    // it.
    focusManager.clearFocus()
    editingCell.value = null
    focusRequester.requestFocus()
    when (target.first) {
        "row" -> selectRow(
            focusRequester,
            columns,
            onSelectionChange,
            hasInputFocus,
            anchor,
            cursor,
            selection,
            target.second,
            accumulatedSelection,
        )
        "column" -> selectColumn(
            focusRequester,
            rows,
            onSelectionChange,
            hasInputFocus,
            anchor,
            cursor,
            selection,
            target.second,
            accumulatedSelection,
        )
        else -> {
            // Cell targets carry a "row|column" key, as built by mouseTarget.
            val parts = target.second.split("|", limit = 2)
            selectCell(
                focusRequester,
                onSelectionChange,
                hasInputFocus,
                anchor,
                cursor,
                selection,
                parts[0],
                parts[1],
                accumulatedSelection,
            )
            // Reported only for cells, after the selection is updated.
            onCellSelected(parts[0], parts[1])
        }
    }
}

// Hit-tests a pointer position against row headers, column headers and cells.
private fun mouseTarget(
    rowFrames: Map<String, Rect>,
    columnFrames: Map<String, Rect>,
    cellFrames: Map<Pair<String, String>, Rect>,
    bodyTop: MutableFloatState,
    cellsStartX: MutableFloatState,
    cellsEndX: MutableFloatState,
    offset: Offset,
): Pair<String, String>? {
    // Row headers match only at or below the body top, so the header band never counts as a row.
    if (offset.y >= bodyTop.floatValue) {
        val rowFrame = rowFrames.entries.firstOrNull { it.value.contains(offset) }
        if (rowFrame != null) {
            return "row" to rowFrame.key
        }
    }

    // Row headers are checked before column headers, and both before cells.
    val columnFrame = columnFrames.entries.firstOrNull { it.value.contains(offset) }
    if (columnFrame != null) {
        return "column" to columnFrame.key
    }

    // Cells match only inside the body, from cellsStartX inclusive to cellsEndX exclusive.
    if (!(offset.y < bodyTop.floatValue) &&
        !(offset.x < cellsStartX.floatValue) &&
        !(offset.x >= cellsEndX.floatValue)
    ) {
        val cell = cellFrames.entries.firstOrNull { it.value.contains(offset) }
        if (cell != null) {
            return "cell" to "${cell.key.first}|${cell.key.second}"
        }
    }

    // A point that hits no frame gives null.
    return null
}
