package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkData
import com.norredex.app.data.userMessage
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
        // A missing or unmatched anchor gives -1, which becomes 0, so the start is 1-based: an
        // anchor at index 2 shows "3".
        val firstRow = data.value.rows.indexOfFirst { it.id == (pasteAnchor.value?.first) }
            .coerceAtLeast(0) + 1
        pasteStartRow.value = firstRow.toString()
        // With a column selection, the leftmost selected column in sheet order wins over the
        // anchor column.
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
            hasValues || pasteAnchor.value != null -> false
            else -> true
        }
        pasteHeaders.value = hint
        // The pending table is set only after the start fields and header hint are filled.
        pendingPaste.value = table
    }.onFailure {
        status.value = userMessage(it, "클립보드 내용을 읽지 못했습니다. 셀을 다시 복사해 주세요.")
    }
    // Busy is cleared on success and on failure alike.
    busy.value = false
}
