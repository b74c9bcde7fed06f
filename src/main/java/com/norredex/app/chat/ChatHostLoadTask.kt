/*
 * Holds the room, message, list and status states and hands all of them to chatHostLoad each time
 * run is called.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Starts one chat data load through chatHostLoad, passing all the room, message and status states
 * it needs. Each run call starts one load.
 */
internal class ChatHostLoadTask(
    private val active: MutableState<String>,
    private val chat: ChatRepository,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reloadRoom: MutableState<String?>,
    private val older: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val currentVisible: State<Boolean>,
    private val owner: String,
    private val context: Context,
    private val onUnread: (Int) -> Unit,
    private val roomLoads: MutableIntState,
    private val rooms: MutableState<List<ChatRoom>>,
    private val users: MutableState<List<ChatUser>>,
    private val contacts: MutableState<List<ChatContact>>,
    private val status: MutableState<String>,
) {
    /**
     * Suspends until chatHostLoad returns, and nothing here catches its exceptions, so they reach
     * the caller's coroutine.
     */
    suspend fun run() {
        // The active state is passed twice: once as the live state, and last as the room id read
        // at the moment run is called.
        chatHostLoad(chat, scope, loading, reloadRoom, active, older, messages, currentVisible, owner, context, onUnread, roomLoads, rooms, users, contacts, status, active.value)
    }
}
