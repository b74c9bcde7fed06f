/*
 * Lists the app's screens; most are singletons, while Request, WorkList and Viewer carry data such
 * as a request type, a possibly null note with its starting folder, or attachment bytes.
 */
package com.norredex.app.ui

import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.NoteDto

internal sealed interface Screen {
    data object Login : Screen
    data object Notes : Screen
    data object DeviceEmail : Screen
    data class Request(val type: String) : Screen
    data object Admin : Screen
    data object Restoring : Screen
    data class WorkList(val note: NoteDto?, val initialFolder: String = "") : Screen
    data class Viewer(
        val attachments: List<AttachmentDto>,
        val attachment: AttachmentDto,
        val bytes: ByteArray
    ) : Screen
}
