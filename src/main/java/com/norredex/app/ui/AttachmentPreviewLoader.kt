/*
 * Loads one attachment's preview into a produceState value. Bytes come from the shared map keyed
 * by attachment id or, on a miss, from the repository on the IO dispatcher. The MIME type then
 * picks the result: a decoded bitmap, a sheet parsed by XlsxReader, or a message for other formats
 * or an undecodable image, all with loading false. Cancellation is rethrown so the producer stops,
 * and any other exception becomes a message preview.
 */
package com.norredex.app.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userMessage
import com.norredex.app.util.XlsxReader
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<AttachmentPreview>.loadPreview(
    bytes: SnapshotStateMap<String, ByteArray>,
    attachment: AttachmentDto,
    page: Int,
    pager: PagerState,
    repository: MemoRepository
) {
    // Clears the previous result before any suspending step runs.
    value = AttachmentPreview()
    try {
        // For example, with currentPage 3, pages 2 to 4 keep the bytes they download, while page 5
        // downloads and keeps nothing.
        val original = bytes[attachment.id] ?: withContext(Dispatchers.IO) {
            repository.downloadAttachment(attachment)
        }
        // Only keep bytes for pages next to the visible one.
        if (abs(page - pager.currentPage) <= 1) bytes[attachment.id] = original
        value = withContext(Dispatchers.IO) {
            when {
                attachment.mimeType.startsWith("image/") -> {
                    decodeAttachmentImage(original)
                        ?.let { AttachmentPreview(bitmap = it, loading = false) }
                        ?: AttachmentPreview(message = "이미지를 열 수 없습니다.", loading = false)
                }
                attachment.mimeType == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ->
                    AttachmentPreview(sheet = XlsxReader.read(original), loading = false)
                else -> AttachmentPreview(
                    message =
                        "미리보기를 지원하지 않는 형식입니다. 원본 파일을 저장하거나 공유해 주세요.",
                    loading = false
                )
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate.
        throw cancelled
    } catch (failed: Exception) {
        value = AttachmentPreview(
            message = failed.userMessage("파일을 불러오지 못했습니다."),
            loading = false
        )
    }
}
