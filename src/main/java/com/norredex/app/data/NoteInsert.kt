/*
 * Serializable payload for inserting a note, with snake_case keys for user_id, paper_style and
 * work_data.
 */
package com.norredex.app.data

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except userId, title and content has a default, and id is a fresh random UUID unless
 * one is passed.
 */
@Serializable
data class NoteInsert(
    @SerialName("user_id") val userId: String,
    val title: String,
    val content: String,
    val id: String = UUID.randomUUID().toString(),
    val folder: String = "",
    val color: String = "default",
    val pinned: Boolean = false,
    @SerialName("paper_style") val paperStyle: String = "plain",
    val kind: String = "note",
    @SerialName("work_data") val workData: WorkData? = null,
)
