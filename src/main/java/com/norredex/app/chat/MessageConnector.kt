package com.norredex.app.chat

import kotlinx.serialization.Serializable

/**
 * Message connector.
 */
@Serializable
data class MessageConnector(
    val id: String,
    val token: String,
    val source: String,
    val target: String? = null
)
