package com.norredex.app.data

import android.content.Context
import android.util.AtomicFile
import com.norredex.app.chat.ChatNotifications
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class MemoRepository(private val client: SupabaseClient, private val context: Context) {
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
    }

    private val localFile = File(context.filesDir, "local-notes.json")
    private val codec = Json { ignoreUnknownKeys = true }
    private val localRows = MutableStateFlow(
        runCatching { codec.decodeFromString(ListSerializer(NoteDto.serializer()), localFile.readText()) }.getOrDefault(emptyList())
    )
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

    fun isConfigured(): Boolean = SupabaseProvider.configuredUrl.isNotBlank() && SupabaseProvider.configuredKey.isNotBlank()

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
                ?: client.auth.sessionManager.loadSession()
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

}
