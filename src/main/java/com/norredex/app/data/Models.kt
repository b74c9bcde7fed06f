/*
 * Declares the serialized shapes of note and attachment rows, mapping snake_case columns through
 * SerialName, and cleans WorkData groups. prunedGroups runs pruneGroups twice: once for row groups
 * against row ids and once for column groups against column keys. Afterwards every surviving group
 * lists only existing members, and no member is in two groups.
 */
package com.norredex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of `notes`; a local note (local-notes.json) has the same shape.
 */
@Serializable
data class NoteDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val title: String = "",
    val content: String = "",
    val folder: String = "",
    val color: String = "default",
    val pinned: Boolean = false,
    @SerialName("paper_style") val paperStyle: String = "plain",
    val kind: String = "note",
    @SerialName("work_data") val workData: WorkData? = null,
    val version: Int = 1,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("deleted_at") val deletedAt: String? = null,
    val encrypted: Boolean = false,
    val body: String = "",
)

/**
 * A row of `attachments`; the local attachment index holds the same shape.
 */
@Serializable
data class AttachmentDto(
    val id: String,
    @SerialName("note_id") val noteId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("file_size") val fileSize: Long,
    @SerialName("storage_path") val storagePath: String,
    @SerialName("created_at") val createdAt: String = "",
)

/**
 * Has the same columns as AttachmentDto except id and created_at.
 */
@Serializable
data class AttachmentInsert(
    @SerialName("note_id") val noteId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("file_size") val fileSize: Long,
    @SerialName("storage_path") val storagePath: String,
)

/**
 * Example: groups A[r1,r2], B[r2,r3], A[r4] with valid ids {r1,r2,r3} give A[r1,r2] and B[r3], and
 * the second A is dropped.
 */
private fun pruneGroups(groups: List<WorkGroup>, validIds: Set<String>): List<WorkGroup> {
    // Member ids already claimed by earlier groups, so the first group that lists an id keeps it.
    val used = mutableSetOf<String>()
    // Group ids already emitted, so a repeated id keeps only its first group.
    val seen = mutableSetOf<String>()
    return groups.mapNotNull { group ->
        if (!seen.add(group.id)) return@mapNotNull null
        val members = group.members
            .filter { it in validIds && it !in used }
            .distinct()
        // A group with no members left is removed instead of being kept empty.
        if (members.isEmpty()) {
            null
        } else {
            used += members
            // Labels are cut to 80 characters, and blank labels get a default.
            group.copy(
                label = group.label.take(80).ifBlank { "그룹" },
                members = members,
            )
        }
    }
}

fun WorkData.prunedGroups(): WorkData = copy(
    rowGroups = pruneGroups(rowGroups, rows.map { it.id }.toSet()),
    columnGroups = pruneGroups(columnGroups, columns.map { it.key }.toSet()),
)
