/*
 * Serializable chat room record that builds its display name from displayTitle, then title, then
 * the usernames of members other than the owner.
 */
package com.norredex.app.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRoom(
    val id: String,
    val title: String = "",
    val members: List<ChatMember> = emptyList(),
    val unread: Int = 0,
    val latest: ChatMessage? = null,
    @SerialName("device_room_owner") val deviceRoomOwner: String? = null,
    val category: String = "chat",
    @SerialName("display_title") val displayTitle: String = "",
) {
    /**
     * A non-blank displayTitle always wins; automation rooms without deviceRoomOwner skip title
     * and prefix the member list.
     */
    fun name(owner: String, users: List<ChatUser>) =
        displayTitle.ifBlank {
            if (category == "automation" && deviceRoomOwner == null) {
                "자동전달 · " + members.filter { it.userId != owner }
                    .joinToString(", ") { m -> users.firstOrNull { u -> u.id == m.userId }?.username ?: "사용자" }
            } else title.ifBlank {
                // For members a and b, owner a, and no user with id b, this yields only the
                // fallback label.
                members.filter { it.userId != owner }
                    .joinToString(", ") { m -> users.firstOrNull { u -> u.id == m.userId }?.username ?: "사용자" }
            }
        }
}
