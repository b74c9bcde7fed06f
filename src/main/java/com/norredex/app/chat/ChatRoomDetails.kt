/*
 * Bundles an optional notice with device and link lists; when decoded, any missing field becomes
 * null or an empty list.
 */
package com.norredex.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomDetails(
    val notice: ChatMessage? = null,
    val devices: List<MessageDevice> = emptyList(),
    val links: List<ChatRoomLink> = emptyList()
)
