/*
 * Turns each realtime insert event into a ChatMessage and hands it to chatHostReceive, along with
 * the shared Compose state holders, which does the rest of the receive work. InsertSubscription
 * drives this collector by collecting the insert flow with it. A failure while decoding or
 * handling an event becomes a status message, so one bad event does not end the collection.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class InsertCollector(
    private val launchScope: CoroutineScope,
    private val context: Context,
    private val owner: String,
    private val users: MutableState<List<ChatUser>>,
    private val incoming: MutableState<ChatMessage?>,
    private val refreshVersion: MutableIntState,
    private val currentActive: State<String>,
    private val currentVisible: State<Boolean>,
    private val chat: ChatRepository,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reloadRoom: MutableState<String?>,
    private val active: MutableState<String>,
    private val older: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val onUnread: (Int) -> Unit,
    private val roomLoads: MutableIntState,
    private val rooms: MutableState<List<ChatRoom>>,
    private val contacts: MutableState<List<ChatContact>>,
    private val status: MutableState<String>,
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        // runCatching wraps both the decode and chatHostReceive, so an error in either reaches
        // onFailure instead of escaping emit. It also catches CancellationException, which
        // onFailure rethrows so that cancelling the collecting coroutine stops it instead of
        // showing an error.
        runCatching {
            val message = deviceMessageJson.decodeFromJsonElement(ChatMessage.serializer(), value.record)
            chatHostReceive(
                context,
                owner,
                users,
                incoming,
                refreshVersion,
                currentActive,
                currentVisible,
                chat,
                scope,
                loading,
                reloadRoom,
                active,
                older,
                messages,
                onUnread,
                roomLoads,
                rooms,
                contacts,
                status,
                message,
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Any other failure leaves the message and room lists untouched and only sets the
            // status text shown to the user, which asks them to reopen the room.
            status.value = "새 메시지를 불러오지 못했습니다. 대화방을 다시 열어 주세요."
        }
    }
}
