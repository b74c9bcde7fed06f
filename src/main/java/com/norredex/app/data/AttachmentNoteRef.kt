package com.norredex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The note that an attachment row refers to.
 */
@Serializable
data class AttachmentNoteRef(
    @SerialName("note_id")
    val noteId: String
)
