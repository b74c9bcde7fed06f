/*
 * Writes note rows to the widget cache for the current user, along with note ids that have
 * attachments and the saved folders.
 */
package com.norredex.app.data

import com.norredex.app.widgets.NoteWidgetCache

internal suspend fun MemoRepository.saveNoteWidgetCache(rows: List<NoteDto>) {
    val userId = currentUserId().orEmpty()
    // When the attachment lookup fails, cached ids are reused only if the cache already belongs to
    // this user.
    val attachmentIds = runCatching { attachmentNoteIds() }.getOrElse {
        if (NoteWidgetCache.owner(context) == userId) {
            NoteWidgetCache.attachments(context)
        } else {
            emptySet()
        }
    }

    NoteWidgetCache.save(
        context = context,
        owner = userId,
        rows = rows,
        attachments = attachmentIds,
        folders = savedFolders()
    )
}
