/*
 * Pastes in two steps. preparePendingPaste decodes the clipboard off the main thread, fills the
 * paste dialog's 1-based start row, start column and header flag from the anchor cell or column
 * selection, and parks the table in pendingPaste. applyPendingPaste then reads those dialog
 * fields, calls pasteWorkTable, records the result in the edit history and selects the pasted
 * cells. pasteWorkTable builds new data without changing its input, growing columns and rows where
 * the table reaches past them. Errors in either step become status text instead of propagating.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkRow
import com.norredex.app.data.userMessage
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun preparePendingPaste(
    clipboard: Pair<String, String>,
    data: MutableState<WorkData>,
    pasteAnchor: MutableState<Pair<String, String>?>,
    pasteStartRow: MutableState<String>,
    selection: MutableState<WorkGridSelection>,
    pasteStartColumn: MutableState<String>,
    status: MutableState<String>,
    pasteHeaders: MutableState<Boolean>,
    pendingPaste: MutableState<WorkClipboardTable?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val table = withContext(Dispatchers.Default) {
            WorkClipboardFormat.decode(clipboard.first, clipboard.second)
        }
        // When the anchor is missing or matches no row, indexOfFirst gives -1, which is coerced to
        // 0, so the dialog shows row 1. An anchor at index 2 shows row 3.
        val firstRow = data.value.rows.indexOfFirst { it.id == (pasteAnchor.value?.first) }
            .coerceAtLeast(0) + 1
        pasteStartRow.value = firstRow.toString()
        // With a column selection, the leftmost selected column in list order sets the start
        // column, not the anchor cell.
        val anchorColumnKey = if (selection.value.kind == "column") {
            data.value.columns.firstOrNull { it.key in selection.value.columns }?.key
        } else pasteAnchor.value?.second
        val firstColumn = data.value.columns.indexOfFirst { it.key == anchorColumnKey }
            .coerceAtLeast(0) + 1
        pasteStartColumn.value = firstColumn.toString()
        status.value = ""
        val hasValues = data.value.rows.any { row -> row.values.values.any(String::isNotEmpty) }
        // Treat the first pasted row as headers for a column selection or an empty, unanchored sheet.
        val hint = when {
            selection.value.kind == "column" && selection.value.count > 0 -> true
            // Any non-empty value or an anchor cell means the sheet is in use, so the first pasted
            // row is treated as data.
            hasValues || pasteAnchor.value != null -> false
            else -> true
        }
        pasteHeaders.value = hint
        pendingPaste.value = table
    }.onFailure {
        status.value = userMessage(it, "클립보드 내용을 읽지 못했습니다. 셀을 다시 복사해 주세요.")
    }
    // busy is cleared on both success and failure, after the dialog fields are set.
    busy.value = false
}

// Pastes the table preparePendingPaste left in pendingPaste from the start row and column of the
// paste dialog, both counted from 1.
internal fun applyPendingPaste(
    readOnly: Boolean,
    editHistory: NoteEditHistory<Pair<String, WorkData>>,
    title: MutableState<String>,
    data: MutableState<WorkData>,
    selection: MutableState<WorkGridSelection>,
    pasteAnchor: MutableState<Pair<String, String>?>,
    revealRow: MutableState<String?>,
    status: MutableState<String>,
    pendingPaste: MutableState<WorkClipboardTable?>,
    pasteStartRow: MutableState<String>,
    pasteStartColumn: MutableState<String>,
    pasteHeaders: MutableState<Boolean>,
) {
    runCatching {
        check(!readOnly) { "읽기 전용 목록에는 붙여넣을 수 없습니다." }
        // The return leaves applyPendingPaste itself, because runCatching is inline, and it
        // changes no status.
        val table = pendingPaste.value ?: return
        // Input such as "0", "-2" or "abc" throws here. onFailure turns it into the status text
        // and pendingPaste is kept, so the paste can be retried.
        val startRow = pasteStartRow.value.trim().toIntOrNull()?.takeIf { it >= 1 }
            ?: throw IllegalArgumentException("시작 행은 1 이상의 숫자로 입력해 주세요.")
        val startColumn = pasteStartColumn.value.trim().toIntOrNull()?.takeIf { it >= 1 }
            ?: throw IllegalArgumentException("시작 열 번호는 1 이상의 숫자로 입력해 주세요.")
        // The dialog numbers are 1-based, so subtracting 1 gives pasteWorkTable's 0-based indexes.
        val (pasted, cells) = pasteWorkTable(data.value, table, startRow - 1, startColumn - 1, pasteHeaders.value)
        editHistory.record(title.value to pasted)
        data.value = pasted
        selection.value = WorkGridSelection(cells = cells.toSet())
        pasteAnchor.value = cells.firstOrNull()
        revealRow.value = cells.firstOrNull()?.first
        // pendingPaste is cleared only after a successful paste.
        pendingPaste.value = null
        // When headers are used and the table has only the title row, cells is empty and the
        // column-titles message is shown.
        val pastedRows = cells.map { it.first }.distinct().size
        status.value = if (pastedRows > 0) "${pastedRows}개 행을 붙여넣었습니다." else "열 제목을 붙여넣었습니다."
    }.onFailure {
        status.value = userMessage(it, "붙여넣지 못했습니다. 셀을 다시 복사해 주세요.")
    }
}

// Writes table into data from the 0-based start row and column, adding items and columns where it
// reaches past the list. With headers the first table row names the columns it covers. Returns the
// new data and the pasted cells in row order.
internal fun pasteWorkTable(
    data: WorkData,
    table: WorkClipboardTable,
    startRow: Int,
    startColumn: Int,
    headers: Boolean,
    usage: String = "input",
): Pair<WorkData, List<Pair<String, String>>> {
    // The width is taken from the widest row, header row included, so ragged rows are all covered.
    val width = table.rows.maxOfOrNull { it.size } ?: 0
    val skip = if (headers) 1 else 0
    val body = table.rows.drop(skip)
    if (width == 0) throw IllegalArgumentException("붙여넣을 셀을 먼저 복사해 주세요.")
    // The limits check the end positions. For example, startColumn 60 with width 5 ends at 65 and
    // throws, and startRow 4,998 with 3 body rows ends at 5,001 and throws.
    if (startColumn + width > 64 || startRow + body.size > 5_000) throw IllegalArgumentException("64개 열·5,000개 행 이내로 붙여넣어 주세요.")
    val columns = data.columns.toMutableList()
    // Added columns are labelled by position, so with 3 columns the next one is labelled "열 4".
    while (columns.size < startColumn + width) columns += WorkColumn(nextWorkColumnKey(columns), "열 ${columns.size + 1}", usage)
    if (headers) {
        // Each header label is trimmed and cut to 80 characters, and a blank label keeps the old
        // one. The header's style comes from the first styles row, otherwise the column keeps its
        // own style.
        table.rows.first().forEachIndexed { offset, label ->
            val column = columns[startColumn + offset]
            columns[startColumn + offset] = column.copy(
                label = label.trim().take(80).ifBlank { column.label },
                style = table.styles?.firstOrNull()?.getOrNull(offset) ?: column.style,
            )
        }
    }
    val rows = data.rows.toMutableList()
    // Added rows get random UUID ids and labels numbered by position.
    while (rows.size < startRow + body.size) rows += WorkRow(UUID.randomUUID().toString(), "항목 ${rows.size + 1}")
    val cellStyles = data.cellStyles.toMutableMap()
    // Equal styles share one id, so a pasted range adds each distinct style once.
    val styleIds = cellStyles.entries.associate { (id, style) -> style to id }.toMutableMap()
    val cells = mutableListOf<Pair<String, String>>()
    body.forEachIndexed { rowOffset, values ->
        val row = rows[startRow + rowOffset]
        val rowValues = row.values.toMutableMap()
        val rowStyles = row.styles.toMutableMap()
        values.forEachIndexed { columnOffset, value ->
            val key = columns[startColumn + columnOffset].key
            // An empty cell removes the stored value rather than storing "".
            if (value.isEmpty()) rowValues.remove(key) else rowValues[key] = value
            // The styles rows line up with table.rows, so skip shifts the index past the header
            // row.
            table.styles?.getOrNull(rowOffset + skip)?.getOrNull(columnOffset)?.let { style ->
                rowStyles[key] = styleIds.getOrPut(style) {
                    // The new id is the first free "sN" counting up from size + 1. With s1 and s3
                    // present, size is 2, so s3 is tried first and s4 is used.
                    generateSequence(cellStyles.size + 1) { it + 1 }.map { "s$it" }.first { it !in cellStyles }
                        .also { cellStyles[it] = style }
                }
            }
            // Every body cell is reported, cleared ones included; header cells never are.
            cells += row.id to key
        }
        rows[startRow + rowOffset] = row.copy(values = rowValues, styles = rowStyles)
    }
    return data.copy(columns = columns, rows = rows, cellStyles = cellStyles) to cells
}
