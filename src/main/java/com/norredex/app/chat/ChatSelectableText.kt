/*
 * Shows a chat message through a view-based MessageTextView inside Compose, pushing the message,
 * callbacks and selection mode into it on each update.
 */
package com.norredex.app.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun ChatSelectableText(
    message: ChatMessage,
    onNotice: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onSelectMessage: (() -> Unit)? = null,
    selectingMessages: Boolean = false,
) {
    val onNoticeState = rememberUpdatedState(onNotice)
    val onSelectMessageState = rememberUpdatedState(onSelectMessage)
    AndroidView(
        factory = { context -> MessageTextView(context) },
        update = { view ->
            view.message = message
            view.onNotice = onNotice?.let { { onNoticeState.value?.invoke() } }
            view.onSelectMessage = onSelectMessage?.let { { onSelectMessageState.value?.invoke() } }
            view.selectingMessages = selectingMessages
            view.bind(message.body)
            view.setTextSize(if (message.messageKind == "sms" && message.body.length <= 40) 20f else 16f)
        },
        modifier = modifier,
    )
}
