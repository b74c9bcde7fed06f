/*
 * Writes an attachment to the chosen Uri off the main thread and reports the outcome through
 * status. exporting is reset in every path, including failure and cancellation.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.norredex.app.data.userMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAttachment(
    save: AttachmentSave,
    context: Context,
    uri: Uri,
    status: MutableState<String>,
    exporting: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            writeAttachment(context, uri, save)
        }
        status.value = "${save.attachment.fileName} 파일을 저장했습니다."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        status.value = e.userMessage("파일 저장에 실패했습니다.")
    } finally {
        exporting.value = false
    }
}
