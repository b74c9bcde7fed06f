/*
 * Wraps a share call as a plain no-argument function, so each invocation forwards the same
 * captured bytes, attachment, scope, state holders and context to share.
 */
package com.norredex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norredex.app.data.AttachmentDto
import kotlinx.coroutines.CoroutineScope

internal class ShareAction(
    private val bytes: ByteArray,
    private val attachment: AttachmentDto,
    private val scope: CoroutineScope,
    private val exporting: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() = share(bytes, attachment, scope, exporting, status, context)
}
