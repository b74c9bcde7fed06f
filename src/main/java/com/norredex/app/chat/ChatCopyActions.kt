/*
 * Finds copyable pieces in chat text and copies a message or piece to the clipboard. pending
 * builds a PendingIntent to ChatCopyActivity carrying the message fields; that activity calls
 * copyNotification, which rebuilds the ChatMessage and hands it to copy. copy refuses expired
 * messages, cancels the notification, and acknowledges the message in the background only if the
 * signed-in user still matches the notification owner.
 */
package com.norredex.app.chat

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object ChatCopyActions {
    /**
     * SupervisorJob keeps one failing acknowledgement from cancelling the others launched here.
     */
    private val receipts = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A span of the body with end exclusive; address is true for links, emails and street
     * addresses, false for phone numbers and plain digit runs.
     */
    data class CopyPart(
        val start: Int,
        val end: Int,
        val text: String,
        val address: Boolean = false,
    )

    fun copyParts(body: String): List<CopyPart> {
        val parts = mutableListOf<CopyPart>()
        fun add(pattern: Regex, address: Boolean) {
            pattern.findAll(body).forEach { match ->
                // Earlier patterns win: skip matches overlapping a part already found.
                if (parts.none { match.range.first < it.end && match.range.last + 1 > it.start }) {
                    // range.last + 1 turns the inclusive match range into an exclusive end, e.g.
                    // indices 3..6 give start 3, end 7.
                    parts.add(CopyPart(match.range.first, match.range.last + 1, match.value, address))
                }
            }
        }
        add(Regex("(?:https?://|www\\.)[^\\s<>]+", RegexOption.IGNORE_CASE), address = true)
        add(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), address = true)
        // Road-name addresses: up to four region words, a road name ending in 대로, 로 or 길, a
        // building number with optional sub-number, then up to two 동/호 units.
        add(
            Regex(
                "(?:[가-힣]+(?:특별시|광역시|도|시|군|구)\\s+){0,4}[가-힣0-9·.]{2,}" +
                    "(?:대로|로|길)\\s*\\d{1,5}(?!\\d)(?:-\\d{1,5})?(?:\\s+\\d+(?:동|호)){0,2}",
            ),
            address = true,
        )
        // Lot-number addresses need at least one region word before the 동, 읍, 면 or 리 name and its
        // number.
        add(
            Regex(
                "(?:[가-힣]+(?:특별시|광역시|도|시|군|구)\\s+){1,4}[가-힣0-9·.]{1,}(?:동|읍|면|리)\\s+\\d{1,5}(?!\\d)(?:-\\d{1,5})?",
            ),
            address = true,
        )
        // The lookarounds stop a phone match from starting or ending inside a longer digit run.
        add(Regex("(?<![0-9])(?:\\+82[- .]?)?(?:0[0-9]{1,2}[- .]?[0-9]{3,4}[- .]?[0-9]{4}|[0-9]{4}-[0-9]{4})(?![0-9])"), address = false)
        // Runs last, so only digits not already inside an earlier part become their own part.
        add(Regex("[0-9]+"), address = false)
        // Parts were collected in pattern order, so sorting restores text order.
        return parts.sortedBy { it.start }
    }

    fun numbers(body: String): List<MatchResult> = Regex("[0-9]+").findAll(body).toList()

    /**
     * Prefers 4-8 digits following a code keyword within 24 non-digit characters on the same line;
     * otherwise the whole trimmed body must be 4-8 digits, e.g. "인증번호: 123456" gives 123456 and "
     * 4821 " gives 4821.
     */
    fun verificationNumber(body: String): String? {
        val keyed = Regex("""(?:인증\s*(?:번호|코드)|확인\s*(?:번호|코드)|verification\s*code|security\s*code|one[- ]?time\s*(?:password|code)|\botp\b)[^0-9\n]{0,24}([0-9]{4,8})(?![0-9])""", RegexOption.IGNORE_CASE)
            .find(body)
            ?.groupValues
            ?.get(1)
        if (keyed != null) return keyed
        return Regex("[0-9]{4,8}").matchEntire(body.trim())?.value
    }

    fun copy(context: Context, message: ChatMessage, text: String = message.body): Boolean {
        if (text.isBlank()) return false
        val expiresAt = message.expiresAt
        // An expiry that chatInstant cannot parse counts as expired, because getOrDefault(true)
        // treats the failure as past.
        if (expiresAt != null && runCatching { chatInstant(expiresAt) <= Instant.now() }.getOrDefault(true)) {
            Toast.makeText(context, "전달 유효시간이 지난 문자입니다.", Toast.LENGTH_SHORT).show()
            return false
        }
        return try {
            val clip = ClipData.newPlainText("do.note 메시지", text)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
            ChatNotifications.cancelMessage(context, message.id)
            Toast.makeText(context, "복사되었습니다.", Toast.LENGTH_SHORT).show()
            val owner = ChatNotifications.owner(context)
            val app = context.applicationContext
            receipts.launch {
                // Gives up silently after 5 seconds; runCatching swallows any failure.
                withTimeoutOrNull(5_000) {
                    runCatching {
                        SupabaseProvider.client.auth.awaitInitialization()
                        // Skips the acknowledgement if the owner or signed-in user changed after
                        // the copy.
                        if (owner.isNotBlank() && ChatNotifications.owner(app) == owner &&
                            SupabaseProvider.client.auth.currentUserOrNull()?.id == owner
                        ) {
                            DeviceMessages.acknowledge(app, message, true)
                        }
                    }
                }
            }
            true
        } catch (_: Exception) {
            Toast.makeText(context, "메시지를 복사하지 못했습니다.", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * The data URI differs per owner, message and copied text, so full-body and number copies
     * yield distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes extras on reuse.
     */
    fun pending(context: Context, message: ChatMessage, text: String = message.body): PendingIntent {
        val owner = ChatNotifications.owner(context)
        val intent = Intent(context, ChatCopyActivity::class.java)
            .setData(
                Uri.parse(
                    "norredex-copy://message/$owner/${message.id}/" +
                        if (text == message.body) "full" else "number-${text.hashCode()}"
                )
            )
            .putExtra("owner", owner)
            .putExtra("id", message.id)
            .putExtra("room", message.roomId)
            .putExtra("body", message.body)
            .putExtra("copy_text", text)
            .putExtra("expires", message.expiresAt)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        return PendingIntent.getActivity(
            context,
            message.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    internal fun copyNotification(context: Context, intent: Intent) {
        val owner = intent.getStringExtra("owner").orEmpty()
        // Ignores intents whose owner is not the current notification owner.
        if (owner.isBlank() || ChatNotifications.owner(context) != owner) return
        val id = intent.getStringExtra("id") ?: return
        val message = ChatMessage(
            id = id,
            roomId = intent.getStringExtra("room").orEmpty(),
            body = intent.getStringExtra("body").orEmpty().take(ChatPolicy.MAX_TEXT),
            expiresAt = intent.getStringExtra("expires"),
        )
        // The overlay entry is cleared only after a successful copy.
        if (copy(context, message, intent.getStringExtra("copy_text") ?: message.body)) {
            DeviceMessageOverlay.clear(id)
        }
    }
}
