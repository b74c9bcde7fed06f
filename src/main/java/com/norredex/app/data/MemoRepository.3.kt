/*
 * Serves notes and profiles either from an in-memory list (local mode) or from Supabase tables and
 * edge functions, based on mutable session state held in this instance. The flags localMode and
 * currentRole gate admin calls and pick each flow's source when the flow is built. signOut resets
 * all of that state, so later calls behave as signed out. Note flows decrypt encrypted bodies and
 * always emit newest first.
 */
package com.norredex.app.data

import android.content.Context
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.widgets.NoteWidgetCache
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.selectAsFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MemoRepository(private val context: Context) {
    private val client = SupabaseProvider.client
    private val codec = Json { ignoreUnknownKeys = true }

    private var localMode = false
    private var restoredUserId: String? = null
    private var currentRole: String = "user"
    private var requiresEmailVerification = false
    private var pendingEmail: String? = null

    private val localRows = MutableStateFlow<List<NoteDto>>(emptyList())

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
        client.from("user_profiles").selectAsFlow(UserProfileDto::userId)
    }

    fun notesFlow(): Flow<List<NoteDto>> {
        val source: Flow<List<NoteDto>> = if (localMode) {
            localRows
        } else {
            // A row flagged encrypted whose body fails isEncrypted is dropped rather than shown,
            // and unencrypted rows pass through unchanged.
            client.from("notes").selectAsFlow(NoteDto::id).map { rows ->
                rows.filter { !it.encrypted || CryptoManager.isEncrypted(it.body) }
                    .map { row ->
                        if (!row.encrypted) row
                        else row.copy(body = CryptoManager.decrypt(CryptoManager.assertEncrypted(row.body)))
                    }
            }
        }
        return source.map { rows -> rows.sortedByDescending { it.updatedAt } }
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
                range(offset..offset + 999L)
            }.decodeList<NoteDto>()
            rows += page
            offset += 1000L
        } while (page.size >= 1000)

        return rows.sortedByDescending { it.updatedAt }
    }
}
