/*
 * Signs a user in through a login function and then decides whether the resulting session may be
 * used on this Android device. signIn imports the returned session and calls
 * validateCurrentAndroidSession. That method reads the user's profile, asks the device-auth
 * function for the device status, and then asks a database RPC for the final answer. Along the way
 * it stores email-verification state in mutable fields that sendDeviceEmail also updates.
 */
package com.norredex.app.data

import android.content.Context
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.chat.DeviceMessages
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class MemoRepository(private val context: Context) {
    private val client: SupabaseClient = SupabaseProvider.client
    /**
     * Unknown keys are ignored so that extra fields in server JSON, such as the session object, do
     * not break decoding.
     */
    private val codec = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private var restoredUserId: String? = null
    private var localMode = false
    private var requiresEmailVerification = false
    private var pendingEmail: String? = null
    private var canEditEmail = false
    private var emailResendAfterSeconds = 0L
    private var currentRole: String? = null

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

}
