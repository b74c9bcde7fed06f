/*
 * Turns the work list into xlsx bytes. It refreshes progress for the current note and builds a
 * header row plus one row per work row. Each row gets a result cell and an optional cause cell.
 * The grid is encoded off the main thread, the bytes are stored in exportBytesState, and the
 * launcher is started with a file name.
 */
package com.norredex.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkProgressDto
import com.norredex.app.data.WorkRow
import com.norredex.app.data.userMessage
import com.norredex.app.util.XlsxWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buildWorkListExport(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    noteState: MutableState<NoteDto?>,
    repository: MemoRepository,
    progressState: MutableState<List<WorkProgressDto>>,
    dataState: MutableState<WorkData>,
    exportBytesState: MutableState<ByteArray>,
    titleState: MutableState<String>,
    statusState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val note = noteState.value
        // Progress is only reloaded when the note has an id; otherwise the existing progressState
        // is used as is. A failing load ends in the catch below.
        note?.id?.let { progressState.value = repository.workProgress(it) }

        val rows = dataState.value.rows
        // The cause column is only added when at least one row has a cause.
        val showCause = rows.any { row -> rowResult(progressState, noteState, row).second.isNotBlank() }
        val headers = dataState.value.columns.map { it.label } +
            listOf("성공/실패") +
            if (showCause) listOf("원인") else emptyList()

        val values = dataState.value.rows.map { row ->
            val result = rowResult(progressState, noteState, row)
            // Each row has the same length as headers: with 3 columns and a cause present, both
            // hold 5 cells.
            dataState.value.columns.map { row.values[it.key].orEmpty() } +
                listOf(result.first) +
                if (showCause) listOf(result.second) else emptyList()
        }

        exportBytesState.value = withContext(Dispatchers.Default) {
            XlsxWriter.write(listOf(headers) + values, showCause)
        }
        // A blank title gives the name 작업목록.xlsx.
        launcher.launch("${titleState.value.ifBlank { "작업목록" }}.xlsx")
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        statusState.value = error.userMessage("처리 결과를 내보내지 못했습니다. 동기화 후 다시 시도해 주세요.")
    }
    // Reached after success or any non-cancellation failure, so the busy flag is cleared in both
    // cases.
    busyState.value = false
}

// The row's result and cause as the grid shows them: its progress for the note's version, else its
// first progress entry.
private fun rowResult(
    progressState: MutableState<List<WorkProgressDto>>,
    noteState: MutableState<NoteDto?>,
    row: WorkRow,
): Pair<String, String> {
    val version = noteState.value?.version
    val items = progressState.value.filter { it.itemId == row.id }
    // With version 4 and entries for versions 3 and 4, the version 4 entry is used; with no match
    // the first entry is used, and with no entries null is passed.
    return workResult(items.firstOrNull { it.sourceVersion == version } ?: items.firstOrNull(), version)
}
