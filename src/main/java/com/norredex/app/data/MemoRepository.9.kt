/*
 * Applies edits and soft deletes to notes, either in an in-memory list when localMode is set or in
 * the remote "notes" table through Postgrest. Both paths check paperStyle and cut text to the same
 * lengths. An optional expectedVersion works as an optimistic lock: a mismatch fails require
 * locally, and remotely the filtered update matches no row, so error is thrown.
 */
package com.norredex.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class MemoRepository(
    internal val client: SupabaseClient,
) {
    /**
     * When true, every method below reads and writes localRows and never calls client.
     */
    private var localMode = false
    /**
     * Changed only through storeLocal, which is always given a whole new list.
     */
    private val localRows = MutableStateFlow<List<NoteDto>>(emptyList())

    suspend fun updateNote(
        id: String,
        title: String,
        content: String,
        folder: String,
        color: String,
        pinned: Boolean,
        expectedVersion: Int?,
        paperStyle: String,
    ): NoteDto {
        // Any value other than "plain" or "ruled" throws IllegalArgumentException before either
        // path changes data.
        require(paperStyle in setOf("plain", "ruled")) { "노트 형식을 확인해 주세요." }
        if (localMode) {
            // first throws NoSuchElementException for an unknown id; a null expectedVersion skips
            // the check, so the write is unconditional.
            if (expectedVersion != null) require(localRows.value.first { it.id == id }.version == expectedVersion) { "메모가 변경되었습니다. 다시 열어 주세요." }
            val current = localRows.value.first { it.id == id }
            // Example: a 250-character title keeps its first 200 characters, folder "  Work  "
            // becomes "Work", and version 3 becomes 4.
            val updated = current.copy(
                title = title.take(200),
                content = content.take(200_000),
                folder = folder.trim().take(80),
                updatedAt = Instant.now().toString(),
                version = localRows.value.first { it.id == id }.version + 1,
                color = color,
                pinned = pinned,
                paperStyle = paperStyle,
            )
            // Only the row with the matching id is swapped, and list order is kept.
            storeLocal(localRows.value.map { if (it.id == id) updated else it })
            return updated
        }
        return client.from("notes").update({
            set("title", title.take(200))
            set("content", content.take(200_000))
            set("folder", folder.trim().take(80))
            set("color", color)
            set("pinned", pinned)
            set("paper_style", paperStyle)
        }) {
            // select() makes the update return the changed row so it can be decoded.
            select()
            filter {
                // 다른 기기에서 버전이 바뀌었으면 갱신되는 행이 없습니다.
                eq("id", id)
                // With a stale version nothing matches, so singleOrNull returns null and error
                // throws.
                if (expectedVersion != null) eq("version", expectedVersion)
            }
        }.decodeList<NoteDto>().singleOrNull() ?: error("다른 기기에서 메모가 변경되었습니다. 입력 내용을 보관한 뒤 최신 메모를 다시 열어 주세요.")
    }

    /**
     * Works like updateNote but leaves title and content alone; callers who omit paperStyle reset
     * it to "plain".
     */
    suspend fun updateNoteMetadata(
        id: String,
        folder: String,
        color: String,
        pinned: Boolean,
        paperStyle: String = "plain",
        expectedVersion: Int? = null,
    ): NoteDto {
        require(paperStyle in setOf("plain", "ruled")) { "노트 형식을 확인해 주세요." }
        if (localMode) {
            val current = localRows.value.first { it.id == id }
            require(expectedVersion == null || current.version == expectedVersion) { "메모가 변경되었습니다. 다시 열어 주세요." }
            val updated = current.copy(
                folder = folder.trim().take(80),
                version = current.version + 1,
                updatedAt = Instant.now().toString(),
                color = color,
                pinned = pinned,
                paperStyle = paperStyle,
            )
            storeLocal(localRows.value.map { if (it.id == id) updated else it })
            return updated
        }
        return client.from("notes").update({
            set("folder", folder.trim().take(80))
            set("color", color)
            set("pinned", pinned)
            set("paper_style", paperStyle)
        }) {
            select()
            filter {
                eq("id", id)
                if (expectedVersion != null) eq("version", expectedVersion)
            }
        }.decodeList<NoteDto>().singleOrNull() ?: error("다른 기기에서 변경되었습니다. 최신 목록을 확인해 주세요.")
    }

    suspend fun moveToTrash(id: String) {
        // Marks the row with the current instant instead of removing it; no version is checked,
        // and an unknown id changes nothing locally.
        if (localMode) storeLocal(localRows.value.map { if (it.id == id) it.copy(deletedAt = Instant.now().toString()) else it })
        else client.from("notes").update({ set("deleted_at", Instant.now().toString()) }) { filter { eq("id", id) } }
    }
}
