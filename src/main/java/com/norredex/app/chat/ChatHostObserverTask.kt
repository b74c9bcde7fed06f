/*
 * Keeps the chat states and forwards them to chatHostLoad on each run, reading the active room id
 * at call time rather than when the task is built.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the same chatHostLoad call as ChatHostLoadTask, with the same states.
 */
internal class ChatHostObserverTask(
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
     * Nothing here catches exceptions from chatHostLoad, so they reach the caller.
     */
    suspend fun run() {
        // Because active.value is read here, a room change between building this task and calling
        // run passes the new room id.
        chatHostLoad(chat, scope, loading, reloadRoom, active, older, messages, currentVisible, owner, context, onUnread, roomLoads, rooms, users, contacts, status, active.value)
    }
}
