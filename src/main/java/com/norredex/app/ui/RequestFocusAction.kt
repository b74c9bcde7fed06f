/*
 * Suspend block, usable as a LaunchedEffect body, that asks the given FocusRequester for focus;
 * the coroutine scope argument is not used.
 */
package com.norredex.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class RequestFocusAction(
    private val requester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requester.requestFocus()
    }
}
