/*
 * Sends chat operations to Supabase, mostly as Postgrest RPC calls with "p_"-prefixed JSON
 * parameters, and keeps photo bytes in an owner-specific cache folder. send is retry-tolerant for
 * a given id: it first returns any existing row with that id and sender, then uploads the photo
 * while ignoring duplicate-object errors, and then calls chat_send. photo serves the cache or
 * downloads and stores the file atomically, and trim prunes every "chat-" cache folder by age and
 * total size around each call. compress turns a picked image into an oriented, downscaled JPEG
 * within ChatPolicy.MAX_PHOTO, which is the same limit send and photo enforce.
 */
package com.norredex.app.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.AtomicFile
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Ignoring unknown keys lets the chat_send result decode into ChatMessage even when it carries
 * extra fields.
 */
private val chatRepositoryJson = Json { ignoreUnknownKeys = true }

/**
 * Expects an ISO-8601 timestamp with an offset; other formats throw DateTimeParseException.
 */
fun chatInstant(value: String): Instant = OffsetDateTime.parse(value).toInstant()

class ChatRepository(
    private val context: Context,
    val owner: String,
) {
    // A getter, so SupabaseProvider.client is read again on every call.
    private val client get() = SupabaseProvider.client
    // The folder is per owner, but trim prunes files across all "chat-" folders in the cache.
    private val folder = File(context.cacheDir, "chat-$owner")

    suspend fun users(): List<ChatUser> = client.postgrest.rpc("chat_users").decodeList()

    suspend fun rooms(): List<ChatRoom> = client.postgrest.rpc("chat_inbox").decodeList()

    suspend fun details(
        room: String,
    ): ChatRoomDetails = client.postgrest.rpc("chat_room_details", buildJsonObject { put("p_room", room) }).decodeAs()

    suspend fun rename(
        room: String,
        title: String?,
    ) {
        client.postgrest.rpc(
            "chat_room_edit",
            parameters = buildJsonObject {
                put("p_room", room)
                // A null title is sent as JSON null.
                put("p_title", title)
            },
        )
    }

    suspend fun delete(room: String) {
        client.postgrest.rpc("chat_room_edit", buildJsonObject {
            put("p_room", room)
            put("p_delete", true)
        })
    }

    suspend fun deleteMessages(
        room: String,
        messages: Set<String>,
    ) {
        // Between 1 and 500 ids are accepted; anything else throws IllegalArgumentException before
        // any request is made.
        require(messages.isNotEmpty() && messages.size <= 500)
        client.postgrest.rpc(
            "chat_messages_delete",
            parameters = buildJsonObject {
                put("p_room", room)
                put("p_messages", JsonArray(messages.map { JsonPrimitive(it) }))
            },
        )
    }

    suspend fun retractMessages(
        room: String,
        messages: Set<String>,
    ) {
        require(messages.isNotEmpty() && messages.size <= 500)
        client.postgrest.rpc(
            "chat_messages_retract",
            parameters = buildJsonObject {
                put("p_room", room)
                put("p_messages", JsonArray(messages.map { JsonPrimitive(it) }))
            },
        )
    }

    suspend fun notice(
        room: String,
        message: String?,
    ) {
        client.postgrest.rpc(
            "chat_notice_set",
            parameters =
                buildJsonObject {
                    put("p_room", room)
                    put("p_message", message)
                },
        )
    }

    suspend fun page(
        room: String,
        before: ChatMessage? = null,
    ): List<ChatMessage> =
        client.postgrest
            .rpc("chat_page", buildJsonObject {
                put("p_room", room)
                if (before != null) {
                    // Without before no cursor is sent; with it, both its createdAt and its id are
                    // passed.
                    put("p_before", before.createdAt)
                    put("p_before_id", before.id)
                }
            })
            .decodeList()

    suspend fun contacts(): List<ChatContact> = client.postgrest.rpc("chat_contact_list").decodeList()

    suspend fun addContact(username: String) {
        client.postgrest.rpc("chat_contact_request", buildJsonObject { put("p_username", username) })
    }

    suspend fun respondContact(
        user: String,
        accept: Boolean,
    ) {
        client.postgrest.rpc("chat_contact_respond", buildJsonObject {
            put("p_user", user)
            put("p_accept", accept)
        })
    }

    suspend fun removeContact(user: String) {
        client.postgrest.rpc("chat_contact_remove", buildJsonObject { put("p_user", user) })
    }

    suspend fun create(
        users: List<String>,
        title: String?,
    ): String =
        client.postgrest
            .rpc("chat_create", buildJsonObject {
                put("p_users", JsonArray(users.map(::JsonPrimitive)))
                put("p_title", title)
            })
            .decodeAs()

    fun forgetCachedMessages(messages: Set<String>) {
        // Only ids that UUID.fromString accepts become file names; others throw inside runCatching
        // and are skipped without notice.
        messages.forEach { id -> runCatching { UUID.fromString(id); File(folder, "$id.jpg").delete() } }
    }

    suspend fun selfRoom(): String = client.postgrest.rpc("chat_self_room").decodeAs()

    suspend fun read(
        room: String,
        message: String,
    ) {
        client.postgrest.rpc("chat_read", buildJsonObject {
            put("p_room", room)
            put("p_message", message)
        })
    }

    suspend fun readRoom(room: ChatRoom) {
        // A room with no latest message sends nothing.
        val latest = room.latest ?: return
        client.postgrest.rpc("chat_room_read", buildJsonObject {
            put("p_room", room.id)
            put("p_device", DeviceMessages.id(context, owner))
            put("p_message", latest.id)
        })
    }

    suspend fun register(
        token: String,
        enabled: Boolean,
    ) {
        client.postgrest.rpc(
            "chat_register_device",
            parameters = buildJsonObject {
                put("p_token", token)
                put("p_device", DeviceMessages.id(context, owner))
                put("p_enabled", enabled)
            },
        )
    }

    suspend fun send(
        room: String,
        text: String,
        jpeg: ByteArray?,
        id: String = UUID.randomUUID().toString(),
    ): ChatMessage {
        // Text may have up to MAX_TEXT UTF-16 units and must be non-blank unless a photo is
        // attached.
        require(
            text.length <= ChatPolicy.MAX_TEXT &&
                (text.isNotBlank() || jpeg != null),
        ) { "메시지 또는 사진을 입력해 주세요." }
        // A row already stored with this id and sender is returned as is, so retrying with the
        // same id neither re-uploads nor sends twice.
        client
            .from("chat_messages")
            .select {
                filter {
                    eq("id", id)
                    eq("sender_id", owner)
                }
            }.decodeList<ChatMessage>()
            .firstOrNull()
            ?.let { return it }

        DeviceMessages.register(context, owner)
        val photo = jpeg?.let {
            // The storage path is built from room, owner and message id, so a retry targets the
            // same object.
            val path = "$room/$owner/$id.jpg"
            require(it.size <= ChatPolicy.MAX_PHOTO)
            try {
                client.storage.from("norredex-chat").upload(path, it) { contentType = ContentType.Image.JPEG; upsert = false }
            } catch (error: Exception) {
                // With upsert off, uploading to an existing path fails; errors whose message
                // mentions an existing or duplicate object are treated as an earlier upload of
                // this photo, and all others propagate.
                if (error.message.orEmpty().contains("already exists", ignoreCase = true) ||
                    error.message.orEmpty().contains("Duplicate", ignoreCase = true)
                ) {
                    Unit
                } else {
                    throw error
                }
            }
            path
        }

        return client.postgrest
            .rpc(
                "chat_send",
                parameters = buildJsonObject {
                    put("p_id", id)
                    put("p_room", room)
                    put("p_source", DeviceMessages.id(context, owner))
                    put("p_body", text)
                    put("p_photo", photo)
                },
            ).decodeAs<JsonElement>()
            .let { chatRepositoryJson.decodeFromJsonElement(ChatMessage.serializer(), if (it is JsonArray) it.first() else it) }
    }

    suspend fun photo(message: ChatMessage): ByteArray = withContext(Dispatchers.IO) {
        // Expired messages are rejected before the cache is consulted.
        check(!message.expired()) { "보관기간이 지난 사진입니다." }
        folder.mkdirs()
        trim()
        val cached = File(folder, "${message.id}.jpg")
        if (cached.isFile) {
            // Refreshing the timestamp moves a viewed photo to the back of trim's oldest-first
            // order.
            cached.setLastModified(System.currentTimeMillis()); return@withContext cached.readBytes()
        }
        val data = client.storage.from("norredex-chat").downloadAuthenticated(requireNotNull(message.photoPath))
        // An oversized download is rejected before anything is written to the cache.
        check(data.size <= ChatPolicy.MAX_PHOTO) { "사진 크기를 확인해 주세요." }
        // AtomicFile writes the whole file before it replaces the old one, and failWrite discards
        // a partial write, so a failure leaves no truncated jpg.
        val file = AtomicFile(cached)
        val stream = file.startWrite()
        try {
            stream.write(data)
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
        trim(); data
    }

    private fun trim() {
        // Collects files from every "chat-" folder, oldest first.
        val files =
            context.cacheDir
                .listFiles()
                ?.filter { it.isDirectory && it.name.startsWith("chat-") }
                ?.flatMap { it.listFiles()?.filter(File::isFile) ?: emptyList() }
                ?.sortedBy(File::lastModified)
                .orEmpty()
        var total = files.sumOf(File::length)
        for (file in files) {
            // A file is kept only while it is under 24 hours old and the running total is within
            // 50 MiB; at 60 MiB, old files are deleted in order until the total drops to 50 MiB,
            // even if some of them are recent.
            if (file.lastModified() >= System.currentTimeMillis() - 24L * 60 * 60 * 1000 &&
                total <= 50L * 1024 * 1024
            ) {
                continue
            }
            val size = file.length()
            // The total shrinks only when deletion succeeds.
            if (file.delete()) total -= size
        }
    }

    /** Downsamples and strips metadata off the main thread. */
    suspend fun compress(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        val input =
            context.contentResolver.openInputStream(uri)
                ?: error("사진을 열 수 없습니다.")
        val source =
            input.use { stream ->
                val data = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // At most MAX_UNCOMPRESSED + 1 bytes are read; that one extra byte lets the check
                // below reject an oversized source without reading the rest of the stream.
                while (data.size() <= ChatPolicy.MAX_UNCOMPRESSED) {
                    val read =
                        stream.read(
                            buffer,
                            0,
                            minOf(buffer.size, ChatPolicy.MAX_UNCOMPRESSED + 1 - data.size()),
                        )
                    if (read < 0) break
                    data.write(buffer, 0, read)
                }
                data.toByteArray()
            }
        require(source.size <= ChatPolicy.MAX_UNCOMPRESSED) {
            "사진 원본은 20MB 이하로 선택해 주세요."
        }
        // A bounds-only decode gives the dimensions without allocating pixels; undecodable data
        // leaves them non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("지원되는 사진을 선택해 주세요.")
        }
        var sample = 1
        // Doubles the sample until the longest edge fits MAX_SOURCE_EDGE; a 6000-pixel edge gives
        // 6000, 3000, then 1500, so sample ends at 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > ChatPolicy.MAX_SOURCE_EDGE) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap =
            BitmapFactory.decodeByteArray(source, 0, source.size, options)
                ?: error("사진을 열 수 없습니다.")
        // Whichever bitmap is current is recycled on every exit.
        var current = bitmap
        try {
            // Orientation is read from the original bytes, and any failure counts as normal.
            val orientation = runCatching {
                ExifInterface(ByteArrayInputStream(source)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            // Normal or unknown orientations leave the matrix as identity, so no new bitmap is
            // made.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f); matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270f); matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            }
            val oriented =
                if (matrix.isIdentity) {
                    bitmap
                } else {
                    // createBitmap may return the same instance, so the source is recycled only
                    // when a new bitmap came back.
                    Bitmap
                        .createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true,
                        ).also { if (it != bitmap) bitmap.recycle() }
                }
            // current always points at the one live bitmap, so the finally block frees it and not
            // one already recycled.
            current = oriented
            // The longest edge is capped at MAX_EDGE; 1500x1000 gives scale 0.853 and 1280x853.
            val scale =
                minOf(
                    1f,
                    ChatPolicy.MAX_EDGE.toFloat() / maxOf(oriented.width, oriented.height),
                )
            val scaled =
                if (scale < 1f) {
                    Bitmap
                        .createScaledBitmap(
                            oriented,
                            (oriented.width * scale).toInt().coerceAtLeast(1),
                            (oriented.height * scale).toInt().coerceAtLeast(1),
                            true,
                        ).also { if (it != oriented) oriented.recycle() }
                } else {
                    oriented
                }
            current = scaled
            // Qualities are tried from highest to lowest and the first result within MAX_PHOTO is
            // returned; if none fits, an error is thrown.
            for (quality in listOf(80, 65, 45, 30)) {
                val output = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                if (output.size() <= ChatPolicy.MAX_PHOTO) return@withContext output.toByteArray()
            }
            error("사진을 512KB 이하로 줄이지 못했습니다. 다른 사진을 선택해 주세요.")
        } finally {
            // Runs after the returned bytes were copied out, so recycling cannot affect them.
            current.recycle()
        }
    }
}

/**
 * Limits shared by sending, caching and compressing photos and text.
 */
object ChatPolicy {
    /**
     * Counted in String.length units.
     */
    const val MAX_TEXT = 4_000

    // Largest JPEG that is uploaded or cached.
    const val MAX_PHOTO = 512 * 1024
    /**
     * Cap on bytes read from a picked image before decoding.
     */
    const val MAX_UNCOMPRESSED = 20 * 1024 * 1024

    /**
     * Longest edge, in pixels, of the compressed JPEG.
     */
    const val MAX_EDGE = 1_280

    // Longest edge, in pixels, before the source is decoded with a larger sample size.
    const val MAX_SOURCE_EDGE = 2_560
}
