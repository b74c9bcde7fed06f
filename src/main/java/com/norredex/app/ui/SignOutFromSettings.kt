/*
 * Signs out through the repository and turns the outcome into UI state: success hides the settings
 * window and notifies the caller, while failure leaves the window open with a message.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userMessage

/**
 * 설정 창에서 로그아웃하고, 성공하면 창을 닫고 로그아웃 콜백을 부른다.
 */
public suspend fun signOutFromSettings(
    repository: MemoRepository,
    onSignedOut: () -> Unit,
    settingsVisible: MutableState<Boolean>,
    status: MutableState<String>
) {
    runCatching { repository.signOut() }
        .onSuccess {
            settingsVisible.value = false
            // This runs after the window is hidden, so the callback already sees settingsVisible
            // as false.
            onSignedOut()
        }
        .onFailure {
            status.value = userMessage(it, "로그아웃하지 못했습니다. 잠시 후 다시 시도해 주세요.")
        }
}
