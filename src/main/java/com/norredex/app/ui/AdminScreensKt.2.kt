package com.norredex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norredex.app.data.MemoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Card content of the admin screen: creates a new user, or changes the password of the selected one.
@Composable
private fun AdminCardContent(
    createdUser: JsonObject?,
    username: String,
    newPassword: String,
    isBusy: Boolean,
    scope: CoroutineScope,
    repository: MemoRepository,
    onCreatedUserChange: (JsonObject?) -> Unit,
    onTemporaryPasswordChange: (String?) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = if (createdUser == null) "일반 사용자 생성" else "사용자 비밀번호 변경",
            fontWeight = FontWeight.Bold
        )
        if (createdUser == null) {
            OutlinedTextField(
                value = username,
                onValueChange = { onUsernameChange(it.take(32)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("사용자 아이디") },
                singleLine = true
            )
        } else {
            Text(text = createdUser.text("username"))
        }
        OutlinedTextField(
            value = newPassword,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (createdUser == null) "초기 비밀번호" else "새 비밀번호") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Text(
            text = "6자 이상으로 직접 지정할 수 있습니다. 문자 조합 제한은 없습니다.",
            style = MaterialTheme.typography.bodySmall
        )
        // A username is required only when creating. A blank password keeps the button disabled in
        // both modes.
        val createEnabled = !isBusy && newPassword.isNotBlank() && (createdUser != null || username.isNotBlank())
        Button(
            onClick = {
                perform(scope, busyState, errorState) {
                    val user = if (createdUser == null) {
                        repository.createUser(username, newPassword)
                    } else {
                        // The selected user must carry an "id" key holding a number; if the key is
                        // missing, the non-null assertion throws.
                        repository.resetUserPassword(createdUser["id"]!!.jsonPrimitive.long, newPassword)
                    }
                    // The returned user becomes the selected one, so after a successful create the
                    // card switches to password-change mode for that user.
                    onCreatedUserChange(user)
                    // The typed password is handed on as the temporary password before both fields
                    // are cleared.
                    onTemporaryPasswordChange(newPassword)
                    onUsernameChange("")
                    onPasswordChange("")
                }
            },
            enabled = createEnabled
        ) {
            Text(if (createdUser == null) "계정 생성" else "비밀번호 변경")
        }
        // Clearing the selection and the temporary password returns the card to create mode.
        TextButton(
            onClick = {
                onCreatedUserChange(null)
                onTemporaryPasswordChange(null)
                onUsernameChange("")
                onPasswordChange("")
            },
            enabled = !isBusy
        ) {
            Text("새 계정")
        }
    }
}
