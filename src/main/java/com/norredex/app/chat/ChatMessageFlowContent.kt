/*
 * Emits footer items into the caller's FlowRow: an unread count, the send time, and a delivery
 * state.
 */
package com.norredex.app.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 버블 하단의 미읽음 수, 보낸 시간, 전달 상태 표기.
class ChatMessageFlowContent(
    private val own: Boolean,
    private val unread: Int,
    private val message: ChatMessage
) {
    @Composable
    fun FlowRowScope.Content() {
        // The count is hidden for other people's messages and when unread is zero or negative.
        if (own && unread > 0) {
            Text("안 읽음 $unread", color = chatGreen, style = MaterialTheme.typography.labelSmall)
        }
        Text(chatTimeLabel(message.createdAt), color = ChatPalette.muted, style = MaterialTheme.typography.labelSmall)
        // Any messageKind other than exactly "chat" also shows its deliveryState.
        if (message.messageKind != "chat") Text("· ${message.deliveryState}", color = chatAmber, style = MaterialTheme.typography.labelSmall)
    }
}
