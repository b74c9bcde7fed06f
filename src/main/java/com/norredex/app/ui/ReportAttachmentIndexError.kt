/*
 * Shows an attachment-index failure in status, using the error's userMessage with a fixed fallback
 * text.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.userMessage

internal fun reportAttachmentIndexError(status: MutableState<String>, e: Throwable) {
    status.value = e.userMessage("첨부파일 정보를 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.")
}
