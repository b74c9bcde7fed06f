/*
 * Starts a load for the currently active room by reading its id and the first message now shown,
 * then passing both, with the shared screen state, to chatHostLoad.
 */
package com.norredex.app.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

suspend fun chatRoomLoad(
    active: MutableState<String>,
    messages: MutableState<List<ChatMessage>>,
    chat: ChatRepository,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    reloadRoom: MutableState<String?>,
    older: MutableState<Boolean>,
    currentVisible: State<Boolean>,
    owner: String,
    context: Context,
    onUnread: (Int) -> Unit,
    roomLoads: MutableIntState,
    rooms: MutableState<List<ChatRoom>>,
    users: MutableState<List<ChatUser>>,
    contacts: MutableState<List<ChatContact>>,
    status: MutableState<String>,
) {
    // The id is read once, so the load targets the room that was active at call time even if
    // active changes during it.
    val roomId = active.value
    // This is null when the list is empty.
    val before = messages.value.firstOrNull()
    chatHostLoad(
        chat, scope, loading, reloadRoom, active, older, messages, currentVisible, owner, context,
        onUnread, roomLoads, rooms, users, contacts, status, roomId, before,
    )
}
