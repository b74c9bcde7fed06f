package com.norredex.app.ui

import com.norredex.app.data.MemoRepository

internal suspend fun signOut(
    repository: MemoRepository,
    screenState: androidx.compose.runtime.MutableState<Screen>,
) {
    repository.signOut()
    // Login is shown only after signOut returns, so a throw leaves the screen unchanged.
    screenState.value = Screen.Login
}
