package com.norredex.app.chat

import kotlinx.serialization.Serializable

/** Forward target of a [ForwardGroup]; `kind` defaults to "web". */
@Serializable
data class ForwardReceiver(
    val id: String,
    val name: String,
    val kind: String = "web",
    val parent: String? = null,
)
