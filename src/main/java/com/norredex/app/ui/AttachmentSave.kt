/*
 * Pairs an attachment with its raw content bytes.
 */
package com.norredex.app.ui

import com.norredex.app.data.AttachmentDto

/**
 * Generated equals and hashCode compare bytes by array reference, not content.
 */
internal data class AttachmentSave(
    val attachment: AttachmentDto,
    val bytes: ByteArray
)
