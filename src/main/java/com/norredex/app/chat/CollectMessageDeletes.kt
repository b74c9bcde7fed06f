/*
 * Rows are handled one at a time: the id is recorded as deleted first, then purged from lists,
 * caches and system surfaces, and the refresh counter is bumped last.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

/** Drops a received deleted message from local state, caches, notifications and the overlay. */
internal suspend fun collectMessageDeletes(
    changes: Flow<PostgresAction.Insert>,
    chat: ChatRepository,
    context: Context,
    deletedMessages: MutableState<Set<String>>,
    messages: MutableState<List<ChatMessage>>,
    incoming: MutableState<ChatMessage?>,
    refreshVersion: MutableIntState
) {
    changes.collect { action ->
        val id = action.record["message_id"] ?: return@collect
        // Stripping quote characters turns a value printed as "m1" with quotes into m1, so it can
        // match ChatMessage ids.
        val messageId = id.toString().trim('"')
        // Adding to a set makes repeated deletes of one id harmless.
        deletedMessages.value = deletedMessages.value + messageId
        messages.value = messages.value.filterNot { it.id == messageId }
        if (incoming.value?.id == messageId) incoming.value = null
        chat.forgetCachedMessages(setOf(messageId))
        ChatNotifications.cancelMessage(context, messageId)
        DeviceMessageOverlay.clear(messageId)
        refreshVersion.intValue++
    }
}
