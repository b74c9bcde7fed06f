package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun rejectAdminRequest(
    repository: MemoRepository,
    request: JsonObject,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    // The response is not read; the rejected message shows whenever adminAction returns without
    // throwing.
    repository.adminAction(buildJsonObject {
        put("action", "reject_request")
        put("requestId", text(request, "id"))
    })
    // Lists reload before the message changes.
    refreshAdmin(repository, usersState, requestsState)
    messageState.value = "요청을 반려했습니다."
}
