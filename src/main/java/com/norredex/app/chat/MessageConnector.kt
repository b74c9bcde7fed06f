package com.norredex.app.chat

import kotlinx.serialization.Serializable

/**
 * 消息连接器
 */
@Serializable
data class MessageConnector(
    val id: String,
    val token: String,
    val source: String,
    val target: String? = null
)
