package com.norredex.app.ui

internal fun applyChatRequest(
    chatRequest: Pair<String, Long>?,
    chatRoom: androidx.compose.runtime.MutableState<String?>,
    chatVisible: androidx.compose.runtime.MutableState<Boolean>
) {
    // A null request leaves both the open room and visibility unchanged.
    chatRequest?.let {
        chatRoom.value = it.first
        chatVisible.value = true
    }
}
