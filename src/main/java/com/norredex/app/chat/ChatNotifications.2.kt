package com.norredex.app.chat

import android.content.Context
import java.time.Instant
import java.util.UUID

/**
 * Returns true only when this message has a system notification, whether shown here or already
 * shown by the path that claimed it first.
 */
fun showPushPreview(context: Context, user: String, data: Map<String, String>): Boolean {
    // Both ids must parse as UUIDs, or nothing is shown.
    val id = data["message_id"]?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return false
    val room = data["room_id"]?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return false
    if (ChatNotifications.owner(context) != user ||
        data["user_id"] != user ||
        !ChatNotifications.enabled(context, user, room)
    ) return false
    if (ChatNotifications.foreground) return false
    // Another path already claimed this message; report whether it was shown there.
    if (!ChatNotifications.claim(context, id)) return ChatNotifications.notified(context, id)
    var shown = false
    try {
        // A missing or unparseable created_at falls back to the current time.
        val created = data["created_at"]?.takeIf {
            runCatching { chatInstant(it) }.isSuccess
        } ?: Instant.now().toString()
        val message = ChatMessage(
            id = id,
            roomId = room,
            body = data["body"].orEmpty().take(300),
            createdAt = created,
            senderDisplayName = data["sender"].orEmpty().take(120),
            messageKind = data["message_kind"].takeIf { it in setOf("chat", "sms", "macroflow") } ?: "chat"
        )
        val title = data["sender"]?.take(120).orEmpty().ifBlank { "새 메시지" }
        shown = ChatNotifications.showSystem(context, message, title)
        // Confirm only after a successful show; the finally block releases the claim on failure or
        // exception so another path can retry.
        if (shown) ChatNotifications.confirm(context, id)
        return shown
    } finally { if (!shown) ChatNotifications.release(context, id) }
}
