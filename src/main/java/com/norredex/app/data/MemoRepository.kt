package com.norredex.app.data

import android.content.Context
import android.util.AtomicFile
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.chat.DeviceMessages
import com.norredex.app.widgets.NoteWidgetCache
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.selectAsFlow
import io.github.jan.supabase.storage.storage
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@OptIn(SupabaseExperimental::class)
class MemoRepository(internal val client: SupabaseClient, internal val context: Context) {
    companion object {
        const val BUCKET = "norredex-files"
        const val MAX_FILE_BYTES = 20971520L
        const val WIDGET_SKETCH_CONTENT = "손그림 메모"
        private val USERNAME_RE = Regex("^[a-z0-9][a-z0-9_-]{3,31}$")
        private val ALLOWED_MIME = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
        private const val T_NOTES = "notes"
        private const val T_PROGRESS = "work_progress"
        // Rows per page; paging steps by this many.
        private const val PAGE = 1000
        // Rows fetched per page when collecting attachment note ids.
        private const val UPLOAD_ROW_PAGE = 1_000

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

    private val localFile = File(context.filesDir, "local-notes.json")
    /**
     * Unknown JSON keys are skipped when decoding, and null fields are left out when encoding.
     */
    private val codec = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * Starts from the JSON saved in localFile; every local change passes a whole new list to
     * storeLocal.
     */
    private val localRows = MutableStateFlow(
        runCatching { codec.decodeFromString(ListSerializer(NoteDto.serializer()), localFile.readText()) }.getOrDefault(emptyList())
    )
    /**
     * When true, every method below reads and writes localRows and never calls client.
     */
    var localMode: Boolean = false
        private set

    var emailResendAfterSeconds: Long = 0
        private set
    var canEditEmail: Boolean = false
        private set
    var pendingEmail: String? = null
        private set
    var requiresEmailVerification: Boolean = false
        private set
    private var restoredUserId: String? = null
    var currentRole: String = "user"
        private set

    fun useLocal() {
        ChatNotifications.clearAccount(context)
        localMode = true
        currentRole = "user"
        requiresEmailVerification = false
    }

    private fun storeLocal(rows: List<NoteDto>) {
        val file = AtomicFile(localFile)
        val stream = file.startWrite()
        try {
            stream.write(codec.encodeToString(ListSerializer(NoteDto.serializer()), rows).toByteArray())
            file.finishWrite(stream)
            localRows.value = rows
        } catch (error: Throwable) { file.failWrite(stream); throw error }
    }

    val isConfigured: Boolean get() = SupabaseProvider.configuredUrl.isNotBlank() && SupabaseProvider.configuredKey.isNotBlank()

    fun currentUserId(): String? = if (localMode) "local" else client.auth.currentUserOrNull()?.id ?: restoredUserId

    private fun deviceKey(): String {
        val prefs = context.getSharedPreferences("norredex-device", Context.MODE_PRIVATE)
        val scope = "key:${SupabaseProvider.configuredUrl}"
        prefs.getString(scope, null)?.takeIf { Regex("^[a-f0-9]{64}$").matches(it) }?.let { return it }
        return ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) }
            .also { prefs.edit().putString(scope, it).apply() }
    }

    private suspend fun functionCall(name: String, body: JsonObject): JsonObject {
        val notice = if (name == "norredex-login") "로그인하지 못했습니다. 아이디와 비밀번호를 확인하거나 잠시 후 다시 시도해 주세요." else "요청을 처리하지 못했습니다. 잠시 후 다시 시도해 주세요."
        try {
        val response = client.functions.invoke(
            function = name,
            body = body,
            headers = Headers.build { append("Content-Type", "application/json") }
        )
        val raw = response.bodyAsText()
        val json = codec.parseToJsonElement(raw).jsonObject
        if (response.status.value >= 400) {
            throw UserNoticeException(responseNotice(json, response.status.value, response.headers["Retry-After"], notice))
        }
        return json
        } catch (e: RestException) { throw UserNoticeException(userNotice(e, notice)) }
    }

    // 서버 검증에 실패해도 이 기기에서 이미 검증된 사용자라면 복원된 세션을 유지합니다.
    suspend fun restoreAndroidSession(): Boolean {
        client.auth.awaitInitialization()
        SupabaseProvider.restorePersistedSession()
        val restoredSession = client.auth.currentSessionOrNull()
                ?: client.auth.sessionManager.loadSessionOrNull()
        restoredUserId = restoredSession?.user?.id
        if (restoredSession != null && client.auth.currentUserOrNull() == null) {
            SupabaseProvider.restorePersistedSession(restoredSession.user?.id)
        }
        val userId = currentUserId() ?: return false
        return try {
            validateCurrentAndroidSession()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val trustedUserId = context.getSharedPreferences("norredex-device", Context.MODE_PRIVATE)
                .getString("validated-user", null)
            if (trustedUserId != userId) throw error
            true
        }
    }

    /*
     * Signs a user in through a login function and then decides whether the resulting session may be
     * used on this Android device. signIn imports the returned session and calls
     * validateCurrentAndroidSession. That method reads the user's profile, asks the device-auth
     * function for the device status, and then asks a database RPC for the final answer. Along the way
     * it stores email-verification state in mutable fields that sendDeviceEmail also updates.
     */
    suspend fun validateCurrentAndroidSession(): Boolean {
        // Local mode returns true without any network checks.
        if (localMode) return true
        val userId = currentUserId() ?: return false
        val profile = client.from("user_profiles").select {
            filter { eq("id", userId) }
        }.decodeList<UserProfileDto>().first()
        if (!profile.isActive) return false
        currentRole = profile.role
        val device = functionCall("norredex-device-auth", buildJsonObject {
            put("action", "status")
            put("deviceKey", deviceKey())
        })
        // A missing or non-boolean "allowed" value throws rather than being read as an unverified
        // device.
        val verified = device["allowed"]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalStateException("단말기 인증 상태를 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.")
        // Only admins on unverified devices are flagged for email verification, but every
        // unverified device still ends with allowed false.
        requiresEmailVerification = profile.role == "admin" && !verified
        pendingEmail = device["email"]?.jsonPrimitive?.contentOrNull
        canEditEmail = device["canEditEmail"]?.jsonPrimitive?.booleanOrNull == true
        // The value is clamped to 0..86400 seconds, so 100000 becomes 86400, and an absent value
        // becomes 0.
        emailResendAfterSeconds = device["resendAfterSeconds"]?.jsonPrimitive?.longOrNull
            ?.coerceIn(0, 86_400) ?: 0
        // Because of short-circuiting, the RPC runs only when the device is verified.
        val allowed = verified && client.postgrest.rpc(
            "norredex_current_session_allowed",
            buildJsonObject { put("p_app", "norredex") },
        ).decodeAs<Boolean>()
        if (allowed) {
            restoredUserId = userId
            context.getSharedPreferences("norredex-device", Context.MODE_PRIVATE)
                .edit()
                .putString("validated-user", userId)
                .apply()
            val previousOwner = ChatNotifications.owner(context)
            // When the owner changes, any earlier non-blank owner's data is cleared. The new owner
            // is then saved with commit, which is synchronous, before messaging starts.
            if (previousOwner != userId) {
                if (previousOwner.isNotBlank()) {
                    ChatNotifications.clearAccount(context)
                }
                ChatNotifications.preferences(context)
                    .edit()
                    .putString("owner", userId)
                    .commit()
            }
            DeviceMessages.start(context)
            ChatNotifications.refreshRegistration(context)
        }
        return allowed
    }

    suspend fun signIn(identifierInput: String, password: String): Boolean {
        localMode = false
        client.auth.awaitInitialization()
        // An input of " User@X " becomes "user@x" before it is sent.
        val identifier = identifierInput.trim().lowercase()
        require(identifier.isNotBlank() && password.isNotBlank()) { "아이디 또는 이메일과 비밀번호를 입력해 주세요." }
        val response = functionCall("norredex-login", buildJsonObject {
            put("identifier", identifier)
            put("password", password)
        })
        val session = response["session"]
            ?: throw IllegalStateException("로그인 정보를 확인할 수 없습니다.")
        // The session must be imported first, because validation reads the current user id from
        // it.
        SupabaseProvider.importSession(codec.decodeFromJsonElement<UserSession>(session))
        return validateCurrentAndroidSession()
    }

    suspend fun sendDeviceEmail(email: String) {
        val response = functionCall("norredex-device-auth", buildJsonObject {
            put("action", "send_code")
            put("deviceKey", deviceKey())
            put("email", email.trim().lowercase())
        })
        pendingEmail = response["email"]?.jsonPrimitive?.contentOrNull
        // Here an absent resend delay defaults to 60 seconds, while the status check uses 0.
        emailResendAfterSeconds = response["resendAfterSeconds"]?.jsonPrimitive?.longOrNull
            ?.coerceIn(0, 86_400) ?: 60L
    }

    /*
     * Serves notes and profiles either from an in-memory list (local mode) or from Supabase tables and
     * edge functions, based on mutable session state held in this instance. The flags localMode and
     * currentRole gate admin calls and pick each flow's source when the flow is built. signOut resets
     * all of that state, so later calls behave as signed out. Note flows decrypt encrypted bodies and
     * always emit newest first.
     */
    suspend fun verifyDeviceEmail(code: String) {
        val response = functionCall("norredex-device-auth", buildJsonObject {
            put("action", "verify_code")
            put("deviceKey", deviceKey())
            put("code", code.trim())
        })
        val session = response["session"] ?: error("인증 결과를 확인할 수 없습니다.")
        val userSession = codec.decodeFromJsonElement(UserSession.serializer(), session)
        SupabaseProvider.importSession(userSession)
        // The session is imported before this check, so a failed validation throws only after the
        // new session is already in place.
        check(validateCurrentAndroidSession()) { "단말기 인증을 확인할 수 없습니다." }
    }

    suspend fun adminAction(body: JsonObject): JsonObject {
        // Throws IllegalStateException before any network call unless the mode is remote and the
        // role is exactly "admin".
        check(!localMode && currentRole == "admin") { "관리자 로그인이 필요합니다." }
        return functionCall("norredex-admin-users", body)
    }

    suspend fun submitAccountRequest(
        requestType: String,
        usernameInput: String,
        requesterName: String,
        contact: String,
        message: String
    ) {
        val username = normalizeUsername(usernameInput).also { validateUsername(it) }
        // Only these two request types are accepted; anything else throws IllegalArgumentException
        // before any request is sent.
        require(requestType == "account" || requestType == "password_reset") { "요청 유형이 올바르지 않습니다." }
        require(contact.trim().length >= 2) { "관리자가 답변할 연락 방법을 입력해 주세요." }
        functionCall("norredex-account-request", buildJsonObject {
            put("requestType", requestType)
            put("username", username)
            // Free-text fields are trimmed and then cut to 80, 160 and 500 characters, so overlong
            // input is shortened rather than rejected.
            put("requesterName", requesterName.trim().take(80))
            put("contact", contact.trim().take(160))
            put("message", message.trim().take(500))
            put("website", "")
        })
    }

    suspend fun signOut() {
        ChatNotifications.unbind(context)
        if (!localMode) {
            // A failed server sign-out is ignored; local state is cleared regardless.
            try {
                SupabaseProvider.signOut()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        localMode = false
        restoredUserId = null
        context.getSharedPreferences("norredex-device", Context.MODE_PRIVATE)
            .edit().remove("validated-user").apply()
        currentRole = "user"
        requiresEmailVerification = false
        pendingEmail = null
        NoteWidgetCache.clear(context)
    }

    /**
     * localMode is read once, when the flow is built, so an existing flow keeps its source if the
     * mode changes later.
     */
    fun profileFlow(): Flow<List<UserProfileDto>> = if (localMode) {
        MutableStateFlow(listOf(UserProfileDto("local", "로컬 노트")))
    } else {
        client.from("user_profiles").selectAsFlow(UserProfileDto::id)
    }

    fun notesFlow(): Flow<List<NoteDto>> {
        val source: Flow<List<NoteDto>> = if (localMode) {
            localRows
        } else {
            // Outside local mode, reload from the repository and fall back to the incoming list on failure.
            client.from("notes").selectAsFlow(NoteDto::id).map { list -> runCatching { loadNotes() }.getOrDefault(list) }.map { rows ->
                // A row flagged encrypted whose body fails isEncrypted is dropped rather than shown,
                // and unencrypted rows pass through unchanged.
                rows.filter { !it.encrypted || CryptoManager.isEncrypted(it.body) }
                    .map { row ->
                        if (!row.encrypted) row
                        else row.copy(body = CryptoManager.decrypt(CryptoManager.assertEncrypted(row.body)))
                    }
            }
        }
        return source.map { rows -> rows.sortedByDescending { it.updatedAt } }.map { notes ->
            // Failures while writing the cache are ignored.
            try {
                // The cache write runs on the IO dispatcher, and emit resumes on the caller's context
                // afterwards.
                withContext(Dispatchers.IO) {
                    saveNoteWidgetCache(notes)
                }
            } catch (e: Throwable) {
            }
            // Downstream gets the list even when the cache write failed.
            notes
        }
    }

    suspend fun loadNotes(): List<NoteDto> {
        if (localMode) return localRows.value
        // Remote loading requires a signed-in user and throws IllegalArgumentException otherwise.
        val userId = currentUserId() ?: throw IllegalArgumentException("로그인해 주세요.")
        val rows = mutableListOf<NoteDto>()
        var offset = 0L
        // Fetch in pages of 1000 until a short page arrives.
        do {
            val page = client.from("notes").select {
                filter { eq("user_id", userId) }
                // The range is inclusive, so offset 0 gives rows 0..999, exactly 1000. If the
                // total is exactly 2000, a third request returns an empty page and the loop ends.
                range(offset..offset + PAGE - 1)
            }.decodeList<NoteDto>()
            rows += page
            offset += PAGE
        } while (page.size >= PAGE)

        return rows.sortedByDescending { it.updatedAt }
    }

    /*
     * Reads notes and their work-progress rows from Supabase, or from an in-memory list when localMode
     * is set. workProgress fetches every progress row of a note page by page and returns one row per
     * item.
     */
    suspend fun getNote(id: String): NoteDto {
        // If no row has this id, first throws NoSuchElementException; the remote path's first does
        // the same on an empty result.
        if (localMode) return localRows.value.first { it.id == id }
        return client.from(T_NOTES).select { filter { eq("id", id) } }.decodeList<NoteDto>().first()
    }

    suspend fun workProgress(id: String): List<WorkProgressDto> {
        if (localMode) return emptyList()
        // Fetches every progress row page by page; a page that is not full is the last one.
        // Sorted by updatedAt, newest first, then de-duplicated by itemId, keeping the newest row
        // of each.
        val all = mutableListOf<WorkProgressDto>()
        var from = 0L
        while (true) {
            val page = client.from(T_PROGRESS)
                .select { filter { eq("note_id", id) }; range(from..(from + PAGE - 1)) }
                .decodeList<WorkProgressDto>()
            all += page
            // With exactly 1000 rows, a second request returns an empty page and ends the loop.
            if (page.size < PAGE) break
            from += PAGE
        }
        return all.sortedByDescending { it.updatedAt }.distinctBy { it.itemId }
    }

    /*
     * Saves a work-list note either to an in-memory list or to the Supabase "notes" table. Checks run
     * in a fixed order: folder, shape and per-value limits, encoded byte size, then a signed-in user
     * id. Only after all of these pass does localMode pick the branch. The local branch raises the
     * version itself, while the remote update depends on the version filter to reject stale edits.
     */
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

    private fun folderPreferenceKey(): String {
        val backendNamespace = SupabaseProvider.configuredUrl
        val userNamespace = currentUserId() ?: "local"
        return "folders:$backendNamespace:$userNamespace"
    }

    /** Returns the folder paths saved by this user, sorted. */
    fun savedFolders(): List<String> = context.getSharedPreferences("norredex-folders", Context.MODE_PRIVATE)
        .getStringSet(folderPreferenceKey(), emptySet())
        .orEmpty()
        .toList()
        .sorted()

    /** Stores a folder even while it is still empty. */
    fun rememberFolder(name: String) {
        val trimmed = name.trim().take(80)
        require(trimmed.isNotBlank()) { "폴더 이름을 입력해 주세요." }
        context.getSharedPreferences("norredex-folders", Context.MODE_PRIVATE)
            .edit()
            .putStringSet(folderPreferenceKey(), savedFolders().toSet() + trimmed)
            .apply()
    }

    /** Reads the local colour assigned to a folder path, defaulting to one derived from the path. */
    fun folderColor(path: String): Int = context.getSharedPreferences("norredex-folders", Context.MODE_PRIVATE)
        .getInt(
            "${folderPreferenceKey()}:color:$path",
            Math.floorMod(path.hashCode(), 6)
        )
        .coerceIn(0, 5)

    /** Persists a user-selected colour for a folder path. */
    fun setFolderColor(path: String, color: Int) {
        require(color in 0..5)
        context.getSharedPreferences("norredex-folders", Context.MODE_PRIVATE)
            .edit()
            .putInt("${folderPreferenceKey()}:color:$path", color)
            .apply()
    }

    /**
     * Moves a folder and all its descendants, with their notes and colours, to a new path.
     * Each note keeps its id.
     */
    suspend fun relocateFolder(oldPath: String, newPath: String): List<NoteDto> {
        if (oldPath == newPath) return loadNotes()
        require(newPath.isNotBlank() && newPath.split("/").none { it.isBlank() }) { "폴더 이름을 확인해 주세요." }
        require(!newPath.startsWith("$oldPath/")) { "자신의 하위 폴더로 이동할 수 없습니다." }
        val notes = loadNotes()
        val actualPaths = notes.map(NoteDto::folder).filter(String::isNotBlank)
        // Every saved or used folder path together with all of its parent paths
        val knownFolders = (savedFolders() + actualPaths).flatMap { path ->
            val segments = path.split("/")
            segments.indices.map { index -> segments.take(index + 1).joinToString("/") }
        }.distinct()
        val affectedFolders = knownFolders.filter { it == oldPath || it.startsWith("$oldPath/") }
        fun convert(path: String) = "$newPath${path.removePrefix(oldPath)}"
        require((affectedFolders + oldPath).all { convert(it).length <= 80 }) { "전체 폴더 경로는 80자 이내로 지정해 주세요." }
        require(affectedFolders.none { source ->
            val destination = convert(source)
            knownFolders.any { !(it == oldPath || it.startsWith("$oldPath/")) && it == destination }
        }) { "대상에 같은 이름의 폴더가 있습니다." }
        val affectedColors = (affectedFolders + oldPath).associateWith(::folderColor)
        if (localMode) {
            storeLocal(notes.map { note ->
                if (note.folder == oldPath || note.folder.startsWith("$oldPath/")) {
                    note.copy(folder = convert(note.folder), version = note.version + 1, updatedAt = Instant.now().toString())
                } else note
            })
        } else {
            notes.filter { it.folder == oldPath || it.folder.startsWith("$oldPath/") }.forEach { note ->
                moveToFolder(note.id, convert(note.folder), note.version)
            }
        }
        context.getSharedPreferences("norredex-folders", Context.MODE_PRIVATE).edit()
            .putStringSet(folderPreferenceKey(), (knownFolders.map { if (it == oldPath || it.startsWith("$oldPath/")) convert(it) else it } + newPath.split("/").indices.map { newPath.split("/").take(it + 1).joinToString("/") }).toSet())
            .also { edit -> affectedColors.forEach { (old, color) -> edit.remove("${folderPreferenceKey()}:color:$old").putInt("${folderPreferenceKey()}:color:${convert(old)}", color) } }
            .apply()
        return loadNotes()
    }

    /**
     * Moves every active note in a folder, including nested child folders, to the trash, then removes
     * the folder and its descendants from the saved folders.
     */
    suspend fun trashFolder(path: String): List<NoteDto> {
        loadNotes().filter { it.deletedAt == null && (it.folder == path || it.folder.startsWith("$path/")) }
            .forEach { moveToTrash(it.id) }
        context.getSharedPreferences("norredex-folders", Context.MODE_PRIVATE)
            .edit()
            .putStringSet(folderPreferenceKey(), savedFolders().filterNot { it == path || it.startsWith("$path/") }.toSet())
            .apply()
        return loadNotes()
    }

    /*
     * Renames notes under an optimistic version check and reports which notes have attachments, using
     * either the in-memory localRows list or the remote notes and attachments tables. Each call
     * checks localMode to pick a path. A remote rename filters on version, so a concurrent edit
     * matches no row.
     */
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

    /*
     * Creates notes and moves them between folders, either in a local list kept in localRows or in the
     * remote "notes" table through the Supabase client, depending on localMode. Both paths apply the
     * same limits: title 200 characters, content 200,000, and folder 80 after trimming.
     */
    suspend fun createNote(
        title: String,
        content: String,
        folder: String = "",
        color: String = "default",
        pinned: Boolean = false,
        paperStyle: String = "plain",
        noteId: String = UUID.randomUUID().toString(),
    ): NoteDto {
        // Checked before either branch, so an unknown style is rejected in both modes.
        require(paperStyle in setOf("plain", "ruled")) { "노트 형식을 확인해 주세요." }
        if (localMode) {
            val note = NoteDto(
                id = noteId,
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
                noteId,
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

    /*
     * Applies edits and soft deletes to notes, either in an in-memory list when localMode is set or in
     * the remote "notes" table through Postgrest. Both paths check paperStyle and cut text to the same
     * lengths. An optional expectedVersion works as an optimistic lock: a mismatch fails require
     * locally, and remotely the filtered update matches no row, so error is thrown.
     */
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

    /*
     * Stores memo rows either in a local JSON file or in a Supabase "notes" table, depending on
     * localMode. findWidgetSketchNote loads one note owned by the signed-in user and, in local
     * mode, also refreshes the localRows cache from disk.
     * discardEmptyWidgetSketch relies on that cache: it calls findWidgetSketchNote first and then
     * soft-deletes the note by setting deletedAt. restoreNote clears deletedAt again.
     */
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
            candidate.content != WIDGET_SKETCH_CONTENT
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

    /*
     * Reads and syncs notes and attachment indexes from either in-memory rows and app-private files or
     * the Supabase "notes" and "attachments" tables, chosen by localMode. importLocalNotes copies the
     * in-memory rows to the server, and listAttachments reads from whichever store the mode selects.
     */
    // Uploads local notes and worklists that the server doesn't have yet; returns how many were inserted.
    suspend fun importLocalNotes():Int{
        // Fails with IllegalArgumentException before any network call if in local mode or signed
        // out.
        require(!localMode&&currentUserId()!=null){"동기화 계정으로 로그인해 주세요."}
        val userId=currentUserId()!!
        var imported=0
        // Only undeleted rows of kind note or worklist are sent, with one lookup per row. Because
        // inserts keep the local id, a repeat run skips notes already uploaded.
        for(note in localRows.value.filter{it.deletedAt==null&&it.kind in setOf("note","worklist")}){
            val existing=client.from("notes").select{filter{eq("id",note.id)}}.decodeList<NoteDto>()
            if(existing.isEmpty()){
                client.from("notes").insert(NoteInsert(userId,note.title,note.content,note.id,note.folder,note.color,note.pinned,note.paperStyle,note.kind,note.workData))
                imported++
            }
        }
        return imported
    }
    private fun localAttachmentIndex(noteId:String)=AtomicFile(File(context.filesDir,"local-attachments-$noteId.json"))
    /**
     * A missing index file is treated as an empty list, but if the base file exists the exception
     * is rethrown.
     */
    private fun readLocalAttachments(noteId:String):List<AttachmentDto> = try{localAttachmentIndex(noteId).openRead().bufferedReader(Charsets.UTF_8).use{codec.decodeFromString<List<AttachmentDto>>(it.readText())}}catch(exception:FileNotFoundException){
        if(localAttachmentIndex(noteId).baseFile.exists()){throw exception};emptyList()
    }
    /** In local mode, a failed index read yields an empty list. */
    suspend fun listAttachments(noteId:String):List<AttachmentDto> = if(localMode) runCatching{readLocalAttachments(noteId)}.getOrElse{emptyList()} else client.from("attachments").select{filter{eq("note_id",noteId)}}.decodeList<AttachmentDto>()

    /*
     * Stores and fetches note attachments, either on the device or in Supabase storage plus an
     * attachments table, depending on the localMode flag. In local mode the bytes go to a file under
     * filesDir, and a per-note JSON index of AttachmentDto is rewritten through a start/finish/fail
     * write sequence. Remotely the bytes are uploaded to the norredex-files bucket before a row is
     * inserted. Downloads read from whichever store the flag currently selects.
     */
    suspend fun uploadAttachment(
        noteId: String,
        originalName: String,
        mimeType: String,
        bytes: ByteArray
    ): AttachmentDto {
        require(bytes.isNotEmpty()) { "빈 파일은 첨부할 수 없습니다." }
        // The limit is 20,971,520 bytes, so a file of exactly that size is accepted.
        require(bytes.size <= MAX_FILE_BYTES) { "파일은 20MB 이하만 첨부할 수 있습니다." }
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
        client.storage.from(BUCKET).upload(path, bytes) {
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
                    // Without a row the uploaded file is deleted again.
                    withTimeout(5_000) { uploadAttachmentSaved(path, noteId, user) }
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
        return client.storage.from(BUCKET)
            .downloadAuthenticated(attachment.storagePath)
    }

    /**
     * Replaces each character outside the allowed set with an underscore and keeps at most 160
     * characters. It falls back to "file" when the result is blank, for example for an empty name.
     */
    private fun sanitizeFileName(name: String): String =
        Regex("[^A-Za-z0-9_.',!&$@=;:+?() -]").replace(name, "_").take(160).ifBlank { "file" }
}
