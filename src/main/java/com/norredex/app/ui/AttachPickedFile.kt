package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the file the picker returned and uploads it to note [owner]; the repository refuses other
 * types and files over 20MB, and its message becomes the status.
 */
internal suspend fun attachPickedFile(
    repository: MemoRepository,
    context: Context,
    uri: Uri,
    owner: String,
    selected: MutableState<NoteDto?>,
    attachments: MutableState<List<AttachmentDto>>,
    attachmentNoteIds: MutableState<Set<String>>,
    status: MutableState<String>,
    attaching: MutableState<Boolean>
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            val picked = loadPickedFile(context, uri)
            repository.uploadAttachment(owner, picked.name, picked.mime, picked.bytes)
        }
        // The list only grows if the same note is still open.
        if (selected.value?.id == owner) attachments.value += saved
        attachmentNoteIds.value += owner
        status.value = "${saved.fileName} 파일을 첨부했습니다."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        status.value = e.userMessage("파일을 첨부하지 못했습니다. 파일을 다시 선택해 주세요.")
    } finally {
        attaching.value = false
    }
}
