/*
 * Feeds each set of attachment note ids that a flow emits into Compose state, replacing the
 * previous set.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentIdsCollector(
    private val attachmentNoteIds: MutableState<Set<String>>
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        attachmentNoteIds.value = value
    }
}
