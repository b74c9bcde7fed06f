/*
 * Describes one serializable link from a source to an optional target; only sourceId must be
 * present when decoding, and snake_case JSON keys map onto the properties.
 */
package com.norredex.app.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomLink(
    @SerialName("source_id") val sourceId: String,
    @SerialName("source_name") val sourceName: String? = null,
    val kind: String = "chat",
    @SerialName("target_id") val targetId: String? = null,
    @SerialName("target_name") val targetName: String? = null,
    val enabled: Boolean = true
)
