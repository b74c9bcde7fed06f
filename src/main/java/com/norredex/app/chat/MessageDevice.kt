/*
 * Holds one device record for kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.norredex.app.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and platform must be present when decoding; any other missing key takes its
 * default.
 */
@Serializable
data class MessageDevice(
    val id: String,
    val name: String,
    val platform: String,
    val enabled: Boolean = true,
    @SerialName("last_seen_at")
    val lastSeenAt: String = "",
    @SerialName("user_id")
    val userId: String? = null,
    val username: String? = null,
    @SerialName("client_kind")
    val clientKind: String = "",
    @SerialName("parent_device_id")
    val parentDeviceId: String? = null,
    @SerialName("name_confirmed")
    val nameConfirmed: Boolean = false,
)
