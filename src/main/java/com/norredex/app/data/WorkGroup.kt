package com.norredex.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * [WorkGroup]：自由协同分组。
 * [members] 为组内成员 id 列表；[collapsed] 即使为默认值也始终写出。
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkGroup(
    val id: String,
    val label: String,
    val members: List<String>,
    @EncodeDefault val collapsed: Boolean = false
)
