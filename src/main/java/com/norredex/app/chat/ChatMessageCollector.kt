package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each message from a chat flow to chatHostReceive, together with the states captured when
 * this collector was built.
 */
internal class ChatMessageCollector(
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
) : FlowCollector<ChatMessage> {
    /**
     * The flow delivers messages one at a time, so the next message waits until chatHostReceive
     * returns. A slow chatHostReceive call delays every later message.
     */
    override suspend fun emit(value: ChatMessage) {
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
            value,
        )
    }
}
