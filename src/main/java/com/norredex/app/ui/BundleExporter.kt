/*
 * Exports one note as a bundle to a chosen document, then reports completion through the status
 * state.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bundleExporter(
    repository: MemoRepository,
    target: NoteDto,
    context: Context,
    uri: Uri,
    status: MutableState<String>
) {
    // Writing runs on the IO dispatcher; if it throws, the exception propagates and the status
    // update below is skipped.
    withContext(Dispatchers.IO) { writeNoteBundle(repository, target, context, uri) }
    status.value = "메모·첨부를 내보냈습니다. ZIP을 풀고 메모.html을 여시면 인터넷 없이 볼 수 있습니다."
}
