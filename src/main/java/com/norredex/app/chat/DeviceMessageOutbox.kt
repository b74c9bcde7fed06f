/*
 * Keeps a per-user queue of outgoing chat messages in shared preferences, encrypted with an
 * AES-GCM key from the Android keystore, and later delivers them through DeviceMessages.send.
 * enqueue adds rows, items, remove and retry read or change them, and flush sends due rows,
 * removing successes and rescheduling failures through update. Every storage method decodes the
 * whole list, edits it and writes it back under the object's monitor, while flush uses a separate
 * coroutine mutex so a suspended send never holds that monitor.
 */
package com.norredex.app.chat

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.util.UUID
import java.util.concurrent.CancellationException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import java.security.KeyStore

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

object DeviceMessageOutbox {
    /**
     * Serializes flush calls without blocking a thread while a send is suspended.
     */
    private val mutex = Mutex()

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("norredex-message-outbox", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder("norredex-message-outbox", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    // Stored value is the 12-byte GCM IV followed by the ciphertext; the user name is bound as AAD.
    @Synchronized
    private fun read(context: Context, user: String): JSONArray {
        val encrypted = ChatNotifications.preferences(context).getString("outbox:$user", null)
            ?: return JSONArray()
        // A tag mismatch, including a different user bound as AAD, makes doFinal throw instead of
        // returning data.
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val iv = bytes.copyOfRange(0, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(user.toByteArray())
        return JSONArray(
            cipher.doFinal(bytes.copyOfRange(12, bytes.size)).toString(Charsets.UTF_8),
        )
    }

    @Synchronized
    private fun save(context: Context, user: String, rows: JSONArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks a fresh one for each save, and cipher.iv reads it
        // back before it is prepended.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(user.toByteArray())
        val encrypted = cipher.iv + cipher.doFinal(rows.toString().toByteArray())
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            ChatNotifications.preferences(context).edit()
                .putString("outbox:$user", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit(),
        ) { "전송 대기를 저장하지 못했습니다." }
    }

    @Synchronized
    fun enqueue(
        context: Context,
        user: String,
        body: String,
        target: String?,
        id: String = UUID.randomUUID().toString(),
    ): String {
        val rows = read(context, user)
        // The queue holds at most 200 rows; the 201st enqueue throws rather than dropping older
        // messages.
        check(rows.length() < 200) { "전송 대기 목록을 확인해 주세요." }
        // An id already queued returns at once, so repeating enqueue with the same id adds no
        // second row.
        for (index in 0 until rows.length()) if (rows.getJSONObject(index).getString("id") == id) return id
        rows.put(
            JSONObject()
                .put("id", id)
                .put("body", body)
                .put("target", target ?: "")
                .put("created", System.currentTimeMillis())
                .put("attempts", 0)
                .put("next", 0)
                .put("state", "전송 대기"),
        )
        save(context, user, rows)
        return id
    }

    @Synchronized
    fun items(context: Context, user: String): List<JSONObject> {
        val rows = read(context, user)
        return List(rows.length()) { rows.getJSONObject(it) }
    }

    @Synchronized
    fun remove(context: Context, user: String, id: String) {
        val rows = read(context, user)
        save(context, user, JSONArray(List(rows.length()) { rows.getJSONObject(it) }.filterNot { it.getString("id") == id }))
    }

    @Synchronized
    fun retry(context: Context, user: String, id: String) {
        val rows = read(context, user)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            // Zeroing next and attempts makes the row due on the next flush with a full set of
            // tries.
            if (row.getString("id") == id) row.put("state", "전송 대기").put("next", 0).put("attempts", 0)
        }
        save(context, user, rows)
    }

    suspend fun flush(context: Context, user: String) {
        mutex.withLock {
            // Stops when the user is not the current owner; this is checked again before each row,
            // so a change of owner halts the loop.
            if (ChatNotifications.owner(context) != user) return
            val now = System.currentTimeMillis()
            // At most 20 due rows are sent per call; the rest wait for a later flush.
            val due = items(context, user)
                .filter { it.optString("state") == "전송 대기" && it.optLong("next") <= now }
                .take(20)
            for (row in due) {
                if (ChatNotifications.owner(context) != user) return
                val id = row.getString("id")
                // Rows older than 86,400,000 ms are marked expired and never sent.
                if (System.currentTimeMillis() - row.getLong("created") > 24 * 60 * 60 * 1000) {
                    update(context, user, id, "전송 만료", row.optInt("attempts"))
                    continue
                }
                try {
                    withTimeout(10_000) {
                        DeviceMessages.send(
                            context,
                            row.getString("body"),
                            row.optString("target").takeIf { it.isNotBlank() },
                            id,
                        )
                    }
                    remove(context, user, id)
                } catch (cause: CancellationException) {
                    // A ten-second timeout counts as a failed attempt, while any other
                    // cancellation is rethrown so the caller still stops.
                    if (cause is TimeoutCancellationException) {
                        val attempts = row.optInt("attempts") + 1
                        update(context, user, id, if (attempts >= 12) "전송 실패 · 연결 확인" else "전송 대기", attempts)
                    } else throw cause
                } catch (_: Exception) {
                    val attempts = row.optInt("attempts") + 1
                    // On the twelfth failed attempt the row leaves the pending state and no longer
                    // matches flush's filter.
                    update(context, user, id, if (attempts >= 12) "전송 실패 · 연결 확인" else "전송 대기", attempts)
                }
            }
        }
    }

    // Exponential backoff: 5 s doubled per attempt, capped at 5 minutes.
    @Synchronized
    private fun update(context: Context, user: String, id: String, state: String, attempts: Int) {
        val rows = read(context, user)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.getString("id") == id) row.put("state", state).put("attempts", attempts)
                .put("next", System.currentTimeMillis() + minOf(300_000L, 5_000L shl minOf(attempts, 6)))
        }
        save(context, user, rows)
    }
}
