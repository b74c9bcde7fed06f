package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private fun readUsers(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value
private fun writeUsers(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }

private fun readRequests(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value
private fun writeRequests(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }

private fun readKeyword(state: MutableState<String>): String = state.value
private fun writeKeyword(state: MutableState<String>, value: String) { state.value = value }

private fun readDraft(state: MutableState<String>): String = state.value
private fun writeDraft(state: MutableState<String>, value: String) { state.value = value }

private fun readStatus(state: MutableState<String>): String = state.value
private fun writeStatus(state: MutableState<String>, value: String) { state.value = value }

private fun readDetail(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun writeDetail(state: MutableState<JsonObject?>, value: JsonObject?) { state.value = value }

private fun readNotice(state: MutableState<String>): String = state.value
private fun writeNotice(state: MutableState<String>, value: String) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private suspend fun refresh(
    repository: MemoRepository,
    users: MutableState<List<JsonObject>>,
    requests: MutableState<List<JsonObject>>,
) {
    // The request body is only {"action": "dashboard"}.
    val dashboard = repository.adminAction(buildJsonObject { put("action", "dashboard") })
    // A missing "users" or "requests" key gives an empty list. Users are written before requests
    // are parsed, so an array element that is not an object throws there with users already
    // replaced.
    writeUsers(users, dashboard["users"]?.jsonArray?.map { it.jsonObject } ?: emptyList())
    writeRequests(requests, dashboard["requests"]?.jsonArray?.map { it.jsonObject } ?: emptyList())
}

// Runs the action unless one is already in flight; failures are shown through the notice state.
private fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    actionBlock: suspend () -> Unit,
) {
    if (isBusy(busy)) return
    scope.launch {
        setBusy(busy, true)
        // A success leaves the notice unchanged, so an earlier error message stays shown until
        // another failure replaces it.
        runCatching { actionBlock() }.onFailure {
            writeNotice(notice, userNotice(it, "관리자 요청을 처리하지 못했습니다. 잠시 후 다시 시도해 주세요.").message)
        }
        // The flag is cleared on success and on failure alike, because runCatching keeps a thrown
        // error from skipping this line.
        setBusy(busy, false)
    }
}
