/*
 * Submits an account request and, on success, confirms receipt and returns to login, or on failure
 * shows the error's user notice.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userNotice

internal suspend fun submitAccountRequest(
    repository: MemoRepository,
    screen: Screen,
    username: String,
    name: String,
    contact: String,
    requestMessage: String,
    message: MutableState<String>,
    screenState: MutableState<Screen>
) {
    // The cast to Screen.Request runs inside runCatching, so being on any other screen leads to
    // onFailure instead of a crash.
    runCatching {
        repository.submitAccountRequest(
            (screen as Screen.Request).type,
            username,
            name,
            contact,
            requestMessage
        )
    }.onSuccess {
        message.value = "관리자에게 요청이 접수되었습니다."
        screenState.value = Screen.Login
    }.onFailure { error ->
        message.value = error.userNotice("요청을 보내지 못했습니다. 잠시 후 다시 시도해 주세요.").message
    }
}
