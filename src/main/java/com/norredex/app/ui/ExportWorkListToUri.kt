/*
 * Writes the prepared export bytes to the chosen Uri on the IO dispatcher and reports success or a
 * user-facing error through statusState.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norredex.app.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportWorkListToUri(
    context: Context,
    uri: Uri,
    exportBytesState: MutableState<ByteArray>,
    statusState: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            // A null stream becomes an IllegalStateException via error(), so it reaches the same
            // catch as write failures.
            val stream = context.contentResolver.openOutputStream(uri) ?: error("저장 위치를 열 수 없습니다.")
            stream.use { it.write(exportBytesState.value) }
        }
        statusState.value = "목록을 내보냈습니다."
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it isn't reported as an export error.
        throw cancelled
    } catch (error: Throwable) {
        statusState.value = error.userMessage("작업을 완료하지 못했습니다. 파일과 연결 상태를 확인해 주세요.")
    }
}
