/*
 * Picks the first screen after launch. If that check throws, it retries every three seconds while
 * a saved user id remains. Otherwise it falls back to login and copies any server-supplied wait
 * into the countdown states.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userNotice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Order matters: an unconfigured repository skips restoring, and email verification is consulted
 * only after a restore returns false.
 */
internal suspend fun resolveStartScreen(repository: MemoRepository): Screen = when {
    !repository.isConfigured -> Screen.Login
    repository.restoreAndroidSession() -> Screen.Notes
    repository.requiresEmailVerification -> Screen.DeviceEmail
    else -> Screen.Login
}

internal suspend fun restoreSession(
    repository: MemoRepository,
    screenState: MutableState<Screen>,
    messageState: MutableState<String>,
    loginRetryAt: MutableLongState,
    loginRetrySeconds: MutableIntState,
    loginRetryEstimated: MutableState<Boolean>,
) {
    try {
        screenState.value = resolveStartScreen(repository)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        var failure = cause
        // While a saved user remains, keep retrying the restore every few seconds.
        while (true) {
            // Without a saved user there is nothing to keep, so the last failure becomes the login
            // message and the loop ends.
            if (repository.currentUserId() == null) {
                val notice = userNotice(failure, "로그인 상태를 확인하지 못했습니다. 잠시 후 다시 로그인해 주세요.")
                messageState.value = notice.message
                if (notice.retryAfterSeconds > 0) {
                    // Converts seconds to epoch millis: a 30-second wait sets the deadline to now
                    // plus 30,000.
                    loginRetryAt.longValue = System.currentTimeMillis() + notice.retryAfterSeconds * 1_000
                    loginRetrySeconds.intValue = notice.retryAfterSeconds.toInt()
                    loginRetryEstimated.value = notice.estimated
                }
                screenState.value = Screen.Login
                return
            }
            messageState.value = "저장된 로그인 정보를 유지하고 있습니다. 서버 연결을 복구하고 있습니다…"
            try {
                delay(3_000)
                screenState.value = resolveStartScreen(repository)
                return
            } catch (retryCause: CancellationException) {
                throw retryCause
            } catch (retryCause: Exception) {
                failure = retryCause
            }
        }
    }
}
