package com.norredex.app.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Flushes the outgoing message outbox every five seconds while the scope is active. */
internal suspend fun flushOutboxLoop(
    scope: CoroutineScope,
    context: Context,
    owner: String
) {
    while (scope.isActive) {
        // A failed flush is swallowed so the loop retries on the next tick.
        runCatching { DeviceMessageOutbox.flush(context, owner) }
        delay(5_000)
    }
}
