package com.norredex.app.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys follow snake_case JSON names; lastReadAt stays an unparsed string, null when never read.
 */
@Serializable
data class ChatMember(
    @SerialName("room_id") val roomId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("last_read_at") val lastReadAt: String? = null
)
