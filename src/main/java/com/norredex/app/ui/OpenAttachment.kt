/*
 * Downloads an attachment off the main thread and shows it in a viewer, or posts a user-facing
 * error message if the download fails.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openAttachment(
    repository: MemoRepository,
    att: AttachmentDto,
    active: Boolean,
    owner: String,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onOpenViewer: (List<AttachmentDto>, AttachmentDto, ByteArray) -> Unit,
    editorVisible: MutableState<Boolean>,
    selected: MutableState<NoteDto?>,
    requestTyping: MutableState<Boolean>,
    attachments: MutableState<List<AttachmentDto>>,
    status: MutableState<String>,
    openingAttachment: MutableState<String?>
) {
    runCatching {
        // The download runs on the IO dispatcher. runCatching turns any exception thrown there
        // into the onFailure branch.
        withContext(Dispatchers.IO) { repository.downloadAttachment(att) }
    }.onSuccess { bytes ->
        // Only open the viewer if the same note is still being edited.
        if (active && editorVisible.value && selected.value?.id == owner) {
            // Clears focus, hides the keyboard and resets the typing request before the viewer
            // opens.
            focus.clearFocus()
            keyboard?.hide()
            requestTyping.value = false
            // The viewer receives a copy of the current attachment list, the chosen attachment and
            // its downloaded bytes.
            onOpenViewer(attachments.value.toList(), att, bytes)
        }
    }.onFailure {
        status.value = it.userMessage("파일을 열지 못했습니다. 파일을 다시 선택해 주세요.")
    }
    // This runs after both branches, including when the viewer is skipped, so the opening marker
    // is cleared on success and on failure.
    openingAttachment.value = null
}
