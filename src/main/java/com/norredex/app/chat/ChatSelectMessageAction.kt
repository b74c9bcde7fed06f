/*
 * Turns a tap on a message into a selection change for that message's id.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableState

class ChatSelectMessageAction(
    private val message: ChatMessage,
    private val deletingState: MutableState<Boolean>,
    private val selectingState: MutableState<Boolean>,
    private val selectedMessagesState: MutableState<Set<String>>,
) {
    operator fun invoke() {
        // Taps are ignored while a delete is in progress, so the selection stays fixed during it.
        if (!deletingState.value) selectMessage(selectingState, selectedMessagesState, message.id)
    }
}
