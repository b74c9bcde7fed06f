/*
 * Creates notes and moves them between folders, either in a local list kept in localRows or in the
 * remote "notes" table through the Supabase client, depending on localMode. Both paths apply the
 * same limits: title 200 characters, content 200,000, and folder 80 after trimming.
 */
package com.norredex.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.Instant
import java.util.UUID

class MemoRepository {
    val client: SupabaseClient = SupabaseConfig.client
    /**
     * Starts from the JSON saved under LOCAL_KEY; every local change passes a whole new list to
     * storeLocal.
     */
    private val localRows = MutableStateFlow(localNotesFromJson(prefs.getString(LOCAL_KEY, null)))
    private var localMode = false

    suspend fun createNote(
        title: String,
        content: String,
        folder: String = "",
        color: String = "default",
        pinned: Boolean = false,
        paperStyle: String = "plain",
        id: String = UUID.randomUUID().toString(),
    ): NoteDto {
        // Checked before either branch, so an unknown style is rejected in both modes.
        require(paperStyle in setOf("plain", "ruled")) { "노트 형식을 확인해 주세요." }
        if (localMode) {
            val note = NoteDto(
                id = id,
                userId = "local",
                title = title.take(200),
                content = content.take(200_000),
                createdAt = Instant.now().toString(),
                updatedAt = Instant.now().toString(),
                folder = folder.trim().take(80),
                color = color,
                pinned = pinned,
                paperStyle = paperStyle,
            )
            // Appends without checking the id, so reusing an id adds a second row with it.
            storeLocal(localRows.value + note)
            return note
        }
        // Remote writes need a signed-in user; the inserted row is read back with select() and
        // decoded as one NoteDto.
        val userId = currentUserId() ?: throw IllegalArgumentException("로그인이 필요합니다.")
        return client.from("notes").insert(
            NoteInsert(
                userId,
                title.take(200),
                content.take(200_000),
                id,
                folder.trim().take(80),
                color,
                pinned,
                paperStyle,
            ),
        ) { select() }.decodeSingle()
    }

    suspend fun moveToFolder(id: String, name: String, expectedVersion: Int? = null): NoteDto {
        val folder = name.trim()
        // A blank name clears the folder; otherwise every '/'-separated segment must be non-blank.
        require(folder.length <= 80 && (folder.isBlank() || folder.split('/').all(String::isNotBlank))) { "폴더 경로는 80자 이내로 지정해 주세요." }
        // Runs before the write, so the folder is remembered even if the move then fails.
        if (folder.isNotBlank()) rememberFolder(folder)
        if (localMode) {
            // first throws when no local note has this id.
            val current = localRows.value.first { it.id == id }
            if (expectedVersion != null && current.version != expectedVersion) throw IllegalArgumentException("메모가 변경되었습니다. 다시 열어 주세요.")
            // A matching expectedVersion of 3 yields a saved version of 4.
            val updated = current.copy(version = current.version + 1, updatedAt = Instant.now().toString(), folder = folder)
            storeLocal(localRows.value.map { if (it.id == id) updated else it })
            return updated
        }
        return client.from("notes").update({ set("folder", folder) }) {
            select()
            filter {
                eq("id", id)
                // With no expected version only the id filters; a stale version matches nothing,
                // so singleOrNull gives null and the call throws.
                expectedVersion?.let { eq("version", it) }
            }
        }.decodeList<NoteDto>().singleOrNull() ?: throw IllegalStateException("다른 기기에서 변경되었습니다. 최신 목록을 확인해 주세요.")
    }
}
