package com.norredex.app.ui

import android.content.Context
import android.net.Uri

// Writes the payload to the chosen location; fails if it cannot be opened.
internal fun writeAttachment(context: Context, destination: Uri, payload: AttachmentSave) {
    // A null stream from the resolver is turned into an error.
    context.contentResolver.openOutputStream(destination)?.use { it.write(payload.bytes) }
        ?: error("저장 위치를 열 수 없습니다.")
}
