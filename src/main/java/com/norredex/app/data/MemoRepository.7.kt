/*
 * Renames notes under an optimistic version check and reports which notes have attachments, using
 * either the in-memory localRows list or the remote notes and attachments tables. localMode is set
 * when the shared client is not ready, and each call checks it to pick a path. A remote rename
 * filters on version, so a concurrent edit matches no row.
 */
package com.norredex.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.selectAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import java.time.Instant

// Part of the MemoRepository class: the note rename, the attachment-note id
// queries and their local and remote paths. Members used here but declared
// in other parts:
//   private fun storeLocal(rows: List<NoteDto>)
//   fun currentUserId(): String?
//   suspend fun moveToFolder(id: String, name: String, expectedVersion: Int? = null): NoteDto
//   suspend fun listAttachments(noteId: String): List<AttachmentDto>
class MemoRepository {
    private val client = SupabaseClientProvider.client
    private var localMode = !SupabaseClientProvider.isReady
    private val localRows = MutableStateFlow<List<NoteDto>>(emptyList())

    suspend fun renameNote(note: NoteDto, title: String): NoteDto {
        val cleanTitle = title.trim()
        // The length limit applies to the title as passed, before trimming. A blank title fails
        // require with IllegalArgumentException.
        require(cleanTitle.isNotEmpty() && title.length <= 200) {
            "제목은 1~200자로 입력해 주세요."
        }
        require(note.kind != "macro") { "매크로 제목은 MacroFlow에서 변경해 주세요." }
        if (localMode) {
            // first throws NoSuchElementException if the note is not in localRows. The version
            // comparison makes a stale copy fail instead of overwriting.
            val existing = localRows.value.first { it.id == note.id }
            require(existing.version == note.version) {
                "메모가 변경되었습니다. 다시 열어 주세요."
            }
            val updated = note.copy(
                title = cleanTitle,
                version = note.version + 1,
                updatedAt = Instant.now().toString(),
            )
            storeLocal(localRows.value.map { if (it.id == note.id) updated else it })
            return updated
        }
        // Filtering on both id and the caller's version means an update made elsewhere leaves no
        // matching row, so singleOrNull returns null and error throws.
        val result = client.from("notes")
            .update({ set("title", cleanTitle) }) {
                select()
                filter {
                    eq("id", note.id)
                    eq("version", note.version)
                }
            }
        return result.decodeList<NoteDto>().singleOrNull()
            ?: error("다른 기기에서 변경되었습니다. 최신 목록을 확인해 주세요.")
    }

    fun attachmentNoteIdsFlow(): Flow<Set<String>> = if (localMode) {
        // The lambda passed to Flow.map may suspend, so every new localRows value recomputes the
        // set through attachmentNoteIds.
        localRows.map { attachmentNoteIds() }
    } else client.from("attachments")
        .selectAsFlow(primaryKeys = listOf(AttachmentDto::id))
        .map { rows -> rows.map { it.noteId }.toSet() }

    suspend fun attachmentNoteIds(): Set<String> {
        if (localMode) {
            return localRows.value
                .filter { note -> listAttachments(note.id).isNotEmpty() }
                .map { note -> note.id }
                .toSet()
        }
        val ids = mutableSetOf<String>()
        var offset = 0L
        do {
            val page = client.from("attachments")
                .select(Columns.list("note_id")) {
                    filter { eq("user_id", requireNotNull(currentUserId())) }
                    // For the first page, offset until offset + 1000 covers rows 0 to 999. A page
                    // shorter than 1000 ends the loop, so an exact multiple of 1000 costs one
                    // extra empty request.
                    range(offset until offset + UPLOAD_ROW_PAGE)
                }
                .decodeList<AttachmentNoteRef>()
            ids += page.map(AttachmentNoteRef::noteId)
            offset += UPLOAD_ROW_PAGE
        } while (page.size >= UPLOAD_ROW_PAGE)
        return ids
    }

    companion object {
        // Rows fetched per page when collecting attachment note ids.
        private const val UPLOAD_ROW_PAGE = 1_000
    }

}
