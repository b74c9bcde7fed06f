/*
 * Provides two Compose screens: a two-step email check that verifies this device, and an admin
 * panel for user accounts and sign-up requests. DeviceEmailScreen keeps its inputs, step flag and
 * retry deadlines in Compose state and passes those state objects to sendEmail and verifyEmail.
 * Those functions block double submission, call MemoRepository and write results and server-given
 * wait times back. LaunchedEffect loops turn each deadline into a whole-second count that gates
 * the buttons. AdminScreen shares one busy flag and one message across its cards, and runs
 * button-triggered server calls through perform. Its server actions end by reloading users and
 * requests through refresh.
 */
package com.norredex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.retryWaitText
import com.norredex.app.data.userNotice
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Two-step device verification: request a mail, then enter the code it contains.
// `pending` holds the running request ("send" or "verify") or null when idle.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceEmailScreen(
    repository: MemoRepository,
    onVerified: () -> Unit,
    onLogout: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val codeFocusRequester = remember { FocusRequester() }
    // Starts from the address the repository already holds, or empty when it has none.
    // rememberSaveable keeps the typed text across configuration changes, as it does for the code,
    // the step flag and both deadlines.
    val emailState = rememberSaveable { mutableStateOf(repository.pendingEmail ?: "") }
    var email by emailState
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    val mailSentState = rememberSaveable { mutableStateOf(false) }
    var mailSent by mailSentState
    // Holds the wall-clock moment from which another mail may be requested, and 0 for no wait.
    // Example: with emailResendAfterSeconds at 60, the first composition sets the target to now +
    // 60,000 ms, so the send button starts disabled.
    val resendAtState = rememberSaveable {
        mutableLongStateOf(
            if (repository.emailResendAfterSeconds > 0) {
                System.currentTimeMillis() + repository.emailResendAfterSeconds * 1_000
            } else 0L
        )
    }
    val resendAtMillis by resendAtState
    // The second counts use plain remember because they are rebuilt from the saved deadlines by
    // the effects below.
    val resendSecondsState = remember { mutableIntStateOf(0) }
    var resendSeconds by resendSecondsState
    val resendEstimatedState = rememberSaveable { mutableStateOf(false) }
    val resendEstimated by resendEstimatedState
    val verifyAtState = rememberSaveable { mutableLongStateOf(0L) }
    val verifyAtMillis by verifyAtState
    val verifySecondsState = remember { mutableIntStateOf(0) }
    var verifySeconds by verifySecondsState
    val verifyEstimatedState = rememberSaveable { mutableStateOf(false) }
    val verifyEstimated by verifyEstimatedState
    val helpOpenState = remember { mutableStateOf(false) }
    var showEmailHelp by helpOpenState
    val messageState = remember { mutableStateOf("") }
    var status by messageState
    // Holds "send" or "verify" while a request runs and null otherwise. Both branches test it to
    // disable controls and to choose spinner and label text.
    val actionState = remember { mutableStateOf<String?>(null) }
    val pending by actionState
    val busy = pending != null

    // Count down once per second, rounding the remaining time up to whole seconds.
    LaunchedEffect(resendAtMillis) {
        do {
            // Rounds up. With 2,001 ms left, (2,001 + 999) / 1,000 gives 3. With 1 ms left it
            // gives 1. A past target gives 0 or less, which coerceAtLeast clamps to 0. The
            // do-while runs at least once, so a new deadline already in the past still resets the
            // count to 0. Keying the effect on resendAtMillis cancels the running loop and starts
            // a new one whenever the target moves.
            resendSeconds = ((resendAtMillis - System.currentTimeMillis() + 999) / 1_000).coerceAtLeast(0L).toInt()
            if (resendSeconds > 0) delay(1_000)
        } while (resendSeconds > 0)
    }
    // Runs when the step flag changes. On the switch to step two it moves focus to the code field
    // and raises the keyboard. When the flag is false it does nothing.
    LaunchedEffect(mailSent) {
        if (mailSent) {
            codeFocusRequester.requestFocus()
            keyboard?.show()
        }
    }
    LaunchedEffect(verifyAtMillis) {
        do {
            // Same whole-second rounding as the resend countdown, driven by the verify deadline
            // that a failed check may set.
            verifySeconds = ((verifyAtMillis - System.currentTimeMillis() + 999) / 1_000).coerceAtLeast(0L).toInt()
            if (verifySeconds > 0) delay(1_000)
        } while (verifySeconds > 0)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The zero insets stop the bar from adding padding of its own for system bars.
        TopAppBar(
            title = { ComposableSingletonsAdminScreens.confirmEmailTitle() },
            windowInsets = WindowInsets(0, 0, 0, 0)
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = if (mailSent) "2단계 · 인증번호 확인" else "1단계 · 인증메일 받기",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            // Step one: enter or confirm the address and request the mail. The else branch is step
            // two, code entry, chosen by the saved mailSent flag.
            if (!mailSent) {
                Text("이 단말기에서 처음 한 번 이메일을 확인하면 이후 자동으로 로그인합니다.")
                // The field is capped at 254 characters. When the repository does not allow edits
                // it stays read-only, but its prefilled value can still be sent.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.take(254) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    readOnly = !repository.canEditEmail,
                    label = { ComposableSingletonsAdminScreens.adminEmailLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                // Enabled only when idle, with a non-blank address and a finished resend
                // countdown. sendEmail repeats the idle and deadline checks itself. While "send"
                // is pending the button is disabled through busy, so disabledContentColor keeps
                // the spinner and label in the main color instead of the greyed 0.38 alpha.
                Button(
                    onClick = {
                        sendEmail(
                            scope, actionState, resendAtState, emailState,
                            messageState, repository, codeState, mailSentState,
                            helpOpenState, resendSecondsState, resendEstimatedState
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && email.isNotBlank() && resendSeconds == 0,
                    colors = ButtonDefaults.buttonColors(
                        disabledContentColor = if (pending == "send") NotePalette.main
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    )
                ) {
                    if (pending == "send") {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = NotePalette.main
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    // The pending request takes precedence over the wait label, which takes
                    // precedence over the normal label.
                    Text(
                        when {
                            pending == "send" -> "인증메일 전송 중…"
                            resendSeconds > 0 -> "잠시 후 다시 보내기"
                            else -> "인증메일 보내기"
                        }
                    )
                }
                TextButton(onClick = onLogout, enabled = !busy) {
                    ComposableSingletonsAdminScreens.otherAccountLoginButton(this)
                }
            } else {
                // Confirms which address the mail went to, using the value sendEmail stored after
                // a successful send.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = NotePalette.main.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, NotePalette.main.copy(alpha = 0.2f))
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        NoteIcon(NoteGlyph.Check, Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("인증메일을 보냈습니다", color = NotePalette.main, fontWeight = FontWeight.SemiBold)
                            Text(email, color = NotePalette.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The input keeps digits only and at most 10 of them. Pasting "12-34 56" leaves
                // "123456".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(10) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(codeFocusRequester),
                    enabled = !busy,
                    label = { ComposableSingletonsAdminScreens.emailVerificationCodeLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Requires at least six digits and no running verify wait. verifyEmail checks the
                // same limits against the wall clock before it sends anything.
                Button(
                    onClick = {
                        verifyEmail(
                            keyboard, scope, actionState, mailSentState,
                            codeState, verifyAtState, messageState,
                            repository, onVerified, verifySecondsState, verifyEstimatedState
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && verifySeconds == 0 && code.length >= 6,
                    colors = ButtonDefaults.buttonColors(
                        disabledContentColor = if (pending == "verify") NotePalette.main
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    )
                ) {
                    if (pending == "verify") {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = NotePalette.main
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    Text(
                        text = if (pending == "verify") "인증 확인 중…" else "이 단말기 인증"
                    )
                }
                Text("최근 메일에 표시된 번호를 10분 안에 입력해 주세요.", color = NotePalette.muted, style = MaterialTheme.typography.bodySmall)
                // A resend started from the help section runs while step two is showing, so its
                // progress appears here instead of on the step-one button.
                if (pending == "send") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("인증메일을 다시 보내고 있습니다…", color = NotePalette.main)
                    }
                }
                // Toggles the help section, which holds the resend, re-enter and logout actions.
                TextButton(
                    onClick = { showEmailHelp = !showEmailHelp },
                    enabled = !busy
                ) {
                    Text(if (showEmailHelp) "메일 도움말 닫기" else "메일이 오지 않나요?")
                }
                if (showEmailHelp) {
                    Text("스팸함을 확인하거나 인증메일을 다시 보내 주세요.", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(
                        onClick = {
                            sendEmail(
                                scope, actionState, resendAtState, emailState,
                                messageState, repository, codeState, mailSentState,
                                helpOpenState, resendSecondsState, resendEstimatedState
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && resendSeconds == 0
                    ) {
                        Text(if (resendSeconds > 0) "재발송 대기 중" else "인증메일 다시 보내기")
                    }
                    if (repository.canEditEmail) {
                        // Returns to step one and clears the code, message and help flag. The
                        // resend deadline is left unchanged, so any running countdown still blocks
                        // the next send.
                        TextButton(
                            onClick = {
                                mailSent = false; code = ""; status = ""; showEmailHelp = false
                            },
                            enabled = !busy
                        ) {
                            ComposableSingletonsAdminScreens.reenterEmailButton(this)
                        }
                    }
                    TextButton(onClick = onLogout, enabled = !busy) {
                        ComposableSingletonsAdminScreens.loginWithOtherAccount(this)
                    }
                }
            }
            // sendEmail and verifyEmail fill this message only on failure, and clear it when a new
            // request starts.
            if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
            if (resendSeconds > 0) {
                // Each wait line appears only while its countdown is above zero. The estimated
                // flag stored with the wait is passed to retryWaitText for the text.
                Text("메일 요청: ${retryWaitText(resendSeconds, resendEstimated)}", color = NotePalette.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (verifySeconds > 0) {
                Text("인증 확인: ${retryWaitText(verifySeconds, verifyEstimated)}", color = NotePalette.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// Requests a verification mail for the entered address and updates the screen state.
private fun sendDeviceVerificationEmail(
    scope: CoroutineScope,
    setPending: (String?) -> Unit,
    setResendAtMillis: (Long) -> Unit,
    email: String,
    setStatus: (String) -> Unit,
    repository: MemoRepository,
    setCode: (String) -> Unit,
    setMailSent: (Boolean) -> Unit,
    setShowEmailHelp: (Boolean) -> Unit,
    setResendSeconds: (Int) -> Unit,
    setResendEstimated: (Boolean) -> Unit
) {
    // Moves the resend deadline forward before the request starts, so the countdown already runs
    // while the mail is pending.
    if (repository.emailResendAfterSeconds > 0) {
        setResendAtMillis(System.currentTimeMillis() + repository.emailResendAfterSeconds * 1_000)
    }
    setPending("send")
    setStatus("")
    // The estimated flag is cleared before each request, so the wait text reflects only the
    // latest failure.
    setResendEstimated(false)
    // runCatching turns any failure of sendDeviceEmail into the onFailure branch, and the pending
    // flag is cleared after either branch.
    scope.launch {
        runCatching { repository.sendDeviceEmail(email) }.fold(
            onSuccess = {
                setCode(""); setMailSent(true); setShowEmailHelp(false)
                setResendSeconds(0)
                setStatus("인증메일을 보냈습니다. 스팸함도 확인해 주세요.")
                if (repository.emailResendAfterSeconds > 0) {
                    // After a success the deadline is counted from the moment the server answered
                    // rather than from the click.
                    setResendAtMillis(System.currentTimeMillis() + repository.emailResendAfterSeconds * 1_000)
                }
            },
            onFailure = {
                setStatus(it.message ?: "인증메일 발송 실패")
                val notice = userNotice(it, "인증메일 발송 실패")
                setResendSeconds(notice.retryAfterSeconds.toInt()); setResendEstimated(notice.estimated)
                // The server's wait gets its own target, so the countdown runs from it.
                setResendAtMillis(System.currentTimeMillis() + notice.retryAfterSeconds * 1_000)
            }
        )
        setPending(null)
    }
}

// Checks the entered code; on success the device counts as verified.
private fun verifyDeviceEmailCode(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    setPending: (String?) -> Unit,
    setMailSent: (Boolean) -> Unit,
    code: String,
    setVerifyAtMillis: (Long) -> Unit,
    setStatus: (String) -> Unit,
    repository: MemoRepository,
    onVerified: () -> Unit,
    setVerifySeconds: (Int) -> Unit,
    setVerifyEstimated: (Boolean) -> Unit
) {
    // Hides the keyboard and marks "verify" as pending before launching, so the verify controls
    // are disabled while the request runs.
    keyboard?.hide()
    setPending("verify")
    setStatus("")
    setVerifyEstimated(false)
    scope.launch {
        // On success only onVerified runs; the code and step state are left as they are.
        runCatching { repository.verifyDeviceEmail(code) }.fold(
            onSuccess = { onVerified() },
            onFailure = {
                setStatus(it.message ?: "이메일 인증 실패")
                val notice = userNotice(it, "이메일 인증 실패")
                val waitSeconds = notice.retryAfterSeconds.toInt()
                setVerifySeconds(waitSeconds)
                setVerifyAtMillis(System.currentTimeMillis() + waitSeconds * 1_000L)
                setVerifyEstimated(notice.estimated)
            }
        )
        // Runs after either fold branch, so the buttons become usable again even after a failure.
        setPending(null)
    }
}

/**
 * All server calls go through perform with the shared busy and message state, so each
 * action disables every button and reports its result in one place.
 */
@Composable
fun AdminScreen(repository: MemoRepository, onBack: () -> Unit) {
    // The admin panel's state uses remember, not rememberSaveable, so lists, inputs, selection and
    // message start empty again when the composition is recreated.
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val requests = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // When set, the invitation card's submit resets this user's password instead of creating an
    // account.
    val resetUser = remember { mutableStateOf<JsonObject?>(null) }
    // The id of the request being approved. submitAdminAction sends it along so the server can
    // link the account action to that request.
    val requestId = remember { mutableStateOf<String?>(null) }
    val requestToken = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Loads users and pending requests once when the screen is first shown.
    LaunchedEffect(Unit) { busy.value = true; runCatching { refresh(repository, users, requests) }.onFailure { message.value = it.userNotice("자료를 가져오지 못했습니다. 잠시 후 다시 시도해 주세요.").message }; busy.value = false }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), Arrangement.SpaceBetween, Alignment.Top) {
            Text("관리자", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); TextButton(onBack) { Text("닫기") } }
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("이메일을 확인한 단말기의 관리자 계정으로 사용자와 가입 요청을 관리합니다.")
            // perform ignores the click while another action runs, and refreshAdminData reports
            // completion in the shared message.
            OutlinedButton({ perform(scope, busy, message) { refreshAdminData(repository, users, requests, message) } }, enabled = !busy.value) { Text("새로고침") }
            // A single progress bar reflects the shared busy flag, whichever card started the
            // action.
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value)
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("사용자 초대", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold); Text("생성 후 임시 비밀번호 1회 표시 · 사용자는 최초 로그인 시 변경")
                // Editing either field clears the message.
                OutlinedTextField(username.value, { username.value = it; message.value = "" }, label = { Text("사용자명") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The temporary password is typed here for both new accounts and resets, so
                // clearing this state also clears a reset in progress.
                OutlinedTextField(password.value, { password.value = it; message.value = "" }, label = { Text("임시 비밀번호") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Without a selected user this creates the account, otherwise it sets that user's password;
                // a request picked on its card is closed with it.
                Button({ perform(scope, busy, message) { submitAdminAction(repository, resetUser, username, password, requestId, users, requests, message) } }, enabled = !busy.value) { if (resetUser.value == null) Text("계정 생성") else ComposableSingletonsAdminScreens.changePasswordButton(this) }
            } }
            Text("관리자 요청", fontWeight = FontWeight.Bold)
            if (requests.value.isEmpty()) Text("대기 중인 요청이 없습니다.")
            // Request cards share the screen's state objects. Their Approve button writes into
            // requestId, resetUser, username and the message, which the invitation card then
            // submits.
            requests.value.forEach { request -> Card(Modifier.fillMaxWidth()) { RequestCardContent(request, scope, repository, busy, message, requestToken, requestId, resetUser, password, username, users, requests) } }
            Text("사용자 계정", fontWeight = FontWeight.Bold)
            // The same password state is passed for both passwordState and inputState, so either
            // clearing step empties the invitation card's password field.
            users.value.forEach { user -> Card(Modifier.fillMaxWidth()) { UserCardContent(user, scope, repository, busy, users, requests, password, message, resetUser, requestId, password) } }
        }
    }
}

/**
 * Thin accessors over MutableState. refresh and perform go through writeUsers, writeRequests,
 * isBusy, setBusy and writeNotice.
 */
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

/**
 * Fetches both lists with a single "dashboard" admin action. A missing "users" or "requests" key
 * gives an empty list. An element that is not a JSON array or object makes jsonArray or jsonObject
 * throw, which perform turns into a message.
 */
private suspend fun refresh(
    repository: MemoRepository,
    users: MutableState<List<JsonObject>>,
    requests: MutableState<List<JsonObject>>,
) {
    val dashboard = repository.adminAction(buildJsonObject { put("action", "dashboard") })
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
    // The busy check happens at click time. The flag itself is set inside the launched coroutine
    // and cleared after the action succeeds or fails.
    if (isBusy(busy)) return
    scope.launch {
        setBusy(busy, true)
        // Any failure of the action becomes the user-facing message from userNotice, with a
        // general retry text as fallback.
        runCatching { actionBlock() }.onFailure {
            writeNotice(notice, userNotice(it, "관리자 요청을 처리하지 못했습니다. 잠시 후 다시 시도해 주세요.").message)
        }
        setBusy(busy, false)
    }
}

// Body of one request card: the requester's details, and the approve and
// reject buttons with their handlers.
@Composable
private fun RequestCardContent(
    request: JsonObject,
    scope: CoroutineScope,
    repository: MemoRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    requestToken: MutableState<String>,
    selectedId: MutableState<String?>,
    selectedAccount: MutableState<JsonObject?>,
    newPassword: MutableState<String>,
    newAccountUsername: MutableState<String>,
    accounts: MutableState<List<JsonObject>>,
    requests: MutableState<List<JsonObject>>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // text returns an empty string for missing keys, so absent fields show as blank lines. The
        // optional message line is left out entirely when blank.
        Text(request.text("requested_username"), fontWeight = FontWeight.Bold)
        Text(request.text("contact"))
        if (request.text("message").isNotBlank()) Text(request.text("message"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Approving calls no server action. It only stages the selection in the invitation
            // card, and the account or password change is sent later by that card's submit.
            Button(
                enabled = !busy.value,
                onClick = {
                    selectedId.value = request.text("id")
                    requestToken.value = ""
                    if (request.text("request_type") != "account") {
                        // Only a non-admin account with the requested username can be reset.
                        selectedAccount.value = accounts.value.firstOrNull {
                            it.text("username") == request.text("requested_username") && it.text("role") != "admin"
                        }
                        // Example: a request for "kim" matches a user whose username is "kim" and
                        // whose role is not "admin". Without such a user the message asks the
                        // admin to check the account, and the staged request id is cleared below
                        // so nothing is linked.
                        message.value = if (selectedAccount.value != null) "위 입력란에서 새 비밀번호를 지정해 주세요." else "일치하는 일반 사용자 계정을 확인해 주세요."
                        if (selectedAccount.value == null) {
                            selectedId.value = null
                        }
                    } else {
                        // An account request clears any selected user, so the submit creates an
                        // account, and fills the username field with the requested name.
                        selectedAccount.value = null
                        newAccountUsername.value = request.text("requested_username")
                        message.value = "위 계정 생성란에서 초기 비밀번호를 지정해 주세요."
                    }
                },
            ) { Text("승인") }
            OutlinedButton(
                enabled = !busy.value,
                onClick = {
                    perform(scope, busy, message) {
                        rejectAdminRequest(repository, request, accounts, requests, message)
                    }
                },
                content = ComposableSingletonsAdminScreens.rejectOutlinedButton,
            )
        }
    }
}

// Card body for one user: name, status and, for non-admin users, the activation and password actions.
@Composable
private fun ColumnScope.UserCardContent(
    user: JsonObject,
    scope: CoroutineScope,
    repository: MemoRepository,
    busy: MutableState<Boolean>,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    passwordState: MutableState<String>,
    messageState: MutableState<String>,
    resetUserState: MutableState<JsonObject?>,
    requestIdState: MutableState<String?>,
    inputState: MutableState<String>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Admin accounts get a suffix in the name line and none of the buttons below.
        Text(user.text("username") + if (user.text("role") == "admin") " · 관리자" else "", fontWeight = FontWeight.Bold)
        // A missing or non-boolean "is_active" counts as inactive.
        val isActive = user["is_active"]?.jsonPrimitive?.booleanOrNull == true
        Text(if (isActive) "사용 중" else "비활성")
        if (user.text("role") != "admin") {
            OutlinedButton(
                enabled = !isBusy(busy),
                onClick = {
                    perform(scope, busy, messageState) {
                        // The new value is the opposite of isActive as read when this card was
                        // composed, not a fresh read. The lists are then reloaded.
                        setUserActive(repository, user, usersState, requestsState, messageState)
                        // Clears the password input after the toggle and the reload succeed. If
                        // the server call throws, this line does not run.
                        passwordState.value = ""
                    }
                },
            ) { Text(if (isActive) "사용 중지" else "사용 허용") }
        }
        // For non-admin users only. A request id staged from an approval is dropped, so this reset
        // is not linked to any request.
        if (user.text("role") != "admin") {
            // This button changes nothing through the repository. It points resetUserState at this user
            // and clears requestIdState and the input, so the new password is typed into a separate
            // field.
            TextButton(
                enabled = !isBusy(busy),
                onClick = {
                    resetUserState.value = user
                    requestIdState.value = null
                    inputState.value = ""
                    messageState.value = "위 입력란에서 새 비밀번호를 지정해 주세요."
                },
            ) { Text("비밀번호 재설정") }
        }
    }
}

/**
 * One-line setters that the email and admin functions use to write Compose state through their
 * receiver.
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

/**
 * Named read and write helpers for the device-email state objects, used by sendEmail and
 * verifyEmail.
 */
private fun emailInput(state: MutableState<String>): String = state.value
private fun codeInput(state: MutableState<String>): String = state.value
private fun mailSent(state: MutableState<Boolean>): Boolean = state.value
private fun setMailSent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun resendAt(state: MutableLongState): Long = state.longValue
private fun resendSeconds(state: MutableIntState): Int = state.intValue
private fun resendEstimated(state: MutableState<Boolean>): Boolean = state.value
private fun setResendEstimated(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun verifyAt(state: MutableLongState): Long = state.longValue
private fun verifySeconds(state: MutableIntState): Int = state.intValue
private fun verifyEstimated(state: MutableState<Boolean>): Boolean = state.value
private fun setVerifyEstimated(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun helpOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setHelpOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun message(state: MutableState<String>): String = state.value
private fun action(state: MutableState<String?>): String? = state.value

/**
 * Runs the send step for DeviceEmailScreen. It receives the state objects rather than values, so
 * results land in the screen's state even after recomposition.
 */
private fun sendEmail(
    scope: CoroutineScope,
    actionState: MutableState<String?>,
    resendAtState: MutableLongState,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    repository: MemoRepository,
    codeState: MutableState<String>,
    mailSentState: MutableState<Boolean>,
    helpOpenState: MutableState<Boolean>,
    resendSecondsState: MutableIntState,
    resendEstimatedState: MutableState<Boolean>
) {
    // Checks the wall clock directly against the deadline, so a click cannot get through even if
    // the second count has not ticked to zero yet. A pending send or verify also blocks it.
    if (action(actionState) != null || System.currentTimeMillis() < resendAt(resendAtState)) return
    // Surrounding spaces are trimmed before the address is sent.
    val email = emailInput(emailState).trim()
    // Marked as pending before launching, so busy becomes true on this click and a second click is
    // caught by the guard above.
    actionState.adminSetNullableString("send")
    messageState.deviceEmailSetString("")
    scope.launch {
        try {
            repository.sendDeviceEmail(email)
            // After a successful send, a non-blank address held by the repository replaces the
            // input. Otherwise the trimmed input is kept.
            emailState.deviceEmailSetString(repository.pendingEmail?.takeIf { it.isNotBlank() } ?: email)
            codeState.deviceEmailSetString("")
            setMailSent(mailSentState, true)
            setHelpOpen(helpOpenState, false)
            // With emailResendAfterSeconds at 0 the deadline becomes now, and the countdown
            // settles at 0 at once. With 60 it becomes now + 60,000 ms.
            resendAtState.deviceEmailSetLong(System.currentTimeMillis() + repository.emailResendAfterSeconds * 1000)
            // Sets the count right away so the send buttons are disabled before the countdown
            // effect's first pass.
            resendSecondsState.deviceEmailSetInt(repository.emailResendAfterSeconds.toInt())
            setResendEstimated(resendEstimatedState, false)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope still stops the coroutine. The
            // finally block still clears the pending action.
            throw cancelled
        } catch (error: Exception) {
            val notice = userNotice(error, "인증메일을 보내지 못했습니다. 잠시 후 다시 시도해 주세요.")
            messageState.deviceEmailSetString(notice.message)
            // Only a positive server wait moves the deadline. Example: 30 seconds gives now +
            // 30,000 ms and a count of 30. A wait of 0 keeps any earlier deadline.
            if (notice.retryAfterSeconds > 0) {
                resendAtState.deviceEmailSetLong(System.currentTimeMillis() + notice.retryAfterSeconds * 1000)
                resendSecondsState.deviceEmailSetInt(notice.retryAfterSeconds.toInt())
                setResendEstimated(resendEstimatedState, notice.estimated)
            }
        } finally {
            // Runs on success, failure and cancellation, so the screen never stays locked in the
            // "send" state.
            actionState.adminSetNullableString(null)
        }
    }
}

private fun verifyEmail(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    actionState: MutableState<String?>,
    mailSentState: MutableState<Boolean>,
    codeState: MutableState<String>,
    verifyAtState: MutableLongState,
    messageState: MutableState<String>,
    repository: MemoRepository,
    onVerified: () -> Unit,
    verifySecondsState: MutableIntState,
    verifyEstimatedState: MutableState<Boolean>
) {
    // Verifying requires step two and no running request.
    if (action(actionState) != null || !mailSent(mailSentState)) return
    val code = codeInput(codeState)
    // At least six digits are needed, matching the button, and no wait from an earlier failed
    // check may still be running.
    if (code.length < 6 || System.currentTimeMillis() < verifyAt(verifyAtState)) return
    actionState.adminSetNullableString("verify")
    messageState.deviceEmailSetString("")
    keyboard?.hide()
    scope.launch {
        try {
            repository.verifyDeviceEmail(code)
            // The code is cleared before onVerified is called, so it is already gone by the time
            // the caller reacts.
            codeState.deviceEmailSetString("")
            onVerified()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            val notice = userNotice(error, "인증번호를 확인해 주세요.")
            messageState.deviceEmailSetString(notice.message)
            // A failed check with a positive wait sets the verify deadline and count. For example,
            // 120 seconds gives now + 120,000 ms. Without a wait the code can be retried at once.
            if (notice.retryAfterSeconds > 0) {
                verifyAtState.deviceEmailSetLong(System.currentTimeMillis() + notice.retryAfterSeconds * 1000)
                verifySecondsState.deviceEmailSetInt(notice.retryAfterSeconds.toInt())
                setVerifyEstimated(verifyEstimatedState, notice.estimated)
            }
        } finally {
            actionState.adminSetNullableString(null)
        }
    }
}

/**
 * Reads a field as text. A missing key or JSON null gives "", a number such as 5 gives "5", and an
 * object or array value makes jsonPrimitive throw.
 */
fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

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
    // createdUser chooses the mode. null creates an account from the typed username, while a user
    // object switches to changing that user's password.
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
        // A password is always required. A username is required only when no user is set, as in
        // create mode.
        val createEnabled = !isBusy && newPassword.isNotBlank() && (createdUser != null || username.isNotBlank())
        Button(
            onClick = {
                perform(scope, busyState, errorState) {
                    val user = if (createdUser == null) {
                        // The username is trimmed and lower-cased before sending, so " Kim " is
                        // created as "kim". The user object from the response becomes the current
                        // user, or null if the response has none.
                        repository.adminAction(buildJsonObject { put("action", "create_user"); put("username", username.trim().lowercase()); put("password", newPassword) })["user"]?.jsonObject
                    } else {
                        // A reset keeps the same user object and ignores the response body.
                        repository.adminAction(buildJsonObject { put("action", "reset_password"); put("userId", createdUser.text("id")); put("password", newPassword) }).let { createdUser }
                    }
                    onCreatedUserChange(user)
                    // The password typed before the call is passed on before the fields are
                    // cleared. This lines up with the invitation card's one-time temporary
                    // password.
                    onTemporaryPasswordChange(newPassword)
                    onUsernameChange("")
                    onPasswordChange("")
                }
            },
            enabled = createEnabled
        ) {
            Text(if (createdUser == null) "계정 생성" else "비밀번호 변경")
        }
        // Leaves password-change mode and clears every input and the reported password.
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

private suspend fun refreshAdminData(
    repository: MemoRepository,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    // Reloads both lists. The completion message is set only when that reload does not throw.
    refresh(repository, usersState, requestsState)
    messageState.value = "새로고침 완료"
}

private suspend fun rejectAdminRequest(
    repository: MemoRepository,
    request: JsonObject,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    // Sends the request's "id" field. The lists are reloaded before the message is set.
    repository.adminAction(buildJsonObject {
        put("action", "reject_request")
        put("requestId", request.text("id"))
    })
    refresh(repository, usersState, requestsState)
    messageState.value = "요청을 반려했습니다."
}

private suspend fun setUserActive(
    repository: MemoRepository,
    user: JsonObject,
    usersState: MutableState<List<JsonObject>>,
    requestsState: MutableState<List<JsonObject>>,
    messageState: MutableState<String>
) {
    repository.adminAction(buildJsonObject {
        put("action", "set_active")
        put("userId", user.text("id"))
        // Toggles the user's current active flag
        put("isActive", user["is_active"]?.jsonPrimitive?.booleanOrNull != true)
    })
    refresh(repository, usersState, requestsState)
    messageState.value = "사용 상태를 변경했습니다."
}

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
    // Reads the selection once, so the payload and the branch below stay consistent even if the
    // state changes during the call.
    val resetUser = resetUserState.value
    // Without a selected user a new account is created, otherwise that user's password is reset
    val nextPayload = buildJsonObject {
        put("action", if (resetUser == null) "create_user" else "reset_password")
        // Create mode sends the trimmed, lower-cased username, while reset mode sends the selected
        // user's id instead.
        put(if (resetUser == null) "username" else "userId", if (resetUser == null) usernameState.value.trim().lowercase() else resetUser.text("id"))
        put("password", passwordState.value)
        // The request id is added only when an approval staged one, so a plain create or reset
        // sends no requestId.
        requestIdState.value?.let { put("requestId", it) }
    }
    val result = repository.adminAction(nextPayload)
    // The inputs and selection are cleared only after adminAction returns. A thrown error leaves
    // them so the admin can retry.
    passwordState.value = ""
    requestIdState.value = null
    resetUserState.value = null
    usernameState.value = ""
    refresh(repository, usersState, requestsState)
    // Success text appears only when the response has a boolean "ok" that is true. Anything else
    // asks the admin to check the result.
    messageState.value = if (result["ok"]?.jsonPrimitive?.booleanOrNull == true) "처리되었습니다." else "요청 결과를 확인해 주세요."
}

/**
 * Holds fixed composable lambdas as single shared instances, passed as titles, labels and button
 * content. The RowScope ones are invoked with the button's row scope as receiver.
 */
object ComposableSingletonsAdminScreens {
    internal val confirmEmailTitle = @Composable {
        Text("첫 단말기 이메일 확인")
    }

    internal val adminEmailLabel = @Composable {
        Text("관리자 이메일")
    }

    internal val otherAccountLoginButton: @Composable RowScope.() -> Unit = {
        Text("다른 계정으로 로그인")
    }

    internal val emailVerificationCodeLabel = @Composable {
        Text("메일의 인증번호")
    }

    internal val reenterEmailButton: @Composable RowScope.() -> Unit = {
        Text("이메일 주소 다시 입력")
    }

    internal val loginWithOtherAccount: @Composable RowScope.() -> Unit = {
        Text("다른 계정으로 로그인")
    }

    internal val backToNoteButton: @Composable RowScope.() -> Unit = {
        Text("노트로 돌아가기")
    }

    internal val refreshOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("새로고침")
    }

    internal val idLabel = @Composable {
        Text("아이디")
    }

    internal val resetInputButton: @Composable RowScope.() -> Unit = {
        Text("입력 초기화")
    }

    internal val prepareProcessingButton: @Composable RowScope.() -> Unit = {
        Text("처리 준비")
    }

    internal val rejectOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("반려")
    }

    internal val changePasswordButton: @Composable RowScope.() -> Unit = {
        Text("비밀번호 변경")
    }
}
