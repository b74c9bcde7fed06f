/*
 * Saves a work-list note either to an in-memory list or to the Supabase "notes" table. Checks run
 * in a fixed order: folder, shape and per-value limits, encoded byte size, then a signed-in user
 * id. Only after all of these pass does localMode pick the branch. The local branch raises the
 * version itself, while the remote update depends on the version filter to reject stale edits.
 */
package com.norredex.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import java.time.Instant
import java.util.UUID

class MemoRepository(
    private val client: SupabaseClient,
    private val codec: Json,
) {
    /**
     * When true, saves only replace entries in localRows and never reach the client.
     */
    private var localMode = false
    private val localRows = MutableStateFlow<List<NoteDto>>(emptyList())
    // Validates the folder, columns, rows and payload size, then either updates the local list
    // or writes the note remotely and returns the stored note.
    suspend fun saveWorkList(old: NoteDto?, title: String, data: WorkData, folder: String): NoteDto {
        if (folder.length > 80) throw IllegalArgumentException("폴더 경로는 80자 이내로 지정해 주세요.")
        // Empty segments fail, so "a//b", "/a" and "a/" are rejected, while a blank folder passes.
        if (folder.isNotBlank() && folder.split('/').any { it.isBlank() }) throw IllegalArgumentException("폴더 경로는 80자 이내로 지정해 주세요.")
        if (data.format != "do.note.worklist/1" || data.columns.size !in 1..64 || data.rows.size > 5000) throw IllegalArgumentException("열은 1~64개, 항목은 5,000개 이내로 작성해 주세요.")
        if (data.columns.any { it.label.isBlank() || it.label.length > 80 }) throw IllegalArgumentException("열 이름을 입력해 주세요.")
        if (data.rows.any { it.label.isBlank() || it.values.values.any { v -> v.length > 10_000 } }) throw IllegalArgumentException("항목 이름을 입력하고 각 값은 10,000자 이내로 작성해 주세요.")
        // The limit counts UTF-8 bytes, so each Korean character adds three.
        val encoded = codec.encodeToString(WorkData.serializer(), data).toByteArray(Charsets.UTF_8)
        if (encoded.size > 2_000_000) throw IllegalArgumentException("작업 목록은 2MB 이내로 나누어 주세요.")
        // Three rows with columns "A" and "B" give "3개 항목 · A, B".
        val summary = "${data.rows.size}개 항목 · ${data.columns.joinToString(", ") { it.label }}"
        val uid = currentUserId() ?: throw IllegalArgumentException("로그인해 주세요.")
        if (localMode) {
            // A differing stored version means another save came after this list was opened.
            if (old != null && localRows.value.first { it.id == old.id }.version != old.version) throw IllegalArgumentException("목록이 변경되었습니다. 다시 열어 주세요.")
            val base = old ?: NoteDto(UUID.randomUUID().toString(), uid)
            // A new note gets version 1, and one opened at version 4 saves as 5.
            val saved = base.copy(title = title.trim().ifBlank { "작업 목록" }.take(200), content = summary, version = (old?.version ?: 0) + 1, updatedAt = Instant.now().toString(), folder = folder, kind = "worklist", workData = data)
            // Filtering by id before appending keeps one entry per id and moves the saved note to
            // the end.
            storeLocal(localRows.value.filterNot { it.id == saved.id } + saved); return saved
        }
        // select() makes the insert return the created row, which first() takes.
        return if (old == null) client.from("notes").insert(NoteInsert(uid, title.trim().ifBlank { "작업 목록" }.take(200), summary, folder = folder, kind = "worklist", workData = data)) { select() }.decodeList<NoteDto>().first()
        else client.from("notes").update({ set("title", title.trim().ifBlank { "작업 목록" }.take(200)); set("content", summary); set("work_data", data); set("folder", folder) }) {
            select()
            // Matches only while the stored version is still the one that was opened.
            filter { eq("id", old.id); eq("version", old.version) }
        }.decodeList<NoteDto>().singleOrNull() ?: throw IllegalStateException("다른 기기에서 목록이 변경되었습니다. 입력값을 보관한 뒤 최신 목록을 다시 열어 주세요.")
    }
}
