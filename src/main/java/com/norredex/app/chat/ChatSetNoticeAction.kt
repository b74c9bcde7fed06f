/*
 * Binds one message to the shared setNotice helper, so the UI can call it with no arguments.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

class ChatSetNoticeAction(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val chat: ChatRepository,
    private val roomId: String,
    private val onError: (String) -> Unit,
    private val noticeRevisionState: MutableIntState,
) {
    operator fun invoke() {
        // Only the message id is passed, so setNotice works from the id alone.
        setNotice(scope, chat, roomId, onError, noticeRevisionState, message.id)
    }
}
