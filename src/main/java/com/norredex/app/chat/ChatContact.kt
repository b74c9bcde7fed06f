/*
 * Serializable chat contact record holding an id, username and state string.
 */
package com.norredex.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatContact(
    val id: String,
    val username: String,
    val state: String,
)
