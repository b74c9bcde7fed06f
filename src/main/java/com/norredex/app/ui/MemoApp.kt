/*
 * Builds the app's root UI: a Material theme from NotePalette, text-drawn icons, the brand title,
 * and NorreDexApp, which shows one screen at a time from a shared Screen state. NorreDexApp owns
 * that state and the login-retry, chat and message state, and hands them to suspend helpers
 * started from LaunchedEffects (session restore, retry countdown, chat request, account watch) and
 * from button clicks (sign-in, account request, connection setup). Those helpers change the screen
 * by writing to the same MutableState that the `when` block reads. The login and request screens
 * share AccountForm, and the chat overlay and device-name prompt are drawn over any signed-in
 * screen.
 */
package com.norredex.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.chat.ChatScreen
import com.norredex.app.chat.DeviceNamePrompt
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.data.retryWaitText
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

/**
 * Only the listed colors come from NotePalette; error and the rest keep the light-scheme defaults,
 * and the request screen's error text reads that default through MaterialTheme.colorScheme.error.
 */
@Composable
fun NorreDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = NotePalette.main,
            secondary = NotePalette.navy,
            tertiary = NotePalette.gold,
            background = NotePalette.background,
            surface = NotePalette.paper,
            onSurface = NotePalette.ink,
            onBackground = NotePalette.ink,
            outline = NotePalette.border,
        ),
        content = content,
    )
}

/** The word each glyph shows: a plain placeholder for the icon art, readable on its own. */
private fun NoteGlyph.word(): String = when (this) {
    // This is a `when` expression with no else branch, so every glyph needs its own case here; a
    // new NoteGlyph entry will not compile until it is mapped.
    NoteGlyph.Back -> "뒤로"
    NoteGlyph.Settings -> "설정"
    NoteGlyph.Folder -> "폴더"
    // This filled star is the word for the active state; NoteIcon swaps in the hollow star itself
    // when filled is false, so that case is not handled here.
    NoteGlyph.Star -> "★"
    NoteGlyph.ChevronDown -> "▼"
    NoteGlyph.ChevronUp -> "▲"
    NoteGlyph.Attachment -> "첨부"
    NoteGlyph.More -> "⋯"
    NoteGlyph.Notebook -> "노트"
    NoteGlyph.Plus -> "＋"
    NoteGlyph.Check -> "✓"
    NoteGlyph.Ruled -> "줄"
    NoteGlyph.Plain -> "빈"
    NoteGlyph.Trash -> "삭제"
    NoteGlyph.Keyboard -> "자판"
    NoteGlyph.Share -> "공유"
    NoteGlyph.Download -> "저장"
    NoteGlyph.Refresh -> "새로"
    NoteGlyph.Photos -> "사진"
    NoteGlyph.Exit -> "종료"
    NoteGlyph.Undo -> "↶"
    NoteGlyph.Redo -> "↷"
    NoteGlyph.Chat -> "채팅"
    NoteGlyph.Bell -> "알림"
    NoteGlyph.People -> "사람"
    NoteGlyph.Close -> "✕"
}

/** Draws [glyph] in [tint]; [filled] marks the active state (a pinned star). */
@Composable
fun NoteIcon(
    glyph: NoteGlyph,
    modifier: Modifier = Modifier,
    tint: Color = NotePalette.ink,
    filled: Boolean = false,
) {
    // The same word becomes the content description and the drawn text, so the description stays
    // the same whether or not a star is filled.
    val word = glyph.word()
    Box(
        modifier.size(22.dp).semantics { contentDescription = word },
        contentAlignment = Alignment.Center,
    ) {
        // The box is fixed at 22 dp. With maxLines = 1, StepBased autoSize uses the largest step
        // from 14 sp down to 6 sp that still fits, so one-symbol glyphs such as "✓" stay large
        // while two-syllable words such as "새로" shrink to fit.
        BasicText(
            text = if (glyph == NoteGlyph.Star && !filled) "☆" else word,
            style = TextStyle(
                color = tint,
                fontWeight = if (filled) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 6.sp, maxFontSize = 14.sp),
        )
    }
}

@Composable
fun NoteBrand(compact: Boolean = false) {
    // The compact 20 sp size fills the top-bar title slots through the shared singletons, and the
    // 28 sp default is used on the restoring screen.
    Text(
        text = "NorreDex",
        fontWeight = FontWeight.Bold,
        fontSize = if (compact) 20.sp else 28.sp,
    )
}

/** Top-bar action that closes the app. */
@Composable
fun RowScope.NoteExitButton() {
    // The safe cast gives null when the context is not an Activity, and then the click does
    // nothing. finishAffinity closes this activity and the activities below it in the task that
    // share its affinity.
    val activity = LocalContext.current as? Activity
    IconButton(onClick = { activity?.finishAffinity() }) {
        ComposableSingletonsMemoApp.exitIcon()
    }
}

@Composable
fun NorreDexApp(
    repository: MemoRepository,
    noteId: String?,
    newNote: Boolean,
    noteFolder: String?,
    chatRequest: Pair<String, Long>?,
) {
    // Every screen starts at Restoring, so the spinner shows until restoreSession, which receives
    // this state, moves it on. These values use remember, not rememberSaveable, so a recreated
    // activity starts again from Restoring and runs the restore once more.
    val screen = remember { mutableStateOf<Screen>(Screen.Restoring) }
    val message = remember { mutableStateOf("") }
    // This holds the time login may be retried, with 0 before any wait. The countdown effect below
    // is keyed on it, so each new value restarts the countdown that feeds loginRetrySeconds.
    val loginRetryAt = remember { mutableLongStateOf(0L) }
    val loginRetrySeconds = remember { mutableIntStateOf(0) }
    val loginRetryEstimated = remember { mutableStateOf(false) }
    val loginBusy = remember { mutableStateOf(false) }
    val chatRoom = remember { mutableStateOf<String?>(null) }
    val chatVisible = remember { mutableStateOf(false) }
    // One notes state per signed-in user, kept across the viewer and work-list screens.
    val notes = remember(repository.currentUserId()) { NotesScreenState() }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once each time NorreDexApp enters composition and is not restarted
    // by later recompositions.
    LaunchedEffect(Unit) {
        restoreSession(repository, screen, message, loginRetryAt, loginRetrySeconds, loginRetryEstimated)
    }
    // If loginRetryAt changes while a countdown runs, that countdown is cancelled and a new one
    // starts from the new time.
    LaunchedEffect(loginRetryAt.longValue) { countdownLoginRetry(loginRetryAt, loginRetrySeconds) }
    // Pair compares by value, so an equal room and number arriving again does not rerun this; a
    // different pair cancels the previous run and starts a new one.
    LaunchedEffect(chatRequest) { applyChatRequest(chatRequest, chatRoom, chatVisible) }
    // The account watch runs while an account is signed in, whichever screen shows; its message goes to the notes status.
    val watching = screen.value.let { it == Screen.Notes || it == Screen.Admin || it is Screen.WorkList || it is Screen.Viewer } && !repository.localMode
    LaunchedEffect(watching, repository.currentUserId()) {
        // retryWhen subscribes to profileFlow again whenever retryAfterError returns true and
        // rethrows the error when it returns false; both the retry path and the collector report
        // through notes.status.
        if (watching) repository.profileFlow()
            .retryWhen { cause, _ -> retryAfterError(cause, notes.status) }
            .collect(AccountSessionCollector(null, repository, notes.status))
    }

    NorreDexTheme {
        Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) {
            // Binding the value to current lets the Request, WorkList and Viewer branches read
            // their own properties after the smart cast.
            when (val current = screen.value) {
                Screen.Restoring -> RestoringScreen(message.value)
                Screen.Login -> LoginScreen(
                    repository, screen, message, loginRetryAt, loginRetrySeconds, loginRetryEstimated, loginBusy,
                )
                is Screen.Request -> RequestScreen(repository, current, screen, message)
                Screen.DeviceEmail -> DeviceEmailScreen(
                    repository,
                    onVerified = { screen.value = Screen.Notes },
                    onLogout = { scope.launch { signOut(repository, screen) } },
                )
                Screen.Admin -> AdminScreen(repository, onBack = { screen.value = Screen.Notes })
                Screen.Notes -> NotesScreen(
                    repository, notes, screen, noteId, newNote, noteFolder, onOpenChat = { chatVisible.value = true },
                )
                is Screen.WorkList -> WorkListScreen(repository, current.note, current.initialFolder) {
                    screen.value = Screen.Notes
                }
                is Screen.Viewer -> NoteAttachmentViewer(
                    repository, current.attachments, current.attachment, current.bytes, onBack = { screen.value = Screen.Notes },
                )
            }
            // The chat lies over the signed-in screens until it is closed; local notes have no chat.
            val chatOwner = repository.currentUserId().takeUnless { repository.localMode }
            // Any screen not named here counts as signed in, so a new Screen type gets the chat
            // overlay and name prompt unless it is added to this list.
            val signedIn = screen.value.let { it != Screen.Restoring && it != Screen.Login && it != Screen.DeviceEmail && it !is Screen.Request }
            if (chatVisible.value && signedIn && chatOwner != null) {
                // This is drawn after the `when` block inside the same Surface, so it is composed
                // on top of the current screen.
                ChatScreen(chatOwner, chatRoom, onClose = { chatVisible.value = false })
            }
            // The prompt gets the nullable owner, so in local mode it is still called, with null.
            if (signedIn) DeviceNamePrompt(chatOwner)
        }
    }
}

@Composable
private fun RestoringScreen(message: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NoteBrand()
        CircularProgressIndicator(color = NotePalette.main)
        if (message.isNotBlank()) Text(message, color = NotePalette.muted, textAlign = TextAlign.Center)
    }
}

@Composable
private fun LoginScreen(
    repository: MemoRepository,
    screen: MutableState<Screen>,
    message: MutableState<String>,
    loginRetryAt: MutableLongState,
    loginRetrySeconds: MutableIntState,
    loginRetryEstimated: MutableState<Boolean>,
    loginBusy: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Username and password use rememberSaveable and survive configuration changes; settingsOpen
    // and the connection fields use remember and are lost with the activity.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var settingsOpen by remember { mutableStateOf(false) }
    // The fields are seeded once from the configured connection, so later edits to
    // SupabaseProvider do not reach an already composed form.
    val url = remember { mutableStateOf(SupabaseProvider.configuredUrl) }
    val key = remember { mutableStateOf(SupabaseProvider.configuredKey) }
    val connectionMessage = remember { mutableStateOf("") }
    // This is derived on every recomposition, so the login button enables itself again once the
    // countdown writes 0.
    val waiting = loginRetrySeconds.intValue > 0

    AccountForm(ComposableSingletonsMemoApp.loginBrandTitle, ComposableSingletonsMemoApp.loginExitAction) {
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loginBusy.value,
            label = ComposableSingletonsMemoApp.idOrEmailLabel,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loginBusy.value,
            label = ComposableSingletonsMemoApp.passwordLabel,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // loginBusy is set before the launch so the fields and buttons disable in the next frame.
        // Nothing in this file sets it back to false; only signIn receives it.
        Button(
            onClick = {
                loginBusy.value = true
                message.value = ""
                scope.launch {
                    signIn(
                        repository, username, password, message, screen,
                        loginRetryAt, loginRetrySeconds, loginRetryEstimated, loginBusy,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loginBusy.value && !waiting,
        ) {
            Text(if (loginBusy.value) "로그인 중…" else "로그인")
        }
        if (message.value.isNotBlank()) Text(message.value, color = NotePalette.ink)
        if (waiting) {
            Text(
                retryWaitText(loginRetrySeconds.intValue, loginRetryEstimated.value),
                color = NotePalette.muted,
            )
        }
        // Local mode goes straight to Notes without calling signIn, and the account watch in
        // NorreDexApp stays off because localMode is true.
        OutlinedButton(
            onClick = {
                repository.useLocal()
                message.value = ""
                screen.value = Screen.Notes
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loginBusy.value,
            content = ComposableSingletonsMemoApp.useLocalNotesOutlinedButton,
        )
        TextButton(
            onClick = { settingsOpen = true },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMemoApp.supabaseConnectionSettingsButton,
        )
        // RequestScreen checks only for "password_reset", so any other type, including "account",
        // shows the account-creation heading.
        TextButton(
            onClick = { message.value = ""; screen.value = Screen.Request("account") },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMemoApp.accountCreationRequestButton,
        )
        TextButton(
            onClick = { message.value = ""; screen.value = Screen.Request("password_reset") },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMemoApp.passwordResetRequestButton,
        )
    }

    if (settingsOpen) {
        // Save neither closes the dialog nor hands settingsOpen to configureSupabase, so the
        // dialog stays open until it is dismissed or cancelled, and any message configureSupabase
        // writes shows inside it in the error color.
        AlertDialog(
            onDismissRequest = { settingsOpen = false },
            title = ComposableSingletonsMemoApp.syncConnectionTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = url.value,
                        onValueChange = { url.value = it },
                        label = ComposableSingletonsMemoApp.projectUrlLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = key.value,
                        onValueChange = { key.value = it },
                        label = ComposableSingletonsMemoApp.publishableKeyLabel,
                        singleLine = true,
                    )
                    if (connectionMessage.value.isNotBlank()) {
                        Text(connectionMessage.value, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        connectionMessage.value = ""
                        scope.launch { configureSupabase(context, url, key, connectionMessage) }
                    },
                    content = ComposableSingletonsMemoApp.syncConnectionSaveButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { settingsOpen = false },
                    content = ComposableSingletonsMemoApp.syncConnectionCancelButton,
                )
            },
        )
    }
}

@Composable
private fun RequestScreen(
    repository: MemoRepository,
    request: Screen.Request,
    screen: MutableState<Screen>,
    message: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    var username by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var requestMessage by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    AccountForm(ComposableSingletonsMemoApp.requestBrandTitle, ComposableSingletonsMemoApp.requestExitAction) {
        TextButton(
            onClick = { message.value = ""; screen.value = Screen.Login },
            content = ComposableSingletonsMemoApp.requestBackButton,
        )
        Text(
            if (request.type == "password_reset") "비밀번호 재설정 요청" else "아이디 생성 요청",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        // take(32) silently cuts longer input, pasted text included. The limits count UTF-16
        // characters: 32, 80 and 160 for the single-line fields and 500 for the message.
        OutlinedTextField(
            value = username,
            onValueChange = { username = it.take(32) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = ComposableSingletonsMemoApp.requestedIdLabel,
            singleLine = true,
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = ComposableSingletonsMemoApp.requesterNameLabel,
            singleLine = true,
        )
        OutlinedTextField(
            value = contact,
            onValueChange = { contact = it.take(160) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = ComposableSingletonsMemoApp.adminReplyContactLabel,
            placeholder = ComposableSingletonsMemoApp.adminReplyContactPlaceholder,
            singleLine = true,
        )
        OutlinedTextField(
            value = requestMessage,
            onValueChange = { requestMessage = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = ComposableSingletonsMemoApp.messageToAdminLabel,
            minLines = 3,
        )
        // This shared message is shown in the error color here but in ink on the login screen;
        // every navigation button clears it first so one screen's text does not carry into the
        // other.
        if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
        // busy is reset in finally, so the form enables again even when submitAccountRequest
        // throws.
        Button(
            onClick = {
                busy = true
                scope.launch {
                    try {
                        submitAccountRequest(
                            repository, request, username, name, contact, requestMessage, message, screen,
                        )
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            content = ComposableSingletonsMemoApp.sendRequestButton,
        )
        OutlinedButton(
            onClick = { message.value = ""; screen.value = Screen.Login },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            content = ComposableSingletonsMemoApp.requestCancelOutlinedButton,
        )
    }
}

/** The bar and scrolling form column that the login and request screens share. */
@Composable
private fun AccountForm(
    title: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bar sets its window insets to zero because the Surface in NorreDexApp already applies
    // safeDrawingPadding; keeping the default insets would pad the bar twice.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = title,
            actions = actions,
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = NotePalette.main,
                titleContentColor = Color.White,
            ),
        )
        // weight(1f) bounds the scrolling column to the height left under the bar, which
        // verticalScroll needs. The padding comes after verticalScroll, so it sits inside the
        // scrolled content and scrolls with it instead of staying fixed around the viewport.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
