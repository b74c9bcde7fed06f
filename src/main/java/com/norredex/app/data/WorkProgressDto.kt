/*
 * Holds one item's progress as serializable data, mapping snake_case keys such as item_id onto
 * Kotlin properties.
 */
package com.norredex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only itemId, sourceVersion and state; the other fields fall back to empty
 * strings when their keys are absent.
 */
@Serializable
data class WorkProgressDto(
    @SerialName("item_id") val itemId: String,
    @SerialName("source_version") val sourceVersion: Int,
    val state: String,
    val step: String = "",
    val remark: String = "",
    val message: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
