/*
 * Imports a picked file into the work list. The file is read and parsed off the main thread, as
 * XLSX sheets or as delimited text. A single sheet goes straight through importRows, which
 * rebuilds the columns and items. Several sheets go to importedSheets so one can be chosen later.
 * Errors become user messages in status, and busy stays true for the whole call.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkRow
import com.norredex.app.data.userMessage
import com.norredex.app.util.XlsxReader
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.importPickedWorkFile(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    readOnly: Boolean,
    editHistory: NoteEditHistory<Pair<String, WorkData>>,
    title: MutableState<String>,
    data: MutableState<WorkData>,
    selection: MutableState<WorkGridSelection>,
    pasteAnchor: MutableState<Pair<String, String>?>,
    revealRow: MutableState<String?>,
    status: MutableState<String>,
    importedSheets: MutableState<List<XlsxReader.Sheet>?>,
) {
    // busy is reset at the end after both the success and failure branches, because runCatching
    // keeps errors from skipping that line.
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("파일을 읽을 수 없습니다.")
            // The 20 MiB limit (20,971,520 bytes) is checked only after the whole stream has been
            // read into memory.
            require(bytes.size <= 20 * 1024 * 1024) { "파일은 20MB 이내로 선택해 주세요." }
            // Files starting with the ZIP signature "PK" are read as XLSX, anything else as delimited text
            if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
                // A workbook that yields no sheets fails here and reaches the outer onFailure with
                // the read message.
                XlsxReader.read(bytes, 5001, 64, true).sheets.ifEmpty { error("읽을 수 있는 시트가 없습니다.") }
            } else {
                // A leading byte-order mark is removed so that it does not end up in the first
                // header cell.
                listOf(XlsxReader.Sheet("목록", parseDelimited(bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF"))))
            }
        }
    }.onSuccess { sheets ->
        if (sheets.size == 1) runCatching {
            // Exactly one sheet is applied directly; several go to importedSheets.
            importRows(readOnly, editHistory, title, data, selection, pasteAnchor, revealRow, status, sheets.single().rows)
        }.onFailure {
            // Failures while applying the sheet, such as the read-only check or the header limits,
            // get a separate message from read failures.
            status.value = it.userMessage("작업을 완료하지 못했습니다. 파일과 연결 상태를 확인해 주세요.")
        } else importedSheets.value = sheets
    }.onFailure {
        status.value = it.userMessage("파일을 가져오지 못했습니다. 형식과 내용을 확인해 주세요.")
    }
    busy.value = false
}

// CSV or TSV text: a tab in the first line makes it TSV, otherwise commas separate the cells. A
// quoted cell may hold the delimiter, line breaks and doubled quotes.
internal fun parseDelimited(
    text: String,
    delimiter: Char = if ('\t' in text.substringBefore('\n')) '\t' else ',',
): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var index = 0
    while (index < text.length) {
        val char = text[index]
        when {
            // Inside quotes, a doubled quote adds one literal quote, and the second one is
            // skipped.
            quoted && char == '"' && text.getOrNull(index + 1) == '"' -> { cell.append('"'); index++ }
            // A quote opens quoting only at the start of a cell, so ab"c stays as typed. Text
            // after a closing quote joins the same cell, so "a"b gives ab.
            char == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
            quoted -> cell.append(char)
            char == delimiter -> { row += cell.toString(); cell.clear() }
            char == '\r' || char == '\n' -> {
                // CRLF counts as one break, and a lone CR also ends a row. A blank line yields a
                // row holding one empty cell.
                if (char == '\r' && text.getOrNull(index + 1) == '\n') index++
                row += cell.toString()
                cell.clear()
                rows += row
                row = mutableListOf()
            }
            else -> cell.append(char)
        }
        index++
    }
    // A last line without a line break still counts.
    if (cell.isNotEmpty() || row.isNotEmpty()) rows += row + cell.toString()
    return rows
}

// The first free column key of the form c1, c2, …
internal fun nextWorkColumnKey(columns: List<WorkColumn>): String =
    generateSequence(columns.size + 1) { it + 1 }.map { "c$it" }.first { key -> columns.none { it.key == key } }

// Replaces the list with a sheet: its first row names the columns, every later row with a value
// becomes an item.
internal fun importRows(
    readOnly: Boolean,
    editHistory: NoteEditHistory<Pair<String, WorkData>>,
    title: MutableState<String>,
    data: MutableState<WorkData>,
    selection: MutableState<WorkGridSelection>,
    pasteAnchor: MutableState<Pair<String, String>?>,
    revealRow: MutableState<String?>,
    status: MutableState<String>,
    rows: List<List<String>>,
) {
    check(!readOnly) { "읽기 전용 목록은 가져올 수 없습니다." }
    val header = rows.firstOrNull().orEmpty()
    // The header is dropped before blank rows are filtered, so item numbering counts only the rows
    // that are kept.
    val items = rows.drop(1).filter { row -> row.any { it.isNotBlank() } }
    require(header.any { it.isNotBlank() }) { "첫 행에 열 제목이 있는 파일을 선택해 주세요." }
    require(header.size <= 64 && items.size <= 5_000) { "파일은 64개 열·5,000개 항목 이내로 나누어 주세요." }
    // Keys follow position as c1 to cN. Labels are trimmed and cut to 80 characters, and a blank
    // label becomes "열 N".
    val columns = header.mapIndexed { index, label -> WorkColumn("c${index + 1}", label.trim().take(80).ifBlank { "열 ${index + 1}" }) }
    val imported = WorkData(
        columns = columns,
        rows = items.mapIndexed { index, values ->
            WorkRow(
                UUID.randomUUID().toString(),
                "항목 ${index + 1}",
                values = columns.zip(values).filter { (_, value) -> value.isNotEmpty() }.associate { (column, value) -> column.key to value },
            )
        },
    )
    // The title and new data are recorded before data changes.
    editHistory.record(title.value to imported)
    data.value = imported
    selection.value = WorkGridSelection()
    pasteAnchor.value = null
    // This is null when the sheet has no items.
    revealRow.value = imported.rows.firstOrNull()?.id
    status.value = "${imported.rows.size}개 항목을 가져왔습니다."
}
