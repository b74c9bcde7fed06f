/*
 * Pushes the device message outbox for the repository's owner, with nothing queued first.
 */
package com.norredex.app.chat

import android.content.Context

class ChatConversationFlush(
    private val context: Context,
    private val chat: ChatRepository,
) {
    suspend operator fun invoke() {
        DeviceMessageOutbox.flush(context, chat.owner)
    }
}
