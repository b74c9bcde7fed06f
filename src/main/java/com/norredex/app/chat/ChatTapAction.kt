/*
 * Serves as a () -> Unit callback that checks deleting on every call, so the same instance follows
 * later changes to that flag.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableState

// 삭제 중에는 탭을 무시하고, 그 외에는 메시지를 선택한다.
class ChatTapAction(
    private val message: ChatMessage,
    private val deleting: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (!deleting.value) {
            selectMessage(selecting, selectedMessages, message.id)
        }
    }
}
