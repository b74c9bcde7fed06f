// Stand-in (test double) for the NorreDex Supabase edge functions (/functions/v1/<name>): norredex-login,
// norredex-device-auth (the e-mailed code is printed to stdout as `device-code <email> <code>`),
// norredex-account-request and norredex-admin-users, with the error JSON {code, message, retryAfterSeconds}
// and Retry-After that the app reads. Not part of the app.
package standin

import io.ktor.server.application.ApplicationCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Functions {
    private const val LOGIN_WINDOW_MS = 5 * 60_000L
    private const val LOGIN_MAX_FAILURES = 5
    private const val RESEND_SECONDS = 60L
    private const val DAILY_SENDS = 10
    private const val CODE_MS = 10 * 60_000L
    private const val CODE_ATTEMPTS = 5
    private val usernamePattern = Regex("^[a-z0-9][a-z0-9_-]{3,31}$")
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    private val loginFailures = HashMap<String, ArrayDeque<Long>>()

    private class Device(var verified: Boolean = false, var email: String? = null, var code: String? = null, var codeAt: Long = 0,
                         var attempts: Int = 0, var sentAt: Long = 0)
    private val devices = HashMap<Pair<String, String>, Device>()
    private val sends = HashMap<String, ArrayDeque<Long>>()
    private val requests = mutableListOf<JsonObject>()

    private fun fail(status: Int, code: String, message: String, retryAfterSeconds: Long? = null) = ApiError(
        status,
        buildJsonObject { put("code", code); put("message", message); retryAfterSeconds?.let { put("retryAfterSeconds", it) } },
        retryAfterSeconds?.let { mapOf("Retry-After" to it.toString()) } ?: emptyMap(),
    )

    private fun JsonObject.text(key: String) = s(key) ?: throw fail(400, "invalid_request", "요청 형식이 올바르지 않습니다.")

    suspend fun invoke(call: ApplicationCall, name: String) {
        val caller = Auth.caller(call)
        val body = Rest.body(call) as? JsonObject ?: throw fail(400, "invalid_request", "요청 형식이 올바르지 않습니다.")
        val result = when (name) {
            "norredex-login" -> Db.tx { login(body) }
            "norredex-device-auth" -> Db.tx { deviceAuth(caller ?: throw fail(401, "unauthorized", "로그인이 필요합니다."), body) }
            "norredex-account-request" -> Db.tx { accountRequest(body) }
            "norredex-admin-users" -> Db.tx { admin(caller ?: throw fail(401, "unauthorized", "로그인이 필요합니다."), body) }
            else -> throw ApiError(404, buildJsonObject { put("code", "NOT_FOUND"); put("message", "Requested function was not found") })
        }
        Http.json(call, 200, result)
    }

    private fun login(body: JsonObject): JsonObject {
        val identifier = body.text("identifier").trim().lowercase()
        val password = body.text("password")
        val now = System.currentTimeMillis()
        val failures = loginFailures.getOrPut(identifier) { ArrayDeque() }
        while (failures.isNotEmpty() && failures.first() <= now - LOGIN_WINDOW_MS) failures.removeFirst()
        if (failures.size >= LOGIN_MAX_FAILURES) {
            throw fail(429, "login_rate_limit", "로그인 요청이 많아 잠시 제한되었습니다.", (failures.first() + LOGIN_WINDOW_MS - now + 999) / 1000)
        }
        val profile = Db.rows("user_profiles").firstOrNull { it.s("username") == identifier || it.s("email")?.lowercase() == identifier }
        if (profile == null || Auth.passwords[profile.s("id")] != password) {
            failures.addLast(now)
            throw fail(400, "invalid_credentials", "아이디 또는 이메일과 비밀번호를 확인해 주세요.")
        }
        if (!profile.b("is_active")) throw fail(403, "account_disabled", "사용이 중지된 계정입니다. 관리자에게 문의해 주세요.")
        failures.clear()
        return buildJsonObject { put("session", Auth.issue(profile.s("id")!!)) }
    }

    private fun deviceAuth(caller: Caller, body: JsonObject): JsonObject {
        val profile = Db.profile(caller.uid) ?: throw fail(401, "unauthorized", "로그인이 필요합니다.")
        val key = body.text("deviceKey")
        if (!Regex("^[a-f0-9]{64}$").matches(key)) throw fail(400, "invalid_device", "기기 정보를 확인하지 못했습니다.")
        val device = devices.getOrPut(caller.uid to key) { Device() }
        val now = System.currentTimeMillis()
        val resendAfter = ((device.sentAt + RESEND_SECONDS * 1000 - now + 999) / 1000).coerceAtLeast(0)
        val admin = profile.s("role") == "admin"
        return when (body.text("action")) {
            "status" -> buildJsonObject {
                put("allowed", profile.b("is_active") && (!admin || device.verified))
                put("email", device.email ?: profile.s("email"))
                put("canEditEmail", profile.s("email") == null)
                put("resendAfterSeconds", resendAfter)
            }
            "send_code" -> {
                if (!admin) throw fail(400, "verification_not_required", "이 계정은 기기 인증이 필요하지 않습니다.")
                val email = body.text("email").trim().lowercase()
                if (!emailPattern.matches(email)) throw fail(400, "invalid_email", "이메일 주소를 확인해 주세요.")
                val registered = profile.s("email")?.lowercase()
                if (registered != null && registered != email) throw fail(400, "email_mismatch", "등록된 관리자 이메일 주소를 입력해 주세요.")
                if (resendAfter > 0) throw fail(429, "email_resend_cooldown", "인증메일을 다시 보내려면 잠시 기다려 주세요.", resendAfter)
                val sent = sends.getOrPut(caller.uid) { ArrayDeque() }
                while (sent.isNotEmpty() && sent.first() <= now - 86_400_000L) sent.removeFirst()
                if (sent.size >= DAILY_SENDS) throw fail(429, "email_send_limit", "인증메일 발송 한도에 도달했습니다.", (sent.first() + 86_400_000L - now + 999) / 1000)
                sent.addLast(now)
                val code = (Auth.token(4).toLong(16) % 1_000_000).toString().padStart(6, '0')
                device.email = email; device.code = code; device.codeAt = now; device.attempts = 0; device.sentAt = now
                println("device-code $email $code")
                System.out.flush()
                buildJsonObject { put("email", email); put("resendAfterSeconds", RESEND_SECONDS) }
            }
            "verify_code" -> {
                val code = device.code ?: throw fail(400, "code_not_requested", "인증번호를 먼저 요청해 주세요.")
                if (now - device.codeAt > CODE_MS) throw fail(400, "code_expired", "인증번호가 만료되었습니다. 다시 요청해 주세요.")
                if (device.attempts >= CODE_ATTEMPTS) throw fail(429, "verification_rate_limit", "인증 확인 요청이 많아 잠시 제한되었습니다.", (device.codeAt + CODE_MS - now + 999) / 1000)
                if (body.text("code").trim() != code) {
                    device.attempts++
                    throw fail(400, "invalid_code", "인증번호가 올바르지 않습니다.")
                }
                device.verified = true
                device.code = null
                if (profile.s("email") == null) Db.update("user_profiles", profile, "email" to device.email)
                buildJsonObject { put("session", Auth.issue(caller.uid)) }
            }
            else -> throw fail(400, "invalid_request", "요청 형식이 올바르지 않습니다.")
        }
    }

    private fun accountRequest(body: JsonObject): JsonObject {
        val type = body.text("requestType")
        val username = body.text("username").trim().lowercase()
        val name = body.s("requesterName").orEmpty().trim()
        val contact = body.text("contact").trim()
        val message = body.s("message").orEmpty().trim()
        if (type != "account" && type != "password_reset") throw fail(400, "invalid_request", "요청 유형이 올바르지 않습니다.")
        if (!usernamePattern.matches(username)) throw fail(400, "invalid_username", "아이디는 영문 소문자/숫자로 시작하고 4~32자의 영문 소문자, 숫자, _, - 만 사용할 수 있습니다.")
        if (contact.length < 2 || contact.length > 160 || name.length > 80 || message.length > 500) throw fail(400, "invalid_request", "입력 내용을 확인해 주세요.")
        if (type == "account" && Db.rows("user_profiles").any { it.s("username") == username }) throw fail(409, "username_taken", "이미 사용 중인 아이디입니다.")
        requests += buildJsonObject {
            put("id", uuid()); put("request_type", type); put("requested_username", username); put("requester_name", name)
            put("contact", contact); put("message", message); put("status", "pending"); put("created_at", now())
        }
        return buildJsonObject { put("ok", true) }
    }

    private fun admin(caller: Caller, body: JsonObject): JsonObject {
        if (!Db.isAdmin(caller.uid)) throw fail(403, "forbidden", "관리자만 사용할 수 있습니다.")
        fun target(): JsonObject {
            val user = Db.profile(body.text("userId")) ?: throw fail(404, "user_not_found", "사용자를 찾을 수 없습니다.")
            if (user.s("role") == "admin") throw fail(400, "forbidden_target", "관리자 계정은 여기에서 변경할 수 없습니다.")
            return user
        }
        fun password(): String = body.text("password").also { if (it.length < 8) throw fail(400, "weak_password", "비밀번호는 8자 이상으로 입력해 주세요.") }
        fun closeRequest(status: String) {
            val id = body.s("requestId") ?: return
            val index = requests.indexOfFirst { it.s("id") == id && it.s("status") == "pending" }
            if (index < 0) throw fail(404, "request_not_found", "요청을 찾을 수 없습니다.")
            requests[index] = requests[index].with("status" to status)
        }
        val ok = buildJsonObject { put("ok", true) }
        return when (body.text("action")) {
            "dashboard" -> buildJsonObject {
                put("users", JsonArray(Db.rows("user_profiles").sortedBy { it.s("username") }.map {
                    it.with("status" to if (it.b("is_active")) "active" else "inactive")
                }))
                put("requests", JsonArray(requests.filter { it.s("status") == "pending" }))
            }
            "set_active" -> {
                val user = target()
                val active = (body["isActive"] as? JsonPrimitive)?.booleanOrNull ?: throw fail(400, "invalid_request", "요청 형식이 올바르지 않습니다.")
                if (!active) Auth.revokeAll(user.s("id")!!)
                Db.update("user_profiles", user, "is_active" to active, "session_not_before" to if (active) user.s("session_not_before") else now())
                ok
            }
            "reject_request" -> {
                if (body.s("requestId") == null) throw fail(400, "invalid_request", "요청 형식이 올바르지 않습니다.")
                closeRequest("rejected"); ok
            }
            "create_user" -> {
                val username = body.text("username").trim().lowercase()
                if (!usernamePattern.matches(username)) throw fail(400, "invalid_username", "아이디는 영문 소문자/숫자로 시작하고 4~32자의 영문 소문자, 숫자, _, - 만 사용할 수 있습니다.")
                if (Db.rows("user_profiles").any { it.s("username") == username }) throw fail(409, "username_taken", "이미 사용 중인 아이디입니다.")
                val pass = password()
                closeRequest("approved")
                val user = Db.insert("user_profiles", "username" to username, "role" to "user")
                Auth.passwords[user.s("id")!!] = pass
                buildJsonObject { put("ok", true); put("user", user) }
            }
            "reset_password" -> {
                val user = target()
                val pass = password()
                closeRequest("approved")
                Auth.passwords[user.s("id")!!] = pass
                Auth.revokeAll(user.s("id")!!)
                Db.update("user_profiles", user, "session_not_before" to now())
                ok
            }
            else -> throw fail(400, "invalid_request", "요청 형식이 올바르지 않습니다.")
        }
    }
}
