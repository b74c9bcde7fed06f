// Stand-in (test double) for Supabase Auth of the NorreDex project: HS256 access tokens (sub, role, session_id, exp),
// rotating refresh tokens (/auth/v1/token?grant_type=refresh_token), /auth/v1/logout (the app's scope=local: its own
// session), the seed accounts from stubs/seed.json, and the caller lookup every other endpoint uses. Not part of the app.
package standin

import io.ktor.server.application.ApplicationCall
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

data class Caller(val uid: String, val claims: JsonObject)

object Auth {
    private const val ACCESS_SECONDS = 3600L
    /**
     * The signing key is random for each process, so tokens from an earlier run never verify here.
     * Supabase Auth signs with the project's own fixed key.
     */
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    private val random = SecureRandom()

    class Session(val id: String, val uid: String, var revoked: Boolean = false)
    private class Refresh(val session: String, var used: Boolean = false)

    val passwords = HashMap<String, String>()
    val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Refresh>()

    fun seed(file: File) {
        val seed = json.parseToJsonElement(file.readText()).jsonObject
        synchronized(Db.lock) {
            seed.getValue("users").jsonArray.forEach {
                val user = it.jsonObject
                val id = user.s("id") ?: uuid()
                Db.insert(Db.t("user_profiles"), JsonObject(user - "password" + ("id" to JsonPrimitive(id))))
                passwords[id] = user.s("password")!!
            }
        }
    }

    fun token(bytes: Int = 32): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun hmac(data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun sign(claims: JsonObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return head + "." + b64(hmac(head))
    }

    /** Claims of a valid, unexpired access token, or an error message. */
    fun verify(token: String): Result<JsonObject> = runCatching {
        val parts = token.split('.')
        require(parts.size == 3 && MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) { "invalid JWT" }
        val claims = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        require(claims.getValue("exp").let { (it as JsonPrimitive).long } > Instant.now().epochSecond) { "JWT expired" }
        claims
    }

    /** The signed-in caller from `Authorization: Bearer <jwt>`; null for the publishable key (anon). */
    fun caller(call: ApplicationCall): Caller? {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
        if (token.count { it == '.' } != 2) return null
        val claims = verify(token).getOrElse { throw pgError(401, "PGRST301", it.message ?: "invalid JWT") }
        return Caller(claims.s("sub")!!, claims)
    }

    fun userJson(profile: JsonObject) = buildJsonObject {
        put("id", profile.s("id")); put("aud", "authenticated"); put("role", "authenticated"); put("email", profile.s("email"))
        putJsonObject("app_metadata") { put("provider", "norredex"); put("role", profile.s("role")) }
        putJsonObject("user_metadata") { put("username", profile.s("username")) }
        put("created_at", profile.s("created_at"))
    }

    /** A new session for [uid] as Supabase returns it (UserSession JSON). Call under the database lock. */
    fun issue(uid: String): JsonObject {
        val session = Session(uuid(), uid).also { sessions[it.id] = it }
        return sessionJson(session)
    }

    private fun sessionJson(session: Session): JsonObject {
        val profile = Db.profile(session.uid)!!
        val refresh = token().also { refreshTokens[it] = Refresh(session.id) }
        val iat = Instant.now().epochSecond
        val access = sign(buildJsonObject {
            put("sub", session.uid); put("aud", "authenticated"); put("role", "authenticated"); put("email", profile.s("email"))
            put("session_id", session.id); put("iat", iat); put("exp", iat + ACCESS_SECONDS)
            putJsonObject("app_metadata") { put("role", profile.s("role")) }
        })
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", ACCESS_SECONDS); put("expires_at", iat + ACCESS_SECONDS)
            put("refresh_token", refresh); put("user", userJson(profile))
        }
    }

    fun revokeAll(uid: String) = sessions.values.filter { it.uid == uid }.forEach { it.revoked = true }

    private fun authError(status: Int, code: String, message: String) =
        ApiError(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", message) })

    suspend fun refresh(call: ApplicationCall) {
        if (call.request.queryParameters["grant_type"] != "refresh_token") throw authError(400, "validation_failed", "Unsupported grant type")
        val body = Rest.body(call) as? JsonObject
        val token = body?.s("refresh_token") ?: throw authError(400, "validation_failed", "refresh_token required")
        val session = Db.tx {
            val record = refreshTokens[token] ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            val session = sessions[record.session]?.takeIf { !it.revoked } ?: throw authError(400, "session_not_found", "Session from session_id claim in JWT does not exist")
            // Here a refresh token works only once, with no grace period. Supabase Auth still
            // issues a session for a refresh token reused within its short reuse interval.
            if (record.used) throw authError(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
            if (Db.profile(session.uid)?.b("is_active") != true) throw authError(400, "user_banned", "User is banned")
            record.used = true
            sessionJson(session)
        }
        Http.json(call, 200, session)
    }

    private fun requireCaller(call: ApplicationCall): Caller {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
        val claims = verify(token).getOrElse { throw authError(401, "bad_jwt", "invalid JWT: ${it.message}") }
        return Caller(claims.s("sub")!!, claims)
    }

    suspend fun logout(call: ApplicationCall) {
        val caller = requireCaller(call)
        // The scope query parameter is ignored and only the caller's own session is revoked.
        // Supabase Auth's default scope, global, ends every session of the user.
        val sid = caller.claims.s("session_id")
        Db.tx { sessions[sid]?.revoked = true }
        Http.empty(call, 204)
    }
}
