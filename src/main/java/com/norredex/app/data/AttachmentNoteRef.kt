package com.norredex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 记录引用该附件的笔记
 */
@Serializable
data class AttachmentNoteRef(
    @SerialName("note_id")
    val noteId: String
)
