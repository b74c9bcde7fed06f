package com.norredex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.userNotice
import kotlinx.serialization.json.JsonObject

/**
 * All server calls go through performAdminAction with the shared busy and message state, so each
 * action disables every button and reports its result in one place.
 */
@Composable
fun AdminScreen(repository: MemoRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val requests = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var issuedUser by remember { mutableStateOf<String?>(null) }
    var issuedPassword by remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf("") }
    // This single flag gates every button on the screen, including the initial load, so at most
    // one admin action is started from here at a time.
    val busy = remember { mutableStateOf(false) }
    // Loads users and pending requests once when the screen is first shown.
    LaunchedEffect(Unit) { busy.value = true; runCatching { refreshAdminData(repository, users, requests) }.onFailure { message.value = it.userNotice("자료를 가져오지 못했습니다. 잠시 후 다시 시도해 주세요.").message }; busy.value = false }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), Arrangement.SpaceBetween, Alignment.Top) {
            Text("관리자", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); TextButton(onBack) { Text("닫기") } }
        // weight(1f) gives this column only the height left below the header, so the header stays
        // fixed while the content scrolls.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("이메일을 확인한 단말기의 관리자 계정으로 사용자와 가입 요청을 관리합니다.")
            OutlinedButton({ performAdminAction(scope, busy, message) { refreshAdminData(repository, users, requests) } }, enabled = !busy.value) { Text("새로고침") }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value)
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("사용자 초대", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold); Text("생성 후 임시 비밀번호 1회 표시 · 사용자는 최초 로그인 시 변경")
                // Editing either field clears the message, which also hides a temporary password
                // shown after the last account creation.
                OutlinedTextField(username, { username = it; message.value = "" }, label = { Text("사용자명") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password, { password = it; message.value = "" }, label = { Text("임시 비밀번호") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // issuedPassword is read before the field is cleared. On failure nothing after the
                // create call runs, so the typed password stays in place. A blank password yields
                // null and the message asks for the value set above to be passed on instead.
                Button({ performAdminAction(scope, busy, message) { val issue = repository.createNorredexUserWithTemporaryPassword(username, password); issuedUser = issue.user["username"].text; issuedPassword = password.ifBlank { null }; password = ""; message.value = "${issue.message.orEmpty()}\n초대 계정: $issuedUser\n임시 비밀번호: ${issuedPassword ?: "위에서 설정한 값을 안전하게 전달"}\n로그인 시 비밀번호 변경이 필요합니다."; refreshAdminData(repository, users, requests) } }, enabled = !busy.value) { Text("계정 생성") }
            } }
            Text("관리자 요청", fontWeight = FontWeight.Bold)
            // Only the request list shows an empty-state text; an empty user list shows just the
            // heading.
            if (requests.value.isEmpty()) Text("대기 중인 요청이 없습니다.")
            requests.value.forEach { request -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(request["email"].text); TextButton({ performAdminAction(scope, busy, message) { repository.approveAdministratorRequest(request); message.value = "요청을 승인했습니다."; refreshAdminData(repository, users, requests) } }, enabled = !busy.value) { Text("승인") }
                TextButton({ performAdminAction(scope, busy, message) { repository.rejectAdministratorRequest(request); message.value = "요청을 거절했습니다."; refreshAdminData(repository, users, requests) } }, enabled = !busy.value) { Text("거절") }
            } } }
            Text("사용자 계정", fontWeight = FontWeight.Bold)
            users.value.forEach { user -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the exact status "active" counts as active; any other or missing value
                // shows as suspended, and the button then offers restore.
                val active = user["status"].text == "active"; Text(user["username"].text, fontWeight = FontWeight.SemiBold); Text("${user["role"].text} · ${if (active) "활성" else "정지됨"}")
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    // !active flips the status: an active user is suspended and any other user is
                    // restored.
                    OutlinedButton({ performAdminAction(scope, busy, message) { repository.setUserStatus(user["username"].text, !active); message.value = "계정 상태를 변경했습니다."; refreshAdminData(repository, users, requests) } }, enabled = !busy.value) { Text(if (active) "정지" else "복구") }
                    OutlinedButton({ performAdminAction(scope, busy, message) { repository.deleteUser(user["username"].text); message.value = "계정을 삭제했습니다."; refreshAdminData(repository, users, requests) } }, enabled = !busy.value) { Text("삭제") }
                } } } }
        }
    }
}
