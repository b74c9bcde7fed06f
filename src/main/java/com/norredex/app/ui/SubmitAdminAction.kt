package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private suspend fun submitAdminAction(
    repository: MemoRepository,
    resetUserState: MutableState<JsonObject?>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    requestIdState: MutableState<String?>,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    val resetUser = resetUserState.value
    // Without a selected user a new account is created, otherwise that user's password is reset
    val nextPayload = buildJsonObject {
        put("action", if (resetUser == null) "create_user" else "reset_password")
        // Usernames are trimmed and lowercased, so " Alice " becomes "alice"; resets send the
        // selected user's id.
        put(if (resetUser == null) "username" else "userId", if (resetUser == null) usernameState.value.trim().lowercase() else text(resetUser, "id"))
        put("password", passwordState.value)
        // requestId is omitted when null.
        requestIdState.value?.let { put("requestId", it) }
    }
    val result = repository.adminAction(nextPayload)
    // Fields clear whenever adminAction returns, even when ok is not true.
    passwordState.value = ""
    requestIdState.value = null
    resetUserState.value = null
    usernameState.value = ""
    refreshAdmin(repository, usersState, requestsState)
    // A missing or non-boolean ok counts as failure.
    messageState.value = if (result["ok"]?.jsonPrimitive?.booleanOrNull == true) "처리되었습니다." else "요청 결과를 확인해 주세요."
}
