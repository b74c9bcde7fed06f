/*
 * Defines a serializable column with a key, a label, an optional cell style, and a usage that
 * defaults to "input".
 */
package com.norredex.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes usage even when it keeps its default, and it needs this experimental
 * opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkColumn(
    val key: String,
    val label: String,
    @EncodeDefault
    val usage: String = "input",
    val style: WorkCellStyle? = null,
)
