/*
 * Posts and dismisses chat message notifications, keeps per-user notification settings in the
 * "norredex-chat" preferences, and registers the device's Firebase messaging token with a
 * ChatRepository. Incoming message ids first pass through claim, which uses an in-memory set and a
 * persisted per-owner set to drop duplicates; confirm persists an id and release frees one for
 * retry. showSystem builds either a plain message notification keyed by the message id's hash or,
 * for SMS carrying a verification number, a single per-user verification slot tracked in
 * preferences. notificationLock serializes posting and cancelling so the check of the newest
 * verification and the post or cancel happen together, and clearAccount resets the shared state
 * when the owner signs out.
 */
package com.norredex.app.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.norredex.app.MainActivity
import com.norredex.app.R
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import java.time.Instant
import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow

object ChatNotifications {
  private const val notificationOwner = "norredex.message.owner"
  private const val notificationMessageId = "norredex.message.id"
  private const val notificationVerification = "norredex.verification"
  private const val notificationCreatedAt = "norredex.message.created_at"
  private const val verificationNotificationId = 403
  private const val firebaseApplicationId = "YOUR_FIREBASE_APPLICATION_ID"
  private const val firebaseApiKey = "YOUR_FIREBASE_API_KEY"
  private const val firebaseProjectId = "YOUR_FIREBASE_PROJECT_ID"
  private const val firebaseGcmSenderId = "YOUR_FIREBASE_GCM_SENDER_ID"
  /**
   * SupervisorJob keeps the scope usable after one registration attempt fails, and IO suits the
   * blocking network and preference work.
   */
  private val registrationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Held around every read-then-post or read-then-cancel of notifications so a concurrent show and
   * cancel cannot interleave.
   */
  private val notificationLock = Any()

  /**
   * Each user has one verification slot, addressed by this tag plus verificationNotificationId, so
   * a newer code replaces the older one.
   */
  private fun verificationTag(user: String) = "norredex-verification:$user"

  // Newest verification notification, from the saved record or the one still shown.
  private fun latestVerification(
    context: Context,
    manager: NotificationManager,
    user: String,
  ): Pair<Instant, String>? {
    // Any record that is missing or that chatInstant cannot read becomes null. When both sources
    // are present, maxByOrNull keeps the later Instant, so a dismissed notification still leaves
    // its saved time to compare against.
    val preferences = preferences(context)
    val stored = runCatching {
      val id = preferences.getString("verification-id:$user", null)
      val time = id?.let { preferences.getString("verification-time:$user", null) }
      if (id == null || time == null) return@runCatching null
      chatInstant(time) to id
    }.getOrNull()
    val active =
      manager.activeNotifications
        .firstOrNull { it.tag == verificationTag(user) && it.id == verificationNotificationId }
        ?.notification
        ?.extras
        ?.let { extras ->
          runCatching {
            val id = extras.getString(notificationMessageId) ?: return@runCatching null
            val time = extras.getString(notificationCreatedAt) ?: return@runCatching null
            chatInstant(time) to id
          }.getOrNull()
        }
    return listOfNotNull(stored, active).maxByOrNull { it.first }
  }

  // Cancels this user's verification notifications that are not posted under the verification tag.
  private fun clearLegacyVerification(
    manager: NotificationManager,
    user: String,
  ) {
    // Because && binds tighter than ||, a notification matches when its owner extra is absent or
    // equals user, and either its verification flag is set or all three older signs hold together:
    // the 대화 보기 action, a message channel, and a verification number in its text. The tagged slot
    // is then excluded so only older leftovers are cancelled.
    manager.activeNotifications
      .filter {
        val notification = it.notification
        val extras = notification.extras
        (extras?.getString(notificationOwner) == null || extras.getString(notificationOwner) == user) &&
          (extras?.getBoolean(notificationVerification) == true ||
            notification.actions
              ?.any { action -> action.title.toString() == "대화 보기" } == true &&
            notification.channelId in setOf("norredex-messages", "norredex-messages-overlay") &&
            ChatCopyActions.verificationNumber(extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()) != null)
      }
      .filter { it.tag != verificationTag(user) }
      .forEach { manager.cancel(it.tag, it.id) }
  }

  fun cancelMessage(
    context: Context,
    id: String,
  ) = synchronized(notificationLock) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // Plain message notifications are posted under message.id.hashCode(), so this removes them.
    // The verification slot is cancelled only when its newest record names this id, so a newer
    // code stays visible.
    manager.cancel(id.hashCode())
    val user = owner(context)
    if (user.isNotBlank()) {
      runCatching {
        val latest = latestVerification(context, manager, user)
        if (latest?.second == id) manager.cancel(verificationTag(user), verificationNotificationId)
      }
    }
  }
  /**
   * In-memory ids already claimed in this process, capped at 200 by claim and guarded by its own
   * monitor.
   */
  private val seen = mutableSetOf<String>()
  /**
   * extraBufferCapacity lets up to 16 messages queue without suspending the emitter while
   * collectors catch up.
   */
  val received = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 16)
  /**
   * Volatile so writes from one thread, such as clearAccount, are seen by readers on other
   * threads.
   */
  @Volatile
  var activeRoom: String = ""
  @Volatile
  var foreground: Boolean = false

  fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("norredex-chat", Context.MODE_PRIVATE)
  /**
   * Returns "" when no account is stored, and callers treat a blank owner as signed out.
   */
  fun owner(context: Context) = preferences(context).getString("owner", "").orEmpty()
  /**
   * Defaults to on. A blank room checks only the user-wide switch, while a named room also needs
   * its own switch on.
   */
  fun enabled(
    context: Context,
    user: String,
    room: String = "",
  ) =
    preferences(context).getBoolean("enabled:$user", true) &&
      (room.isBlank() || preferences(context).getBoolean("room-enabled:$user:$room", true))

  /**
   * A room-specific value overrides the user's value, which defaults to 5, and the result is
   * clamped, so a stored 30 becomes 20 and 1 becomes 3.
   */
  fun seconds(
    context: Context,
    user: String,
    room: String = "",
  ) = preferences(context)
    .getInt("room-seconds:$user:$room", preferences(context).getInt("seconds:$user", 5))
    .coerceIn(3, 20)

  fun overlay(
    context: Context,
    user: String,
    room: String = "",
  ) = preferences(context).getBoolean("overlay:$user", true) &&
    (room.isBlank() || preferences(context).getBoolean("room-overlay:$user:$room", true))

  /**
   * Returns true at once if any FirebaseApp already exists. Otherwise it returns false when a
   * config value is blank or initializeApp throws.
   */
  fun initialize(context: Context): Boolean {
    if (FirebaseApp.getApps(context).isNotEmpty()) return true
    val values =
      listOf(
        firebaseApplicationId,
        firebaseApiKey,
        firebaseProjectId,
        firebaseGcmSenderId,
      )
    if (values.any(String::isBlank)) return false
    return runCatching {
      FirebaseApp.initializeApp(
        context,
        FirebaseOptions.Builder()
          .setApplicationId(firebaseApplicationId)
          .setApiKey(firebaseApiKey)
          .setProjectId(firebaseProjectId)
          .setGcmSenderId(firebaseGcmSenderId)
          .build(),
      )
      true
    }.getOrElse { false }
  }

  fun refreshRegistration(context: Context) {
    // The application context outlives the caller, which matters because the launched work may run
    // after it is gone.
    val application = context.applicationContext
    val user = owner(application)
    if (user.isNotBlank()) {
      registrationScope.launch {
        // A failure or a 10-second stall is swallowed, so this call gives no result back to the
        // caller.
        withTimeoutOrNull(10_000) { runCatching { bind(application, ChatRepository(application, user)) } }
      }
    }
  }

  suspend fun bind(
    context: Context,
    repository: ChatRepository,
  ): Boolean {
    // Returns false without touching Firebase when the signed-in owner differs from the
    // repository's owner or Firebase cannot start.
    if (owner(context) != repository.owner || !initialize(context)) return false
    val token =
      suspendCancellableCoroutine<String> { continuation ->
        FirebaseMessaging.getInstance().token
          .addOnCompleteListener {
            // Skips the resume if the waiting coroutine was cancelled, such as by
            // refreshRegistration's timeout.
            if (continuation.isActive) {
              if (it.isSuccessful) {
                continuation.resume(it.result)
              } else {
                continuation.resumeWithException(it.exception ?: IllegalStateException("알림 기기를 등록하지 못했습니다."))
              }
            }
          }
      }
    // The owner is checked again because the account may have signed out or switched while the
    // token request was pending.
    if (owner(context) != repository.owner) return false
    // Saved so unbind can later tell the server to stop pushing to this token.
    preferences(context).edit().putString("token", token).apply()
    val pushEnabled =
      enabled(context, repository.owner) && DeviceMessages.keepReceiving(context, repository.owner)
    repository.register(token, pushEnabled)
    return true
  }

  /**
   * Local state is cleared first, so sign-out completes even if the server call fails or takes
   * more than 3 seconds.
   */
  suspend fun unbind(context: Context) {
    val user = owner(context)
    val token = preferences(context).getString("token", null)
    clearAccount(context)
    if (user.isNotBlank() && token != null) {
      withTimeoutOrNull(3_000) {
        runCatching { ChatRepository(context, user).register(token, false) }
      }
    }
  }

  fun clearAccount(context: Context) {
    DeviceMessages.stop(context)
    // Only the owner key is removed. The persisted "seen:" sets and settings stay for the next
    // sign-in of the same user.
    preferences(context).edit().remove("owner").apply()
    activeRoom = ""
    synchronized(seen) { seen.clear() }
    NotificationManagerCompat.from(context).cancelAll()
  }

  /**
   * Returns false for an id claimed earlier in this process or confirmed in the owner's persisted
   * set. mutableSetOf keeps insertion order, so when the 201st id arrives, first() drops the
   * oldest claim.
   */
  fun claim(
    context: Context,
    id: String,
  ): Boolean =
    synchronized(seen) {
      if (seen.contains(id)) false
      else {
        val owned = preferences(context).getStringSet("seen:${owner(context)}", emptySet()).orEmpty()
        if (owned.contains(id)) return false
        seen += id
        while (seen.size > 200) seen.remove(seen.first())
        true
      }
    }

  fun notified(
    context: Context,
    id: String,
  ) = preferences(context).getStringSet("seen:${owner(context)}", emptySet()).orEmpty().contains(id)

  /**
   * Keeps at most 150 of the stored ids plus this one, so the persisted set stays at or below 151
   * entries. An id already present is not duplicated.
   */
  fun confirm(
    context: Context,
    id: String,
  ) = synchronized(seen) {
    val key = "seen:${owner(context)}"
    val values = preferences(context).getStringSet(key, emptySet()).orEmpty()
    preferences(context).edit().putStringSet(key, values.toList().takeLast(150).plus(id).toSet()).apply()
  }

  /**
   * Frees an in-memory claim so a later claim of the same id can succeed.
   */
  fun release(
    context: Context,
    id: String,
  ): Boolean = synchronized(seen) { seen.remove(id) }

  fun showSystem(
    context: Context,
    message: ChatMessage,
    sender: String,
  ): Boolean {
    val user = owner(context)
    if (user.isBlank() || !enabled(context, user, message.roomId)) return false
    if (Build.VERSION.SDK_INT >= 33 &&
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    val manager = context.getSystemService(NotificationManager::class.java)
    // Overlay mode needs both the system overlay permission and the user's (and room's) overlay
    // switch, and it uses a separate channel with default rather than high importance.
    val overlay = Settings.canDrawOverlays(context) && overlay(context, user, message.roomId)
    val channelId = if (overlay) "norredex-messages-overlay" else "norredex-messages"
    // Creating a channel that already exists leaves its user-chosen importance in place, so this
    // call is safe to repeat on every message.
    manager.createNotificationChannel(
      NotificationChannel(
        channelId,
        if (overlay) "새 메시지 (다른 앱 위에 표시)" else "새 메시지",
        if (overlay) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_HIGH,
      ).apply { description = "사용자 대화와 자동전달 메시지 수신 알림" },
    )
    // Using the room's hash as request code and a per-room action keeps one PendingIntent per
    // room, and FLAG_UPDATE_CURRENT refreshes its extras.
    val open =
      PendingIntent.getActivity(
        context,
        message.roomId.hashCode(),
        Intent(context, MainActivity::class.java)
          .setAction("norredex-chat:${message.roomId}")
          .putExtra("chat_room_id", message.roomId)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val brand =
      BitmapFactory.decodeResource(context.resources, chatBrandResource(message))
    // Only SMS messages can become verification notifications, and only when a number is found in
    // the body.
    val verificationNumber =
      if (message.messageKind == "sms") ChatCopyActions.verificationNumber(message.body) else null
    // An unreadable timestamp falls back to now, so the message still competes as the newest
    // verification.
    val createdAt = runCatching { chatInstant(message.createdAt) }.getOrElse { Instant.now() }
    val notification =
      NotificationCompat.Builder(context, channelId)
        .setSmallIcon(if (message.messageKind == "macroflow") R.drawable.macroflow_notification_icon else R.drawable.chat_notification_icon)
        .setLargeIcon(if (verificationNumber != null) null else brand)
        .setContentTitle("$sender · do.note")
        .setContentText(message.body.ifBlank { "사진을 보냈습니다." })
        .setStyle(NotificationCompat.BigTextStyle().bigText(message.body.ifBlank { "사진을 보냈습니다." }))
        .setContentIntent(if (message.messageKind == "sms") ChatCopyActions.pending(context, message) else open)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(true)
        .setPriority(if (overlay) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
        .apply {
          if (verificationNumber != null) {
            setGroup(verificationTag(user))
            // A verification notification stays until cancelled and alerts each time it is
            // reposted with a new code.
            setAutoCancel(false)
            setOnlyAlertOnce(false)
            setWhen(createdAt.toEpochMilli())
            // These extras let latestVerification and clearLegacyVerification recognize the
            // notification while it is shown.
            addExtras(
              Bundle().apply {
                putString(notificationMessageId, message.id)
                putString(notificationOwner, user)
                putBoolean(notificationVerification, true)
                putString(notificationCreatedAt, createdAt.toString())
              },
            )
            val copyIntent = ChatCopyActions.pending(context, message)
            val verificationCopyIntent = ChatCopyActions.pending(context, message, verificationNumber)
            setStyle(NotificationCompat.DecoratedCustomViewStyle())
            setCustomContentView(
              verificationView(
                context,
                message,
                sender,
                verificationNumber,
                copyIntent,
                verificationCopyIntent,
                expanded = false,
              ),
            )
            setCustomBigContentView(
              verificationView(
                context,
                message,
                sender,
                verificationNumber,
                copyIntent,
                verificationCopyIntent,
                expanded = true,
              ),
            )
            setCustomHeadsUpContentView(
              verificationView(
                context,
                message,
                sender,
                verificationNumber,
                copyIntent,
                verificationCopyIntent,
                expanded = false,
              ),
            )
          }
          // Non-verification messages with text get a copy action. A photo-only message has
          // nothing to copy.
          if (verificationNumber == null && message.body.isNotBlank()) {
            addAction(
              R.drawable.chat_notification_icon,
              "내용 복사",
              ChatCopyActions.pending(context, message),
            )
          }
          if (message.messageKind == "sms") {
            addAction(R.drawable.chat_notification_icon, "대화 보기", open)
          }
        }
        .build()
    return runCatching {
      // Returns false when app notifications are off or the channel is blocked, so the caller can
      // tell nothing was shown.
      if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return@runCatching false
      val channel = manager.getNotificationChannel(channelId)
      if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return@runCatching false
      synchronized(notificationLock) {
        // The owner is rechecked under the lock, so a message for an account that signed out
        // mid-build is dropped.
        if (owner(context) != user) return@runCatching false
        if (verificationNumber == null) {
          NotificationManagerCompat.from(context).notify(message.id.hashCode(), notification)
        } else {
          val latest = latestVerification(context, manager, user)
          // Posts only when there is no earlier record, or when the message is at least as new and
          // is not the one already recorded. For example, with id A recorded at 10:00:05, a
          // message from 10:00:03 is skipped, and so is A itself arriving again.
          if (latest == null || createdAt >= latest.first && latest.second != message.id) {
            clearLegacyVerification(manager, user)
            NotificationManagerCompat.from(context)
              .notify(verificationTag(user), verificationNotificationId, notification)
            // Recording the id and time lets a later, older code and cancelMessage compare against
            // this one after the notification is gone.
            preferences(context)
              .edit()
              .putString("verification-id:$user", message.id)
              .putString("verification-time:$user", createdAt.toString())
              .apply()
          }
        }
      }
      true
    }.getOrDefault(false)
  }

  private fun verificationView(
    context: Context,
    message: ChatMessage,
    sender: String,
    number: String,
    copyIntent: PendingIntent,
    copyNumberIntent: PendingIntent,
    expanded: Boolean,
  ): RemoteViews =
    RemoteViews(context.packageName, R.layout.notification_verification_copy).apply {
      setImageViewResource(R.id.verification_icon, chatBrandResource(message))
      setTextViewText(R.id.verification_sender, sender)
      // The collapsed view shows a one-line preview built from the number. The expanded view shows
      // the full body in up to four lines.
      setTextViewText(
        R.id.verification_body,
        if (expanded) message.body else context.getString(R.string.notification_verification_preview, number),
      )
      setInt(R.id.verification_body, "setMaxLines", if (expanded) 4 else 1)
      // Two buttons: one copies the whole message through copyIntent and one copies just the
      // number through copyNumberIntent.
      setOnClickPendingIntent(R.id.verification_copy_content_button, copyIntent)
      setTextViewText(R.id.verification_copy_button, "$number 복사")
      setOnClickPendingIntent(R.id.verification_copy_button, copyNumberIntent)
    }
}

/**
 * Returns true only when this message has a system notification, whether shown here or already
 * shown by the path that claimed it first.
 */
fun showPushPreview(context: Context, user: String, data: Map<String, String>): Boolean {
    // Both ids must parse as UUIDs, or nothing is shown.
    val id = data["message_id"]?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return false
    val room = data["room_id"]?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: return false
    if (ChatNotifications.owner(context) != user ||
        data["user_id"] != user ||
        !ChatNotifications.enabled(context, user, room)
    ) return false
    if (ChatNotifications.foreground) return false
    // Another path already claimed this message; report whether it was shown there.
    if (!ChatNotifications.claim(context, id)) return ChatNotifications.notified(context, id)
    var shown = false
    try {
        // A missing or unparseable created_at falls back to the current time.
        val created = data["created_at"]?.takeIf {
            runCatching { chatInstant(it) }.isSuccess
        } ?: Instant.now().toString()
        val message = ChatMessage(
            id = id,
            roomId = room,
            body = data["body"].orEmpty().take(300),
            createdAt = created,
            messageKind = data["message_kind"].takeIf { it in setOf("chat", "sms", "macroflow") } ?: "chat"
        )
        val title = data["sender"]?.take(120).orEmpty().ifBlank { "새 메시지" }
        shown = ChatNotifications.showSystem(context, message, title)
        // Confirm only after a successful show; the finally block releases the claim on failure or
        // exception so another path can retry.
        if (shown) ChatNotifications.confirm(context, id)
        return shown
    } finally { if (!shown) ChatNotifications.release(context, id) }
}
