/*
 * Describes a user profile that kotlinx.serialization reads from and writes to JSON.
 */
package com.norredex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, absent optional keys take the defaults below, while a missing id or username
 * makes decoding fail.
 */
@Serializable
data class UserProfileDto(
    val id: String,
    val username: String,
    val role: String = "user",
    val email: String? = null,
    @SerialName("is_active")
    val isActive: Boolean = true,
    @SerialName("session_not_before")
    val sessionNotBefore: String = "",
)
