package com.norredex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.retryWaitText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // The address is prefilled from the repository and falls back to empty when none is pending.
    var email by rememberSaveable { mutableStateOf(repository.pendingEmail ?: "") }
    var code by rememberSaveable { mutableStateOf("") }
    var mailSent by rememberSaveable { mutableStateOf(false) }
    // An absolute wall-clock target is saved rather than the seconds left, so the wait survives
    // recreation. `resendSeconds` is then recomputed from it.
    var resendAtMillis by rememberSaveable {
        mutableLongStateOf(
            if (repository.emailResendAfterSeconds > 0) {
                System.currentTimeMillis() + repository.emailResendAfterSeconds * 1_000
            } else 0L
        )
    }
    // Plain `remember` is enough here because the countdown effect always derives this value from
    // `resendAtMillis`.
    var resendSeconds by remember { mutableIntStateOf(0) }
    var sendAgain by rememberSaveable { mutableStateOf(false) }
    var verifyAtMillis by rememberSaveable { mutableLongStateOf(0L) }
    var verifySeconds by remember { mutableIntStateOf(0) }
    var verifyWait by rememberSaveable { mutableStateOf(false) }
    var showEmailHelp by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf<String?>(null) }
    val busy = pending != null

    // Count down once per second, rounding the remaining time up to whole seconds.
    LaunchedEffect(resendAtMillis) {
        // A do-while runs the body at least once, so a target of 0 or one already passed sets the
        // seconds to 0 at once. A new target cancels this loop and starts a fresh one.
        do {
            // Rounds up, so 1,500 ms left gives (1,500 + 999) / 1,000 = 2 and 1 ms gives 1. A
            // target in the past goes negative and is clamped to 0.
            resendSeconds = ((resendAtMillis - System.currentTimeMillis() + 999) / 1_000).coerceAtLeast(0L).toInt()
            if (resendSeconds > 0) delay(1_000)
        } while (resendSeconds > 0)
    }
    // Keyed on `mailSent`, so focus and keyboard come back each time step two appears. The effect
    // runs after composition, when the focused field already exists.
    LaunchedEffect(mailSent) {
        if (mailSent) {
            codeFocusRequester.requestFocus()
            keyboard?.show()
        }
    }
    LaunchedEffect(verifyAtMillis) {
        do {
            verifySeconds = ((verifyAtMillis - System.currentTimeMillis() + 999) / 1_000).coerceAtLeast(0L).toInt()
            if (verifySeconds > 0) delay(1_000)
        } while (verifySeconds > 0)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { AdminTopBarTitle() },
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
            if (!mailSent) {
                Text("이 단말기에서 처음 한 번 이메일을 확인하면 이후 자동으로 로그인합니다.")
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.take(254) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    readOnly = !repository.canEditEmail,
                    label = { EmailFieldLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                Button(
                    onClick = {
                        sendDeviceVerificationEmail(
                            scope, { pending = it }, { resendAtMillis = it }, email,
                            { status = it }, repository, { code = it }, { mailSent = it },
                            { showEmailHelp = it }, { resendSeconds = it }, { sendAgain = it }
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
                    Text(
                        when {
                            pending == "send" -> "인증메일 전송 중…"
                            resendSeconds > 0 -> "잠시 후 다시 보내기"
                            else -> "인증메일 보내기"
                        }
                    )
                }
                TextButton(onClick = onLogout, enabled = !busy) {
                    LogoutLabel()
                }
            } else {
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
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(10) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(codeFocusRequester),
                    enabled = !busy,
                    label = { CodeFieldLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Button(
                    onClick = {
                        verifyDeviceEmailCode(
                            keyboard, scope, { pending = it }, { mailSent = it },
                            code, { verifyAtMillis = it }, { status = it },
                            repository, onVerified, { verifySeconds = it }, { verifyWait = it }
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
                // Resending from step two has no spinner of its own on a button, so progress is
                // shown here.
                if (pending == "send") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("인증메일을 다시 보내고 있습니다…", color = NotePalette.main)
                    }
                }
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
                            sendDeviceVerificationEmail(
                                scope, { pending = it }, { resendAtMillis = it }, email,
                                { status = it }, repository, { code = it }, { mailSent = it },
                                { showEmailHelp = it }, { resendSeconds = it }, { sendAgain = it }
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && resendSeconds == 0
                    ) {
                        Text(if (resendSeconds > 0) "재발송 대기 중" else "인증메일 다시 보내기")
                    }
                    // The option to change the address is shown only when the repository allows
                    // editing.
                    if (repository.canEditEmail) {
                        TextButton(
                            onClick = {
                                mailSent = false; code = ""; status = ""; showEmailHelp = false
                            },
                            enabled = !busy
                        ) {
                            EditEmailLabel()
                        }
                    }
                    TextButton(onClick = onLogout, enabled = !busy) {
                        LogoutLabel()
                    }
                }
            }
            if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
            if (resendSeconds > 0) {
                Text("메일 요청: ${retryWaitText(resendSeconds, sendAgain)}", color = NotePalette.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (verifySeconds > 0) {
                Text("인증 확인: ${retryWaitText(verifySeconds, verifyWait)}", color = NotePalette.muted, style = MaterialTheme.typography.bodySmall)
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
    setSendRateLimited: (Boolean) -> Unit
) {
    // The target is also set before the request, so the resend buttons are already held back when
    // `pending` clears.
    if (repository.emailResendAfterSeconds > 0) {
        setResendAtMillis(System.currentTimeMillis() + repository.emailResendAfterSeconds * 1_000)
    }
    // `pending` is set before the coroutine starts, so every button bound to `busy` is disabled in
    // the same frame and a double tap cannot send twice.
    setPending("send")
    setStatus("")
    // The rate-limit flag is cleared before each request, so the wait text reflects only the
    // latest failure.
    setSendRateLimited(false)
    scope.launch {
        repository.sendDeviceVerificationEmail(email).fold(
            onSuccess = {
                setCode(""); setMailSent(true); setShowEmailHelp(false)
                setResendSeconds(0)
                setStatus("인증메일을 보냈습니다. 스팸함도 확인해 주세요.")
            },
            onFailure = {
                setStatus(it.message ?: "인증메일 발송 실패")
                setResendSeconds(nextRetrySeconds(it.message)); setSendRateLimited(repository.lastRetryWasRateLimit)
            }
        )
        // The target is set again after the request, from the value read then, so the wait counts
        // from the end of the request rather than from the tap.
        if (repository.emailResendAfterSeconds > 0) {
            setResendAtMillis(System.currentTimeMillis() + repository.emailResendAfterSeconds * 1_000)
        }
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
    setVerifyWait: (Boolean) -> Unit
) {
    keyboard?.hide()
    setPending("verify")
    setStatus("")
    // This is cleared for the same reason as the send flag: only the newest failure decides the
    // wait wording.
    setVerifyWait(false)
    scope.launch {
        repository.verifyDeviceEmail(code).fold(
            onSuccess = { onVerified() },
            onFailure = {
                setStatus(it.message ?: "이메일 인증 실패")
                val waitSeconds = nextRetrySeconds(it.message)
                setVerifySeconds(waitSeconds)
                setVerifyAtMillis(System.currentTimeMillis() + waitSeconds * 1_000L)
                setVerifyWait(repository.lastRetryWasRateLimit)
            }
        )
        // This runs after both branches, including after `onVerified()`, so `pending` never stays
        // set once the call returns.
        setPending(null)
    }
}
