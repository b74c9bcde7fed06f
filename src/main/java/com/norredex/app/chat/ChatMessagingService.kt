package com.norredex.app.chat

import android.content.Context
import com.norredex.app.data.SupabaseProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.github.jan.supabase.postgrest.from
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class ChatMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val context: Context = this
        // The token is saved locally before registration, so it is kept even if registration
        // fails.
        ChatNotifications.preferences(context)
            .edit()
            .putString("token", token)
            .apply()
        // Registers the new token with the server: waits at most 8 s, and any failure is swallowed,
        // never thrown.
        runBlocking {
            withTimeoutOrNull(8_000) {
                runCatching {
                    // Makes sure the Supabase client is initialised first.
                    SupabaseProvider.initialize(context)
                    val ownerId = ChatNotifications.owner(context)
                    if (ownerId.isNotBlank() &&
                        SupabaseProvider.restorePersistedSession(ownerId)
                    ) {
                        ChatRepository(context, ownerId).register(token, ChatNotifications.enabled(context, ownerId) && DeviceMessages.keepReceiving(context, ownerId))
                    }
                }
            }
        }
        // A token change also asks for one catch-up fetch.
        DeviceMessages.requestCatchup(context)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val context: Context = this
        val ownerId = ChatNotifications.owner(context)
        // A push for another account, with no account signed in, or with notifications off is
        // dropped with no preview and no catch-up.
        if (ownerId.isBlank() || message.data["user_id"] != ownerId || !ChatNotifications.enabled(context, ownerId)) return
        // A message_id that is not a UUID drops the push before it reaches the query filter.
        val messageId = message.data["message_id"]
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: return
        val mirrored = runBlocking {
            withTimeoutOrNull(8_000) {
                try {
                    SupabaseProvider.initialize(context)
                    if (!SupabaseProvider.restorePersistedSession(ownerId)) return@withTimeoutOrNull false
                    // Zero or several matching rows count as not delivered, which falls back to
                    // the preview.
                    val item = SupabaseProvider.client.from("chat_messages")
                        .select { filter { eq("id", messageId) } }
                        .decodeList<ChatMessage>()
                        .singleOrNull() ?: return@withTimeoutOrNull false
                    // The account on this device may have changed while Supabase was read; then nothing is
                    // delivered.
                    if (ChatNotifications.owner(context) != ownerId) return@withTimeoutOrNull false
                    DeviceMessages.deliver(context, item, ownerId)
                } catch (e: CancellationException) {
                    // Rethrowing lets a timeout cancel this block, so withTimeoutOrNull returns
                    // null and the result becomes false instead of the exception being caught
                    // here.
                    throw e
                } catch (e: Exception) {
                    false
                }
            } ?: false
        }
        // When nothing was delivered on this device, the push preview is shown instead and one
        // catch-up fetch is asked for.
        if (!mirrored) {
            showPushPreview(context, ownerId, message.data)
            DeviceMessages.requestCatchup(context)
        }
    }
}
