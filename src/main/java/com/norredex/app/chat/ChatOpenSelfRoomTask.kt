/*
 * Opens the room returned by chat.selfRoom, refreshes the room, user and contact lists through
 * refreshChat, and then hides the automation view and makes that room active. Each step after a
 * suspension runs only while currentOwner still equals the owner given at construction.
 */
package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal class ChatOpenSelfRoomTask(
    private val owner: String,
    private val chat: ChatRepository,
    private val currentOwner: State<String>,
    private val onUnread: (Int) -> Unit,
    private val roomLoads: MutableIntState,
    private val context: Context,
    private val rooms: MutableState<List<ChatRoom>>,
    private val users: MutableState<List<ChatUser>>,
    private val contacts: MutableState<List<ChatContact>>,
    private val showAutomation: MutableState<Boolean>,
    private val active: MutableState<String>,
    private val status: MutableState<String>,
    private val openingSelf: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // Stop whenever the signed-in owner changed while suspended
            if (currentOwner.value != owner) return
            val selfRoom = chat.selfRoom()
            // selfRoom suspends, so the owner is checked again before refreshing.
            if (currentOwner.value != owner) return
            refreshChat(owner, chat, onUnread, roomLoads, context, rooms, users, contacts)
            if (currentOwner.value == owner) {
                showAutomation.value = false
                active.value = selfRoom
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of showing up as a status
            // message.
            throw ce
        } catch (e: Exception) {
            if (currentOwner.value == owner) {
                // A null message falls back to a fixed text, and errors that arrive after an owner
                // change are dropped.
                status.value = e.message ?: "나에게 대화를 열지 못했습니다."
            }
        } finally {
            // Runs on every exit, including the early returns, so openingSelf never stays true.
            openingSelf.value = false
        }
    }
}
