/*
 * Runs one sign-in attempt and routes to notes, device email verification or back to login. A
 * failure sets the message and, when the notice carries a wait, the retry countdown states. The
 * busy flag is cleared in every outcome, including cancellation.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userNotice
import java.util.concurrent.CancellationException

internal suspend fun signIn(
    repository: MemoRepository,
    username: String,
    password: String,
    messageState: MutableState<String>,
    screenState: MutableState<Screen>,
    loginRetryAt: MutableLongState,
    loginRetrySeconds: MutableIntState,
    loginRetryEstimated: MutableState<Boolean>,
    loginBusy: MutableState<Boolean>,
) {
    try {
        val signedIn = repository.signIn(username, password)
        // A refusal that needs email verification shows no message, since the verification screen
        // takes over.
        messageState.value =
            if (!signedIn && !repository.requiresEmailVerification) "로그인할 수 없습니다. 계정 사용 상태를 확인해 주세요." else ""
        screenState.value = when {
            signedIn -> Screen.Notes
            repository.requiresEmailVerification -> Screen.DeviceEmail
            else -> Screen.Login
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        val notice = userNotice(cause, "로그인하지 못했습니다. 아이디 또는 이메일과 비밀번호를 확인해 주세요.")
        messageState.value = notice.message
        if (notice.retryAfterSeconds > 0) {
            loginRetryAt.longValue = System.currentTimeMillis() + notice.retryAfterSeconds * 1_000
            loginRetrySeconds.intValue = notice.retryAfterSeconds.toInt()
            loginRetryEstimated.value = notice.estimated
        }
    } finally {
        // Runs even when cancellation is rethrown, so the busy flag cannot stay set.
        loginBusy.value = false
    }
}
