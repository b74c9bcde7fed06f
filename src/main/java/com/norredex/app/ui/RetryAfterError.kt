/*
 * Acts as a retry predicate: it rethrows cancellation, otherwise shows the error's user message,
 * waits three seconds and always asks for another attempt.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.userMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun retryAfterError(exception: Throwable, statusState: MutableState<String>): Boolean {
    if (exception is CancellationException) throw exception
    statusState.value = exception.userMessage("계정 연결을 다시 확인하고 있습니다.")
    delay(3_000)
    return true
}
