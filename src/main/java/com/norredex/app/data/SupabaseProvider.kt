/*
 * Holds one lazily built Supabase client for the app, configured from a project URL and
 * publishable key kept in shared preferences. Restoring, importing and signing out of sessions,
 * plus swapping the configuration, all run under one mutex, so a token refresh never overlaps a
 * sign-out or a client being closed. A background loop started by initialize keeps restoring the
 * persisted session and calls a server RPC when no successful check is recorded or the last one is
 * an hour old. Auth is installed without automatic loading or refreshing, so those steps happen
 * explicitly in restorePersistedSession.
 */
package com.norredex.app.data

import android.content.Context
import android.os.SystemClock
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SupabaseProvider {
    /**
     * Compared against SystemClock.elapsedRealtime differences, so changing the wall clock neither
     * shortens nor extends the hour.
     */
    private const val INACTIVITY_LIMIT_MILLIS = 3_600_000L
    var configuredUrl: String = ""
        private set
    var configuredKey: String = ""
        private set
    @Volatile
    private var cached: SupabaseClient? = null
    @Volatile
    private var keeperStarted: Boolean = false
    /**
     * elapsedRealtime of the last RPC that returned true; 0 makes the keeper check on its next
     * pass, and both importSession and signOut reset it to 0.
     */
    private var activityAt: Long = 0L
    private val sessionRestoreMutex = Mutex()
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Can be called repeatedly, because the keeper starts only once; it reloads the URL and key
     * but leaves any existing client in place.
     */
    fun initialize(context: Context) {
        startSessionKeeper()
        val preferences = context.getSharedPreferences("norredex-settings", Context.MODE_PRIVATE)
        val buildUrl = ""
        val buildKey = ""
        if (buildUrl.isNotBlank() && buildKey.isNotBlank()) {
            configuredUrl = ""
            configuredKey = ""
        } else {
            configuredUrl = preferences.getString("url", "").orEmpty()
            configuredKey = preferences.getString("key", "").orEmpty()
        }
    }

    suspend fun configure(context: Context, url: String, key: String) {
        sessionRestoreMutex.withLock {
            require(Regex("^https://[a-z0-9-]+\\.supabase\\.co$").matches(url.trim().trimEnd(*charArrayOf()))) { "Project URL을 확인해 주세요." }
            require(key.trim().startsWith("sb_publishable_")) { "Publishable key만 사용할 수 있습니다." }
            val cleanUrl = url.trim().trimEnd(*charArrayOf())
            val cleanKey = key.trim()
            if (cleanUrl == configuredUrl && cleanKey == configuredKey) return@withLock
            // commit writes synchronously, so the initialize call that follows reads the new
            // values back.
            context.getSharedPreferences("norredex-settings", Context.MODE_PRIVATE).edit().putString("url", cleanUrl).putString("key", cleanKey).commit()
            initialize(context)
            // Clearing the cache makes the next getClient build a client with the new
            // configuration.
            cached?.close()
            cached = null
        }
    }

    // Every 30 seconds restores the stored session and, at most hourly, asks the server whether it is still allowed.
    private fun startSessionKeeper() {
        synchronized(this) {
            if (keeperStarted) return
            keeperStarted = true
        }
        sessionScope.launch {
            while (true) {
                runCatching {
                    // The cached check keeps the keeper from building a client on its own; it acts
                    // only once other code has created one.
                    if (cached != null && restorePersistedSession()) {
                        val lastReservationCheck = activityAt
                        // If the last check was at 1,000,000 ms, the next RPC runs once
                        // elapsedRealtime reaches 4,600,000. A false result leaves activityAt
                        // unchanged, so the check repeats every 30 seconds.
                        if (lastReservationCheck == 0L || SystemClock.elapsedRealtime() - lastReservationCheck >= INACTIVITY_LIMIT_MILLIS) {
                            val client = getClient()
                            val baseRole = client.postgrest
                            val allowed = baseRole.rpc("norredex_current_session_allowed", buildJsonObject { put("p_app", "norredex") }).decodeAs<Boolean>()
                            if (allowed) activityAt = SystemClock.elapsedRealtime()
                        }
                    }
                }
                delay(30_000L)
            }
        }
    }

    /**
     * Returns true only when, after the import, the current user matches the persisted session's
     * user. An expectedUserId mismatch returns false and leaves the session untouched.
     */
    suspend fun restorePersistedSession(expectedUserId: String? = null): Boolean {
        return sessionRestoreMutex.withLock {
        val auth = getClient().auth
        auth.awaitInitialization()
        // Storage is consulted as a fallback, because the client never autoloads from it.
        val persistedSession = auth.currentSessionOrNull() ?: auth.sessionManager.loadSessionOrNull() ?: return@withLock false
        if (expectedUserId != null && persistedSession.user?.id != expectedUserId) return@withLock false
        try {
            withContext(NonCancellable) {
                // The session is refreshed only if it expires within 90 seconds: expiresAt at
                // now+60 refreshes, now+120 is reused. NonCancellable ensures that a rotated token
                // is still imported after the caller cancels.
                val refreshed = if (persistedSession.expiresAt.epochSeconds > System.currentTimeMillis() / 1_000 + 90) persistedSession else withTimeout(25_000) { auth.refreshSession(persistedSession.refreshToken) }
                check(refreshed.user?.id == persistedSession.user?.id) { "갱신된 로그인 계정이 일치하지 않습니다." }
                auth.importSession(refreshed, autoRefresh = false)
            }
            auth.currentUserOrNull()?.id == persistedSession.user?.id
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only these server errors erase the stored session; timeouts and network failures
            // keep it for the next attempt.
            if (error is AuthRestException && error.error in setOf("refresh_token_already_used", "refresh_token_not_found", "session_not_found", "user_banned")) {
                withContext(NonCancellable) { auth.clearSession() }
            }
            false
        }
        }
    }

    suspend fun importSession(session: UserSession) {
        sessionRestoreMutex.withLock {
            withContext(NonCancellable) {
                getClient().auth.awaitInitialization()
                getClient().auth.importSession(session, autoRefresh = false)
            }
            activityAt = 0L
        }
    }

    suspend fun signOut() {
        sessionRestoreMutex.withLock {
            withContext(NonCancellable) {
                // The server-side sign-out is best effort with a 10-second limit; the local
                // session is cleared even if it fails.
                runCatching { withTimeout(10_000) { getClient().auth.signOut(SignOutScope.LOCAL) } }
                getClient().auth.clearSession()
                activityAt = 0L
            }
        }
    }

    val client: SupabaseClient
        @JvmName("client") get() = getClient()

    /**
     * Double-checked locking: the volatile read avoids the lock once a client exists, and the
     * synchronized block ensures that only one client is built.
     */
    fun getClient(): SupabaseClient {
        cached?.let { return it }
        return synchronized(this) {
            cached ?: buildClient().also { cached = it }
        }
    }

    private fun buildClient(): SupabaseClient {
        // A client can be built even before configure has saved values; configure closes it once
        // the settings change.
        val url = configuredUrl.ifBlank { "https://placeholder.supabase.co" }
        val key = configuredKey.ifBlank { "sb_publishable_placeholder" }
        return createSupabaseClient(url, key) {
            install(Auth) {
                autoLoadFromStorage = false
                // Saving stays on, so sessions imported here can later be found by
                // loadSessionOrNull.
                autoSaveToStorage = true
                alwaysAutoRefresh = false
                enableLifecycleCallbacks = false
            }
            // All rpc and table calls, including the keeper's RPC, target this schema unless told
            // otherwise.
            install(Postgrest) { defaultSchema = "norredex" }
            install(Storage)
            install(Realtime)
            install(Functions)
        }
    }
}
