/*
 * Stores and fetches note attachments, either on the device or in Supabase storage plus an
 * attachments table, depending on the localMode flag. In local mode the bytes go to a file under
 * filesDir, and a per-note JSON index of AttachmentDto is rewritten through a start/finish/fail
 * write sequence. Remotely the bytes are uploaded to the norredex-files bucket before a row is
 * inserted. Downloads read from whichever store the flag currently selects.
 */
package com.norredex.app.data

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MemoRepository(
    private val client: SupabaseClient,
    private val context: Context,
    private val codec: Json
) {
    /**
     * Selects local files or Supabase for every upload and download.
     */
    private var localMode = false

    suspend fun uploadAttachment(
        noteId: String,
        originalName: String,
        mimeType: String,
        bytes: ByteArray
    ): AttachmentDto {
        require(bytes.isNotEmpty()) { "빈 파일은 첨부할 수 없습니다." }
        // The limit is 20,971,520 bytes, so a file of exactly that size is accepted.
        require(bytes.size <= 20L * 1024L * 1024L) { "파일은 20MB 이하만 첨부할 수 있습니다." }
        require(mimeType in ALLOWED_MIME) { "지원하지 않는 파일 형식입니다." }
        // Without a user the call stops before anything is written, in either mode.
        val user = currentUserId() ?: throw IllegalArgumentException("로그인이 필요합니다.")
        if (localMode) {
            val id = UUID.randomUUID().toString(); val path = "local-file-$id"; val now = Instant.now().toString()
            val dto = AttachmentDto(
                id,
                noteId,
                user,
                originalName,
                mimeType,
                bytes.size.toLong(),
                path,
                now
            )
            // The new entry is appended to the existing list, and the whole list is encoded again,
            // so each upload rewrites the index in full.
            val updated = readLocalAttachments(noteId) + dto
            val json =
                codec.encodeToString(ListSerializer(AttachmentDto.serializer()), updated)
                    .toByteArray(Charsets.UTF_8)
            val blob = File(context.filesDir, path)
            val index = localAttachmentIndex(noteId)
            // The blob is written before the index; if either write fails the blob is deleted, and
            // failWrite keeps the old index content.
            try {
                blob.writeBytes(bytes)
                val out = index.startWrite()
                try {
                    out.write(json)
                    index.finishWrite(out)
                } catch (e: Throwable) {
                    index.failWrite(out); throw e
                }
            } catch (e: Throwable) {
                blob.delete(); throw e
            }
            return dto
        }
        // Example: user u1, note n1 and name "a b#.pdf" give "u1/n1/<uuid>_a b_.pdf", because a
        // space is allowed and # becomes an underscore.
        val path = "$user/$noteId/${UUID.randomUUID()}_${sanitizeFileName(originalName)}"
        // With upsert false an existing object is not overwritten; the random UUID keeps each path
        // distinct.
        client.storage.from("norredex-files").upload(path, bytes) {
            contentType = ContentType.parse(mimeType); upsert = false
        }
        return try {
            client.from("attachments").insert(
                AttachmentInsert(
                    noteId,
                    user,
                    originalName.take(255),
                    mimeType,
                    bytes.size.toLong(),
                    path
                )
            ) { select() }.decodeList<AttachmentDto>().first()
        } catch (error: Throwable) {
            // 응답을 받지 못해도 insert가 이미 저장됐다면 저장된 행을 돌려준다.
            val saved = withContext(NonCancellable) {
                // Runs under NonCancellable with a 5-second timeout, so the lookup still completes
                // after a cancelled insert; any lookup failure becomes null.
                runCatching {
                    withTimeout(5_000) {
                        client.from("attachments").select {
                            filter {
                                eq("storage_path", path)
                                eq("note_id", noteId)
                                eq("user_id", user)
                            }
                        }.decodeSingleOrNull<AttachmentDto>()
                    }
                }.getOrNull()
            }
            // A cancellation is rethrown even when the row was found, so the caller's cancellation
            // still propagates.
            if (saved != null && error !is CancellationException) saved else throw error
        }
    }

    suspend fun downloadAttachment(attachment: AttachmentDto): ByteArray {
        if (localMode) return File(
            context.filesDir,
            attachment.storagePath
        ).readBytes()
        return client.storage.from("norredex-files")
            .downloadAuthenticated(attachment.storagePath)
    }

    /**
     * Replaces each character outside the allowed set with an underscore and keeps at most 160
     * characters. It falls back to "file" when the result is blank, for example for an empty name.
     */
    private fun sanitizeFileName(name: String): String =
        Regex("[^A-Za-z0-9_.',!&$@=;:+?() -]").replace(name, "_").take(160).ifBlank { "file" }

    companion object {
        private val USERNAME_RE: Regex
        val ALLOWED_MIME: Set<String>

        /**
         * Locale.ROOT keeps lowercasing independent of the device locale.
         */
        fun normalizeUsername(value: String): String = value.trim().lowercase(Locale.ROOT)

        fun validateUsername(username: String) {
            // matches requires the whole string to fit the pattern; a failure throws
            // IllegalArgumentException.
            require(USERNAME_RE.matches(username)) { "아이디는 영문 소문자/숫자로 시작하고 4~32자의 영문 소문자, 숫자, _, - 만 사용할 수 있습니다." }
        }
    }
}
