package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private suspend fun setUserActive(
    repository: MemoRepository,
    user: JsonObject,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    // Result is not checked; the changed-state message appears whenever the call returns.
    repository.adminAction(buildJsonObject {
        put("action", "set_active")
        put("userId", text(user, "id"))
        // Toggles the user's current active flag
        put("isActive", user["is_active"]?.jsonPrimitive?.booleanOrNull != true)
    })
    refreshAdmin(repository, usersState, requestsState)
    messageState.value = "사용 상태를 변경했습니다."
}
