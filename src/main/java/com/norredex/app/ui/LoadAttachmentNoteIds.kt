/*
 * Suspending wrapper that returns the repository's attachmentNoteIds set unchanged.
 */
package com.norredex.app.ui

import com.norredex.app.data.MemoRepository

private suspend fun loadAttachmentNoteIds(repository: MemoRepository): Set<String> = repository.attachmentNoteIds()
