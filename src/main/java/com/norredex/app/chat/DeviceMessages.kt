/*
 * Links this app install to a server-side message relay between the signed-in account's devices,
 * using Postgrest RPCs and one table read. A random per-user device id kept in shared preferences
 * identifies the install in many of those calls, so it must stay stable. register sends that id
 * with the device name and a hash of the Android ID, then starts the local bridge. deliver
 * decides, with shouldNotify and ChatNotifications, whether a message goes to the in-app stream, a
 * system notification or overlay, or only an acknowledgement. start and stop manage the live
 * connection and the catch-up jobs, and do nothing while background receiving is turned off.
 */
package com.norredex.app.chat

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * send uses this to decode its RPC row; ignoreUnknownKeys stops extra server columns from failing
 * the decode.
 */
internal val deviceMessageJson = Json { ignoreUnknownKeys = true }

object DeviceMessages {
    /**
     * Holds the lock on this object so two callers cannot both create a UUID for the same user.
     * When a new id is created, the stored name and the named flag are cleared, so the new device
     * starts unconfirmed.
     */
    fun id(context: Context, user: String = ChatNotifications.owner(context)): String = synchronized(this) {
        val preferences = ChatNotifications.preferences(context)
        val key = "device:registry2:$user"
        preferences.getString(key, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(key, it).remove("device-name:$user").remove("device-named:$user").commit()
        }
    }

    /**
     * Before a rename this yields "APP · " plus the model. The result is cut to 80 characters, the
     * same limit rename enforces.
     */
    fun name(context: Context, user: String = ChatNotifications.owner(context)): String = ChatNotifications.preferences(context)
        .getString("device-name:$user", "APP · ${Build.MODEL}").orEmpty().take(80)

    fun displayName(device: MessageDevice, devices: List<MessageDevice>): String {
        // Uses the parent device's name when parentDeviceId matches a listed device, and falls
        // back to the device's own name otherwise.
        val parent = devices.firstOrNull { it.id == device.parentDeviceId }?.name ?: device.name
        // Strips a trailing web marker so it is not doubled. For example, "Office PC · Web"
        // becomes "Office PC", and a web client then shows it as "Office PC (Web)".
        val clean = parent.replace(Regex("(?:\\s*·\\s*(?:웹|Web)|\\s*\\(Web\\))$"), "").trim()
        val web = device.clientKind != "pc" && device.clientKind != "app" && device.platform != "android"
        return if (web) "$clean (Web)" else clean
    }

    suspend fun register(context: Context, user: String, enabled: Boolean = true): String {
        val registered = SupabaseProvider.client.postgrest.rpc("message_device_register", buildJsonObject {
            put("p_device", id(context, user))
            put("p_name", name(context, user).ifBlank { Build.MODEL })
            put("p_kind", "app")
            // This stays false until rename has stored the named flag for this user.
            put("p_confirmed", ChatNotifications.preferences(context).getBoolean("device-named:$user", false))
            put("p_enabled", enabled)
        }).decodeAs<String>()
        // Falls back to a stored random id when the system provides no Android ID
        val physical = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().ifBlank {
            val preferences = ChatNotifications.preferences(context)
            // This is the same object lock that id uses, so the fallback physical id is created
            // only once.
            synchronized(this) {
                preferences.getString("physical-device-id", null) ?: UUID.randomUUID().toString()
                    .also { preferences.edit().putString("physical-device-id", it).commit() }
            }
        }
        // Only this lowercase hex SHA-256 of the prefixed id leaves the device, never the raw id.
        // It is always 64 characters long.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("do.note/native/1/$physical".toByteArray())
            .joinToString("") { "%02x".format(it) }
        SupabaseProvider.client.postgrest.rpc("message_native_group", buildJsonObject {
            put("p_device", id(context, user))
            put("p_key", fingerprint)
        })
        LocalDeviceBridge.start(context)
        // The value is stored only after both RPCs and the bridge start have run, so if an earlier
        // step throws, the old value stays.
        ChatNotifications.preferences(context).edit().putString("device-room:$user", registered).apply()
        return registered
    }

    suspend fun unread(context: Context): Map<String, Int> = SupabaseProvider.client.postgrest.rpc("message_unread", buildJsonObject {
        put("p_device", id(context))
    }).decodeAs()

    suspend fun devices(): List<MessageDevice> = SupabaseProvider.client.from("message_devices")
        .select()
        .decodeList()

    suspend fun forwarding(): List<ForwardGroup> = SupabaseProvider.client.postgrest.rpc("message_forwarding_list").decodeAs()

    suspend fun rename(context: Context, user: String, name: String) {
        val clean = name.trim()
        // A blank name, or one over 80 characters after trimming, throws before any network call.
        require(clean.length in 1..80) { "기기 이름을 1~80자로 입력해 주세요." }
        SupabaseProvider.client.postgrest.rpc("message_device_rename", buildJsonObject {
            put("p_device", id(context, user))
            put("p_name", clean)
        })
        // Local name and confirmation are written only after the rename RPC has returned.
        ChatNotifications.preferences(context).edit()
            .putString("device-name:$user", clean)
            .putBoolean("device-named:$user", true)
            .apply()
    }

    suspend fun openWeb(context: Context, user: String) {
        // Registers first so the server knows this device before it issues a link code for it.
        register(context, user)
        val code = SupabaseProvider.client.postgrest.rpc("message_browser_link_create", buildJsonObject {
            put("p_device", id(context, user))
        }).decodeAs<String>()
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://workspace-link.example/#device-link=$code"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    suspend fun recipientDevices(): List<MessageDevice> = SupabaseProvider.client.postgrest
        .rpc("message_recipient_devices")
        .decodeAs()

    suspend fun pending(context: Context): List<ChatMessage> = SupabaseProvider.client.postgrest.rpc("message_pending", buildJsonObject {
        put("p_device", id(context))
    }).decodeAs()

    suspend fun acknowledge(context: Context, message: ChatMessage, read: Boolean = false) {
        SupabaseProvider.client.postgrest.rpc("message_ack", buildJsonObject {
            put("p_device", id(context))
            put("p_message", message.id)
            put("p_read", read)
        })
    }

    suspend fun send(context: Context, text: String, target: String?, event: String): ChatMessage {
        val element: JsonElement = SupabaseProvider.client.postgrest
            .rpc("message_send", buildJsonObject {
                put("p_event", event)
                put("p_source", id(context))
                // A null or blank target is sent as JSON null, which leaves the message with no
                // target device.
                if (!target.isNullOrBlank()) put("p_target", target) else put("p_target", JsonNull)
                put("p_body", text)
            }).decodeAs()
        // The RPC may answer with a single row or with an array of rows
        val item = if (element is JsonArray) element.first() else element
        return deviceMessageJson.decodeFromJsonElement(ChatMessage.serializer(), item)
    }

    suspend fun connector(target: String?, label: String, kind: String): MessageConnector = SupabaseProvider.client.postgrest.rpc("message_connector_create", buildJsonObject {
        // Connectors of kind sms always get a null target.
        if (kind != "sms" && !target.isNullOrBlank()) put("p_target", target) else put("p_target", JsonNull)
        put("p_label", label)
        put("p_kind", kind)
    }).decodeAs()

    suspend fun disable(device: String) {
        SupabaseProvider.client.postgrest.rpc("message_device_unregister", buildJsonObject {
            put("p_device", device)
        })
    }

    fun shouldNotify(context: Context, message: ChatMessage) = ChatNotifications.owner(context).run {
        // A message is dropped when its expiry is in the past, and also when the expiry text
        // cannot be parsed. With a source device set, it is shown only if it came from another
        // device and targets no device or this one. Without one, messages the owner sent are
        // skipped. Example: this is device A, and a message from B targets C, so the result is
        // false.
        isNotBlank() && message.expiresAt?.let { runCatching { chatInstant(it).isBefore(Instant.now()) }.getOrDefault(true) } != true
            && if (message.sourceDeviceId != null) id(context, this).let { device -> message.sourceDeviceId != device && (message.targetDeviceId == null || message.targetDeviceId == device) }
            else message.senderId != this
    }

    fun keepReceiving(context: Context, user: String): Boolean =
        ChatNotifications.preferences(context).getBoolean("background:$user", true)

    fun start(context: Context) {
        val userId = ChatNotifications.owner(context)
        if (userId.isBlank() || !keepReceiving(context, userId)) return
        // Clears notification 401 before the connection is opened.
        context.getSystemService(NotificationManager::class.java).cancel(401)
        DeviceMessageConnection.start(context.applicationContext, userId)
        schedulePeriodicCatchup(context)
    }

    fun schedulePeriodicCatchup(context: Context) {
        val userId = ChatNotifications.owner(context)
        if (userId.isBlank() || !keepReceiving(context, userId)) return
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // A pending periodic job is not rescheduled, which would restart its 15-minute period
        // (900,000 ms).
        if (scheduler.getPendingJob(402) != null) return
        scheduler.schedule(JobInfo.Builder(402, ComponentName(context, DeviceMessageSyncJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(900_000L)
            .setPersisted(true)
            .build())
    }

    fun requestCatchup(context: Context) {
        val userId = ChatNotifications.owner(context)
        if (userId.isBlank() || !keepReceiving(context, userId)) return
        // Scheduling errors are swallowed. The return inside exits requestCatchup when job 403 is
        // already pending, so repeated requests collapse into one run at least 3 s out, with
        // backoff starting at 30 s.
        runCatching {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (scheduler.getPendingJob(403) != null) return
            scheduler.schedule(JobInfo.Builder(403, ComponentName(context, DeviceMessageSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(3_000)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build())
        }
    }

    /**
     * Undoes start and both job schedules regardless of user or settings, and also clears the
     * overlay.
     */
    fun stop(context: Context) {
        DeviceMessageConnection.stop()
        context.getSystemService(JobScheduler::class.java).cancel(402)
        context.getSystemService(JobScheduler::class.java).cancel(403)
        context.getSystemService(NotificationManager::class.java).cancel(401)
        DeviceMessageOverlay.clear()
    }

    /**
     * Returns true once the message is dealt with, and false when it should stay pending for a
     * later sync. A mismatch between the stored owner and the authenticated user returns false
     * without acknowledging.
     */
    suspend fun deliver(context: Context, message: ChatMessage, user: String): Boolean {
        if (ChatNotifications.owner(context) != user || SupabaseProvider.client.auth.currentUserOrNull()?.id != user) return false
        if (!shouldNotify(context, message)) {
            acknowledge(context, message)
            return true
        }
        // While the app is in the foreground and something collects received, the message is only
        // emitted; this path does not acknowledge it.
        if (ChatNotifications.foreground && ChatNotifications.received.subscriptionCount.value > 0) {
            ChatNotifications.received.emit(message)
            return true
        }
        if (!keepReceiving(context, user) && !ChatNotifications.foreground) return false
        if (!ChatNotifications.enabled(context, user, message.roomId)) {
            acknowledge(context, message)
            return true
        }
        // If the claim fails, another path is handling the message. It is acknowledged here only
        // if a notification was already recorded.
        if (!ChatNotifications.claim(context, message.id)) {
            if (ChatNotifications.notified(context, message.id)) acknowledge(context, message)
            return true
        }
        var shown = false
        try {
            // The non-short-circuit or makes the overlay attempt run even when the system
            // notification succeeded.
            shown = ChatNotifications.showSystem(context, message, message.sourceDeviceName ?: "새 메시지") or
                DeviceMessageOverlay.show(context, message)
            if (shown) ChatNotifications.confirm(context, message.id)
        } finally {
            // The finally block releases the claim when nothing was shown, even if showing threw,
            // so a later delivery can try again.
            if (!shown) ChatNotifications.release(context, message.id)
        }
        if (!shown) return false
        acknowledge(context, message)
        return true
    }
}

// The name a device gets before the user names it, as DeviceMessages.name gives for "app".
internal fun defaultDeviceName(kind: String): String = "${kind.uppercase(Locale.ROOT)} · ${Build.MODEL}"

// Confirms the name of this device for the signed-in account; the kind stays as registered.
internal suspend fun registerDeviceName(context: Context, kind: String, name: String) {
    DeviceMessages.rename(context, ChatNotifications.owner(context), name)
}

// Sent from this device to every other device of the account, so they show it as a new message.
internal suspend fun sendTestDeviceMessage(context: Context, owner: String) {
    // Registers first so this device's id and name exist on the server before the send that uses
    // it.
    DeviceMessages.register(context, owner)
    // A fresh UUID as the event makes every test a distinct event, and the null target leaves it
    // untargeted.
    DeviceMessages.send(context, "테스트 메시지입니다.", null, UUID.randomUUID().toString())
}
