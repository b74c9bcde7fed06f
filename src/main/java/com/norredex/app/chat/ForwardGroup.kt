package com.norredex.app.chat

import kotlinx.serialization.Serializable

/**
 * Forward group — a named rule with a kind and the receivers it forwards to.
 *
 * Wire format:
 *   { id, name, kind, enabled, updatedAt, targets: [ForwardReceiver] }
 */
@Serializable
data class ForwardGroup(
    val id: String,
    val name: String,
    val kind: String,
    val enabled: Boolean = true,
    val updatedAt: String = "",
    val targets: List<ForwardReceiver> = emptyList(),
)
