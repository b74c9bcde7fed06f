package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The generated equals compares the ByteArray by identity, not by contents.
 */
internal data class PickedFile(val name: String, val mime: String, val bytes: ByteArray)

// Name and type come from the provider that answered the picker; the whole file is read.
internal fun Context.readPickedFile(uri: Uri): PickedFile {
    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment.orEmpty()
    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("파일을 읽을 수 없습니다.")
    return PickedFile(name, mime, bytes)
}
