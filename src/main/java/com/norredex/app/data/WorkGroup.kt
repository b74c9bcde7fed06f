package com.norredex.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * [WorkGroup]: a free-form group of items.
 * [members] lists the ids in the group; [collapsed] is always written, even at its default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkGroup(
    val id: String,
    val label: String,
    val members: List<String>,
    @EncodeDefault val collapsed: Boolean = false
)
