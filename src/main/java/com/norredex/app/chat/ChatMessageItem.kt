package com.norredex.app.chat

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val messages: List<ChatMessage>,
    private val context: Context,
    private val chat: ChatRepository,
    private val automatic: Boolean,
    private val users: List<ChatUser>,
    private val deletingState: MutableState<Boolean>,
    private val selectingState: MutableState<Boolean>,
    private val selectedMessagesState: MutableState<Set<String>>,
    private val room: ChatRoom?,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope,
    private val roomId: String,
    private val noticeRevisionState: MutableIntState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val message = items[index]
        val showDay = index == 0 || chatDayKey(message.createdAt) != chatDayKey(items[index - 1].createdAt)
        if (showDay) {
            val dayLabel = chatDayLabel(message.createdAt)
            if (dayLabel.isNotBlank()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 18.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White.copy(alpha = 0.90f),
                        border = BorderStroke(1.dp, ChatPalette.line),
                    ) {
                        Text(
                            text = dayLabel,
                            color = ChatPalette.muted,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
        // Device-relayed messages are matched against this device's id, others against the owner.
        val senderDeviceId = message.sourceDeviceId ?: message.senderId
        val ownerDeviceId = if (message.sourceDeviceId != null) DeviceMessages.id(context, chat.owner) else chat.owner
        val mine = senderDeviceId == ownerDeviceId
        val senderName = if (automatic) {
            message.sourceDeviceName ?: users.firstOrNull { it.id == message.senderId }?.username ?: "사용자"
        } else {
            users.firstOrNull { it.id == message.senderId }?.username ?: message.sourceDeviceName ?: "사용자"
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (!mine) {
                ChatAvatar(senderName, automatic, 36.dp)
                Spacer(Modifier.width(8.dp))
            }
            Column(
                modifier = Modifier.weight(1f, fill = false).widthIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            ) {
                if (!mine) {
                    Text(
                        senderName,
                        color = ChatPalette.muted,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(topStart = if (mine) 20.dp else 5.dp, topEnd = if (mine) 5.dp else 20.dp, bottomStart = 20.dp, bottomEnd = 20.dp),
                    color = when {
                        automatic -> ChatPalette.goldSoft
                        mine -> ChatPalette.greenSoft
                        else -> Color.White
                    },
                    border = BorderStroke(1.dp, if (automatic) Color(0xFFF0DDB9) else if (!mine) ChatPalette.line else Color(0xFFD6E9DF)),
                ) {
                    ChatMessageContent(
                        message = message,
                        repository = chat,
                        onError = onError,
                        scope = scope,
                        roomId = roomId,
                        noticeRevision = noticeRevisionState,
                        deleting = deletingState,
                        selecting = selectingState,
                        selectedMessages = selectedMessagesState,
                    ).Content()
                }
                if (message.messageKind != "chat" && message.sourceDeviceId != null) {
                    Text(
                        "${message.sourceDeviceName ?: "보내는 기기"} → ${message.targetDeviceName ?: "다른 모든 기기"}",
                        color = ChatPalette.muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                val unreadCount = room?.members?.count { member ->
                    member.userId != chat.owner && chatTimeOrder(member.lastReadAt.orEmpty()) < chatTimeOrder(message.createdAt)
                } ?: 0
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    with(ChatMessageFlowContent(
                        own = mine,
                        unread = unreadCount,
                        message = message,
                    )) { Content() }
                }
            }
            if (selectingState.value) {
                RadioButton(
                    selected = message.id in selectedMessagesState.value,
                    onClick = {
                        ChatTapAction(message, deletingState, selectingState, selectedMessagesState)()
                    },
                    enabled = !deletingState.value,
                    modifier = Modifier.padding(start = 6.dp).size(32.dp),
                )
            }
        }
    }
}
