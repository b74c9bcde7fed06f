/*
 * Stores memo rows either in a local JSON file or in a Supabase "notes" table, with localMode
 * chosen once from the build configuration. findWidgetSketchNote loads one note owned by the
 * signed-in user and, in local mode, also refreshes the localRows cache from disk.
 * discardEmptyWidgetSketch relies on that cache: it calls findWidgetSketchNote first and then
 * soft-deletes the note by setting deletedAt. restoreNote clears deletedAt again.
 */
package com.norredex.app.data

import android.content.Context
import android.util.AtomicFile
import com.norredex.app.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class MemoRepository(context: Context) {
    private val localFile = File(File(context.applicationContext.filesDir, "norredex").apply { mkdirs() }, "memos.json")

    /**
     * Unknown JSON keys are skipped on decode, and default or null fields are left out on encode.
     */
    private val codec = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    private fun hasConfiguredSupabase(): Boolean {
        val url = BuildConfig.SUPABASE_URL.trim()
        val key = BuildConfig.SUPABASE_PUBLISHABLE_KEY.trim()
        // Both values must be non-blank and free of template markers, otherwise the repository
        // runs in local mode.
        return url.isNotBlank() && key.isNotBlank() && !url.contains("YOUR-PROJECT") && !key.contains("YOUR-")
    }

    /**
     * Must be declared before client, because the client builder below reads it while the
     * properties are initialised in order.
     */
    private var localMode = !hasConfiguredSupabase()

    private val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = BuildConfig.SUPABASE_URL.ifBlank { "https://invalid.example" },
        supabaseKey = BuildConfig.SUPABASE_PUBLISHABLE_KEY.ifBlank { "local-mode" }
    ) {
        install(Auth)
        // Postgrest is installed only when remote access is configured, so the remote paths below
        // run only when localMode is false.
        if (!localMode) {
            install(Postgrest)
        }
    }

    private val localRows = MutableStateFlow<List<NoteDto>>(emptyList())

    internal suspend fun findWidgetSketchNote(id: String): NoteDto? {
        // Both modes need a user id, so a signed-out caller gets an exception before any read.
        val userId = currentUserId() ?: throw IllegalArgumentException("로그인이 필요합니다.")
        if (localMode) {
            // A missing file means no local rows yet, unless the file exists but could not be opened.
            val rows = try {
                AtomicFile(localFile).openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                    codec.decodeFromString(ListSerializer(NoteDto.serializer()), reader.readText())
                }
            } catch (e: FileNotFoundException) {
                if (localFile.exists()) throw e
                emptyList()
            }
            // The decoded rows replace the cache that discardEmptyWidgetSketch and restoreNote
            // later map over and write back.
            localRows.value = rows
            return rows.firstOrNull { it.id == id && it.userId == userId }
        }
        // singleOrNull gives null when no row matches, or when more than one does.
        return client.from("notes").select {
            filter {
                eq("id", id)
                eq("user_id", userId)
            }
        }.decodeList<NoteDto>().singleOrNull()
    }

    internal suspend fun discardEmptyWidgetSketch(id: String) {
        val candidate = findWidgetSketchNote(id) ?: return
        // Only an untouched placeholder sketch is discarded.
        if (
            candidate.deletedAt != null ||
            candidate.version != 1 ||
            candidate.kind != "note" ||
            candidate.content != "손그림 메모"
        ) return

        val attachments = if (localMode) readLocalAttachments(id) else listAttachments(id)
        if (attachments.isNotEmpty()) return

        val deletedAt = Instant.now().toString()
        if (localMode) {
            val next = localRows.value.map { row ->
                if (row.id == id && row.version == candidate.version && row.deletedAt == null) {
                    row.copy(deletedAt = deletedAt)
                } else row
            }
            storeLocal(next)
            return
        }

        val deleted = client.from("notes").update({
            set("deleted_at", deletedAt)
        }) {
            select(Columns.list("id"))
            filter {
                eq("id", id)
                eq("user_id", candidate.userId)
                eq("version", candidate.version)
            }
        }.decodeList<JsonObject>()
        // An empty result means no row matched id, user and version.
        if (deleted.isEmpty()) {
            // Nothing was deleted; fail only if the unchanged sketch is still there.
            val current = findWidgetSketchNote(id)
            // A note that is already deleted, changed or gone counts as done.
            if (current != null && current.deletedAt == null && current.version == candidate.version) {
                throw IllegalStateException("미완료 손그림 노트를 정리하지 못했습니다.")
            }
        }
    }

    suspend fun restoreNote(id: String) {
        if (localMode) {
            val existing = localRows.value
            // Works on the rows last loaded into localRows rather than re-reading the file, and
            // clears deletedAt on every row with this id.
            val restored = existing.map { if (it.id == id) it.copy(deletedAt = null) else it }
            storeLocal(restored)
            return
        }
        // The remote restore filters on id only, with no user or version condition.
        client.from("notes").update({ set("deleted_at", null as String?) }) { filter { eq("id", id) } }
    }
}
