package com.norredex.app.ui

import kotlinx.coroutines.delay

internal suspend fun countdownLoginRetry(
    loginRetryAt: androidx.compose.runtime.MutableLongState,
    loginRetrySeconds: androidx.compose.runtime.MutableIntState,
) {
    do {
        val remainingMillis = loginRetryAt.longValue - System.currentTimeMillis()
        // Rounds up, so 1,500 ms left shows 2 seconds, and a passed deadline shows 0.
        loginRetrySeconds.intValue = ((remainingMillis + 999) / 1_000).coerceAtLeast(0L).toInt()
        if (loginRetrySeconds.intValue > 0) delay(1_000)
    } while (loginRetrySeconds.intValue > 0)
}
