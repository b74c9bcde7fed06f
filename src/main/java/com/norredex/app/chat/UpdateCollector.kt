/*
 * Reacts to realtime update events by bumping a refresh counter. When the chat is on screen with a
 * room selected, it also reloads that room through chatHostLoad. The update's record is never
 * read, so an update only acts as a signal to refetch.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateCollector(
    private val refreshVersion: MutableIntState,
    private val currentVisible: State<Boolean>,
    private val currentActive: State<String>,
    private val chat: ChatRepository,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reloadRoom: MutableState<String?>,
    private val active: MutableState<String>,
    private val older: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val owner: String,
    private val context: Context,
    private val onUnread: (Int) -> Unit,
    private val roomLoads: MutableIntState,
    private val rooms: MutableState<List<ChatRoom>>,
    private val users: MutableState<List<ChatUser>>,
    private val contacts: MutableState<List<ChatContact>>,
    private val status: MutableState<String>,
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(value: PostgresAction.Update) {
        // The counter goes up once for every event, whether or not a reload follows.
        refreshVersion.intValue++
        if (currentVisible.value && currentActive.value.isNotBlank()) {
            // The room id is read from currentActive at the moment of emission. For example,
            // visible true with an empty or blank id skips the reload and only bumps the counter,
            // and a hidden chat with room "a" does the same.
            chatHostLoad(
                chat,
                scope,
                loading,
                reloadRoom,
                active,
                older,
                messages,
                currentVisible,
                owner,
                context,
                onUnread,
                roomLoads,
                rooms,
                users,
                contacts,
                status,
                currentActive.value,
            )
        }
    }
}
