/*
 * Signs out, then shows login; if signing out throws, the screen stays.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository

internal suspend fun signOut(
    repository: MemoRepository,
    screenState: MutableState<Screen>,
) {
    repository.signOut()
    screenState.value = Screen.Login
}
