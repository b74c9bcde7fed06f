/*
 * Turns the first row of a copied cell range into column titles, starting at the column being
 * edited, or after the last column when no column matches. The suspend function decodes the
 * clipboard off the main thread, clears busy, then passes the table to pasteColumnTitles. Any
 * decode or paste error becomes status text. pasteColumnTitles records the new data in the edit
 * history before publishing it, then resets the column editor fields.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkData
import com.norredex.app.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pasteColumnTitlesFromClipboard(
    clipboard: Pair<String, String>,
    busy: MutableState<Boolean>,
    data: MutableState<WorkData>,
    editingColumn: MutableState<String>,
    readOnly: Boolean,
    editHistory: NoteEditHistory<Pair<String, WorkData>>,
    title: MutableState<String>,
    revealRow: MutableState<String?>,
    pasteAnchor: MutableState<Pair<String, String>?>,
    status: MutableState<String>,
    columnsOpen: MutableState<Boolean>,
    columnName: MutableState<String>,
    columnUsage: MutableState<String>,
) {
    val decoded = runCatching {
        withContext(Dispatchers.Default) {
            WorkClipboardFormat.decode(clipboard.first, clipboard.second)
        }
    }
    // busy must be false before pasteColumnTitles runs, because its check rejects the call while
    // busy is still true.
    busy.value = false
    decoded.onSuccess { table ->
        runCatching {
            pasteColumnTitles(
                data, editingColumn, readOnly, busy, editHistory, title, revealRow, pasteAnchor,
                status, columnsOpen, columnName, columnUsage, table,
            )
        }.onFailure {
            status.value = userMessage(it, "열 제목을 포함한 셀 범위를 먼저 복사해 주세요.")
        }
    }.onFailure {
        status.value = userMessage(it, "열 제목을 포함한 셀 범위를 먼저 복사해 주세요.")
    }
}

// The copied range starts with the column titles: they name the columns from the one being edited
// (from the end for a new column), and the rows below fill the list from its first item.
internal fun pasteColumnTitles(
    data: MutableState<WorkData>,
    editingColumn: MutableState<String>,
    readOnly: Boolean,
    busy: MutableState<Boolean>,
    editHistory: NoteEditHistory<Pair<String, WorkData>>,
    title: MutableState<String>,
    revealRow: MutableState<String?>,
    pasteAnchor: MutableState<Pair<String, String>?>,
    status: MutableState<String>,
    columnsOpen: MutableState<Boolean>,
    columnName: MutableState<String>,
    columnUsage: MutableState<String>,
    table: WorkClipboardTable,
) {
    check(!readOnly && !busy.value) { "읽기 전용 목록에는 붙여넣을 수 없습니다." }
    // An editingColumn key that matches no column, such as "" for a new column, makes indexOfFirst
    // return -1. In that case start becomes columns.size, so with 4 columns the titles begin at
    // index 4.
    val start = data.value.columns.indexOfFirst { it.key == editingColumn.value }.takeIf { it >= 0 } ?: data.value.columns.size
    // headers = true makes the first table row the labels, and startRow 0 lets the rows below
    // overwrite items from the first one. Any columns this adds get the usage chosen in the
    // editor.
    val (pasted, cells) = pasteWorkTable(data.value, table, 0, start, true, columnUsage.value)
    editHistory.record(title.value to pasted)
    data.value = pasted
    revealRow.value = cells.firstOrNull()?.first
    pasteAnchor.value = cells.firstOrNull()
    // Only the first row's cells are counted here. pasteWorkTable has already thrown when the
    // table has no cells, so first() has a row to read.
    status.value = "${table.rows.first().size}개 열 제목을 붙여넣었습니다."
    columnsOpen.value = false
    // Clearing the key, name and usage means the editor next opens on a new input column.
    editingColumn.value = ""
    columnName.value = ""
    columnUsage.value = "input"
}
