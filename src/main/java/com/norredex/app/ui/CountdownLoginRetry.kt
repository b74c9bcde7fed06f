/*
 * Ticks once a second until the retry deadline, publishing the remaining whole seconds.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal suspend fun countdownLoginRetry(
    loginRetryAt: MutableLongState,
    loginRetrySeconds: MutableIntState,
) {
    do {
        val remainingMillis = loginRetryAt.longValue - System.currentTimeMillis()
        // Rounds up: 1,500 ms left shows 2; a passed deadline clamps to 0, ending the loop.
        loginRetrySeconds.intValue = ((remainingMillis + 999) / 1_000).coerceAtLeast(0L).toInt()
        if (loginRetrySeconds.intValue > 0) delay(1_000)
    } while (loginRetrySeconds.intValue > 0)
}
