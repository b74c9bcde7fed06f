package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.userMessage

/**
 * 노트 동기화 오류를 사용자 상태로 표시한다.
 */
public suspend fun reportSyncError(e: Throwable, status: MutableState<String>) {
    // The prefix marks this status text as coming from note sync.
    status.value = "노트 동기화: ${userMessage(e, "최신 노트를 받지 못했습니다. 잠시 후 다시 시도해 주세요.")}"
}
