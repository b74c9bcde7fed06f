/*
 * Keeps a reference to AttachmentDto's id getter, usable as a function.
 */
package com.norredex.app.data

private val attachmentIdProperty = AttachmentDto::id
