package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norredex.app.data.WorkData
import com.norredex.app.data.userMessage
import com.norredex.app.util.XlsxReader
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
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            // A null stream fails with an error reported through the file-import message.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("파일을 읽을 수 없습니다.")
            // Checked after the whole file is read; the limit is 20,971,520 bytes.
            require(bytes.size <= 20 * 1024 * 1024) { "파일은 20MB 이내로 선택해 주세요." }
            // Files starting with the ZIP signature "PK" are read as XLSX, anything else as delimited text
            if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
                XlsxReader.read(bytes, 5001, 64, true).sheets
            } else {
                // Stripping the UTF-8 byte order mark keeps it out of the first cell.
                listOf(XlsxReader.Sheet("목록", parseDelimited(bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF"))))
            }
        }
    }.onSuccess { sheets ->
        if (sheets.size == 1) runCatching {
            // Exactly one sheet is applied directly; zero or several go to importedSheets.
            importRows(readOnly, editHistory, title, data, selection, pasteAnchor, revealRow, status, sheets.single().rows)
        }.onFailure {
            status.value = it.userMessage("작업을 완료하지 못했습니다. 파일과 연결 상태를 확인해 주세요.")
        } else importedSheets.value = sheets
    }.onFailure {
        status.value = it.userMessage("파일을 가져오지 못했습니다. 형식과 내용을 확인해 주세요.")
    }
    // Reached on success and failure alike, since runCatching captures thrown errors.
    busy.value = false
}
