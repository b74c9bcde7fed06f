/*
 * Chat user record pairing an id with a username, serializable through kotlinx.serialization.
 */
package com.norredex.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatUser(
    val id: String,
    val username: String,
)
