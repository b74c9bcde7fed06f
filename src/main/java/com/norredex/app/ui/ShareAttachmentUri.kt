/*
 * Copies attachment bytes into a per-attachment cache folder and returns a FileProvider content
 * Uri for it, whose authority is the package name plus ".files". Copies older than a day are swept
 * first.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.norredex.app.data.AttachmentDto

import java.io.File

internal suspend fun shareAttachmentUri(
    context: Context,
    attachment: AttachmentDto,
    original: ByteArray
): Uri {
    val root = File(context.cacheDir, "viewer-share")
    root.mkdirs()
    // Drop shared copies older than a day and remove folders left empty.
    root.listFiles()
        ?.filter { it.isDirectory }
        ?.forEach { directory ->
            directory.listFiles()
                ?.filter { file ->
                    file.isFile &&
                        System.currentTimeMillis() - file.lastModified() > 24L * 60L * 60L * 1000L
                }
                ?.forEach { outdated -> outdated.delete() }
            // The current attachment's folder may be removed here, but it is recreated below.
            if (directory.list().isNullOrEmpty()) directory.delete()
        }
    // For example, "a/b.c" becomes "a_b_c".
    val folderName = attachment.id.replace(Regex("[^A-Za-z0-9_-]"), "_")
    val directory = File(root, folderName).apply { mkdirs() }
    // Trimming after take keeps the name at 80 characters or fewer; a name like "..." trims to
    // blank and becomes "attachment".
    val fileName = attachment.fileName.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .take(80)
        .trim { it == '.' || it == ' ' }
        .ifBlank { "attachment" }
    val target = File(directory, fileName)
    // Overwrites any earlier copy and refreshes its modification time, so the next sweep keeps it.
    target.writeBytes(original)
    return FileProvider.getUriForFile(context, "${context.packageName}.files", target)
}
