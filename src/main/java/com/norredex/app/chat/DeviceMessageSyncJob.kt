/*
 * Runs a background receive pass for device messages as an Android JobService. Each start launches
 * a coroutine that initializes the client, checks the stored owner still receives messages,
 * restores their session, registers the device, binds notifications, flushes the outbox and
 * delivers pending messages, all within 20 seconds. The pass's boolean result becomes the
 * reschedule flag given to jobFinished on the main thread, while onStopJob and onDestroy cancel
 * the work.
 */
package com.norredex.app.chat

import android.app.job.JobParameters
import android.app.job.JobService
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Wakes up to receive device messages in the background.
 */
class DeviceMessageSyncJob : JobService() {
    /**
     * SupervisorJob keeps one failed pass from cancelling the scope, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = scope.launch {
            // retry is false only when there is no owner or receiving is off; leftover work,
            // errors and timeouts all yield true.
            val retry = try {
                withTimeout(20_000) {
                    SupabaseProvider.initialize(this@DeviceMessageSyncJob)
                    val owner = ChatNotifications.owner(this@DeviceMessageSyncJob)
                    if (owner.isBlank() || !DeviceMessages.keepReceiving(this@DeviceMessageSyncJob, owner)) {
                        return@withTimeout false
                    }
                    SupabaseProvider.client.auth.awaitInitialization()
                    // A missing session counts as retryable, unlike a blank owner.
                    if (!SupabaseProvider.restorePersistedSession(owner)) return@withTimeout true
                    DeviceMessages.register(this@DeviceMessageSyncJob, owner)
                    // Binding failures are swallowed so delivery still runs.
                    runCatching { ChatNotifications.bind(this@DeviceMessageSyncJob, ChatRepository(this@DeviceMessageSyncJob, owner)) }
                    DeviceMessageOutbox.flush(this@DeviceMessageSyncJob, owner)
                    var incomplete = false
                    // Every pending message is attempted even after one fails; any failure makes
                    // the pass ask for a retry.
                    DeviceMessages.pending(this@DeviceMessageSyncJob).forEach { msg ->
                        if (!DeviceMessages.deliver(this@DeviceMessageSyncJob, msg, owner)) incomplete = true
                    }
                    incomplete
                }
            } catch (_: TimeoutCancellationException) {
                true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                true
            }
            withContext(Dispatchers.Main) { jobFinished(params, retry) }
        }
        // True tells the system the job continues until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        // Reschedule after a stop only while an owner is still stored.
        return ChatNotifications.owner(this).isNotBlank()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
