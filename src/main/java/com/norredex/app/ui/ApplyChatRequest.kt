/*
 * Stores the request's room string and shows chat; a null request leaves both states untouched.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

internal fun applyChatRequest(
    chatRequest: Pair<String, Long>?,
    chatRoom: MutableState<String?>,
    chatVisible: MutableState<Boolean>
) {
    chatRequest?.let {
        chatRoom.value = it.first
        chatVisible.value = true
    }
}
