/*
 * Runs one background job per user that, while that user owns chat notifications and receiving
 * stays enabled, listens on a Supabase Realtime channel for inserted chat messages, deletions and
 * retractions. It hands each event to DeviceMessages, ChatRepository, ChatNotifications and
 * DeviceMessageOverlay. start and stop are synchronized and swap the single connection job.
 * connect runs three loops in one coroutine scope; all of them test the same owner and
 * keepReceiving conditions, so once either changes all three wind down and connect returns. Each
 * loop does no work on a pass where SupabaseProvider.restorePersistedSession fails for the user.
 */
package com.norredex.app.chat

import android.content.Context
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Keeps a per-user Realtime subscription for device messages alive in the background,
// redelivers pending messages and periodically rebinds chat notifications.
internal object DeviceMessageConnection {
    /**
     * The SupervisorJob keeps one failed connection job from cancelling the scope, so later start
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * connection and connectedUser are changed only inside the synchronized start and stop; an
     * empty connectedUser means no user is connected.
     */
    private var connection: Job? = null
    private var connectedUser = ""

    @Synchronized
    fun start(context: Context, user: String) {
        // A repeat call for the same user while the job runs does nothing. A different user, or a
        // job that has already ended because connect returned, gets a new job.
        if (connectedUser == user && connection?.isActive == true) return
        // cancel does not wait, so the old job's finally block may still be removing its channel
        // while the new job starts.
        connection?.cancel()
        connectedUser = user
        connection = scope.launch {
            connect(context, user)
        }
    }

    @Synchronized
    fun stop() {
        connection?.cancel()
        connection = null
        connectedUser = ""
    }

    suspend fun connect(context: Context, user: String) {
        SupabaseProvider.initialize(context)
        val client = SupabaseProvider.client
        // Auth initialization is awaited once, before any loop checks the persisted session.
        client.auth.awaitInitialization()

        coroutineScope {
            // Flushes the outbox and redelivers pending messages every 15 seconds.
            launch {
                while (isActive &&
                    ChatNotifications.owner(context) == user &&
                    DeviceMessages.keepReceiving(context, user)
                ) {
                    // When the session cannot be restored, the pass is skipped and tried again
                    // after the 15-second delay.
                    if (SupabaseProvider.restorePersistedSession(user)) {
                        try {
                            DeviceMessageOutbox.flush(context, user)
                            DeviceMessages.pending(context).forEach { pending ->
                                DeviceMessages.deliver(context, pending, user)
                            }
                        } catch (error: CancellationException) {
                            // Rethrowing cancellation stops the generic catch below from
                            // swallowing it, so stop still ends this loop.
                            throw error
                        } catch (_: Exception) {
                            // Retried on the next pass.
                        }
                    }
                    delay(15_000L)
                }
            }

            // Rebinds chat notifications every minute.
            launch {
                while (isActive &&
                    ChatNotifications.owner(context) == user &&
                    DeviceMessages.keepReceiving(context, user)
                ) {
                    if (SupabaseProvider.restorePersistedSession(user)) {
                        // A failed bind is ignored and retried on the next one-minute pass.
                        runCatching { ChatNotifications.bind(context, ChatRepository(context, user)) }
                    }
                    delay(60_000L)
                }
            }

            while (currentCoroutineContext().isActive &&
                ChatNotifications.owner(context) == user &&
                DeviceMessages.keepReceiving(context, user)
            ) {
                // Without a restored session no channel is opened; the loop polls every 3 seconds
                // instead.
                if (!SupabaseProvider.restorePersistedSession(user)) {
                    delay(3_000L)
                    continue
                }
                // Declared outside the try so finally can remove whatever channel was created. It
                // stays null if register or id throws first.
                var channel: RealtimeChannel? = null
                try {
                    DeviceMessages.register(context, user)
                    // The topic is keyed by the id DeviceMessages gives this device and user.
                    val topic = "norredex-device:${DeviceMessages.id(context, user)}"
                    // A fresh channel is created for each connection attempt.
                    val currentChannel = client.realtime.channel(topic)
                    channel = currentChannel

                    // All three flows listen only for inserts in the norredex schema and are set
                    // up before subscribe is called.
                    val messages = currentChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "norredex") {
                        table = "chat_messages"
                    }
                    val deleted = currentChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "norredex") {
                        table = "chat_message_deletions"
                    }
                    val retracted = currentChannel.postgresChangeFlow<PostgresAction.Insert>(schema = "norredex") {
                        table = "chat_message_retractions"
                    }

                    // Any collector or subscribe failure ends this scope and falls to the retry
                    // below; it returns normally only once the owner changes or receiving stops.
                    coroutineScope {
                        listOf(deleted, retracted).forEach { removals ->
                            launch {
                                removals.collect { action ->
                                    val id = action.record["message_id"]?.toString()?.trim('"') ?: return@collect
                                    ChatRepository(context, user).forgetCachedMessages(setOf(id))
                                    ChatNotifications.cancelMessage(context, id)
                                    DeviceMessageOverlay.clear(id)
                                }
                            }
                        }

                        launch {
                            messages.collect { action ->
                                try {
                                    val message = deviceMessageJson.decodeFromJsonElement(
                                        ChatMessage.serializer(),
                                        action.record
                                    )
                                    DeviceMessages.deliver(context, message, user)
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    // A row that fails to decode or deliver is skipped.
                                }
                            }
                        }

                        // Subscribing after the collectors are launched means no event arriving
                        // right after the join is missed by an unstarted collector; the call
                        // suspends until the join completes.
                        currentChannel.subscribe(blockUntilSubscribed = true)
                        // Stays subscribed while the loop's conditions hold, checked every 3 seconds,
                        // then ends the collectors so the loop sees the change.
                        while (ChatNotifications.owner(context) == user && DeviceMessages.keepReceiving(context, user)) {
                            delay(3_000L)
                        }
                        // Cancelling the collectors lets this scope finish normally, so the outer
                        // loop re-checks its conditions and exits.
                        coroutineContext.cancelChildren()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Any other failure, including in register or subscribe, waits 3 seconds
                    // before a fresh channel is built.
                    delay(3_000L)
                } finally {
                    // NonCancellable lets removeChannel run even while the job is being cancelled
                    // by stop or start.
                    withContext(NonCancellable) {
                        channel?.let { runCatching { client.realtime.removeChannel(it) } }
                    }
                }
            }
        }
    }
}
