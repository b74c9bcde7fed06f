package com.norredex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norredex.app.data.MemoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

// Card body for one user: name, status and, for non-admin users, the activation and password actions.
@Composable
private fun ColumnScope.UserCardContent(
    user: JsonObject,
    scope: CoroutineScope,
    repository: MemoRepository,
    busy: MutableState<Boolean>,
    emailState: MutableState<String?>,
    passwordState: MutableState<String>,
    messageState: MutableState<String>,
    userState: MutableState<JsonObject?>,
    selectedState: MutableState<String?>,
    inputState: MutableState<String>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(user.text("username") + if (user.text("role") == "admin") " · 관리자" else "", fontWeight = FontWeight.Bold)
        // A missing or non-boolean "is_active" counts as inactive.
        val isActive = user["is_active"]?.jsonPrimitive?.booleanOrNull == true
        Text(if (isActive) "사용 중" else "비활성")
        // Admin accounts get neither action. The role is matched exactly against "admin", so any
        // other role string shows both buttons.
        if (user.text("role") != "admin") {
            OutlinedButton(
                enabled = !adminScreenBusy(busy),
                onClick = {
                    adminScreenPerform(scope, busy, messageState) {
                        // The new value is the opposite of isActive as read when this card was
                        // composed, not a fresh read. The call's result is then written into
                        // emailState.
                        val updated = repository.adminSetUserActive(user.text("id"), !isActive)
                        emailState.value = updated
                        passwordState.value = ""
                        messageState.value = "사용 상태를 변경했습니다."
                    }
                },
            ) { Text(if (isActive) "사용 중지" else "사용 허용") }
        }
        if (user.text("role") != "admin") {
            // This button changes nothing through the repository. It points userState at this user
            // and clears selectedState and the input, so the new password is typed into a separate
            // field.
            TextButton(
                enabled = !adminScreenBusy(busy),
                onClick = {
                    userState.value = user
                    selectedState.value = null
                    inputState.value = ""
                    messageState.value = "위 입력란에서 새 비밀번호를 지정해 주세요."
                },
            ) { Text("비밀번호 재설정") }
        }
    }
}

/**
 * Each of these setters only assigns the receiver's value, with no check or side effect.
 */
private fun MutableState<String>.deviceEmailSetString(value: String) {
    this.value = value
}

private fun MutableLongState.deviceEmailSetLong(value: Long) {
    this.longValue = value
}

private fun MutableIntState.deviceEmailSetInt(value: Int) {
    this.intValue = value
}

private fun MutableState<List<JsonObject>>.adminSetUsers(value: List<JsonObject>) {
    this.value = value
}

private fun MutableState<String?>.adminSetNullableString(value: String?) {
    this.value = value
}

private fun MutableState<String>.adminSetString(value: String) {
    this.value = value
}

private fun MutableState<JsonObject?>.adminSetJsonObject(value: JsonObject?) {
    this.value = value
}
