package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import kotlinx.serialization.json.JsonObject

/**
 * Set only after refreshAdmin returns; if it throws, the old message stays.
 */
private suspend fun refreshAdminData(
    repository: MemoRepository,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    refreshAdmin(repository, usersState, requestsState)
    messageState.value = "새로고침 완료"
}
