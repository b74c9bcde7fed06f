package com.norredex.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Defaulted fields are always written, even when they hold their default value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkRow(
    val id: String,
    val label: String,
    @EncodeDefault val enabled: Boolean = true,
    @EncodeDefault val values: Map<String, String> = emptyMap(),
    @EncodeDefault val styles: Map<String, String> = emptyMap(),
)
