package com.norredex.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.userMessage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The editor's snapshot, compared with the baseline to tell unsaved edits: index 0 is the title,
 * 1 the content.
 */
internal fun currentNoteEditorSignature(
    title: State<String>,
    content: State<String>,
    folder: State<String>,
    color: State<String>,
    pinned: State<Boolean>,
    paperStyle: State<String>,
): List<String> = listOf(title.value, content.value, folder.value, color.value, pinned.value.toString(), paperStyle.value)

/** Line endings as the editor keeps them: "\r\n" and a lone "\r" become "\n". */
internal fun String.normalizeNoteText(): String = replace("\r\n", "\n").replace('\r', '\n')

/** The first line with text, trimmed and cut to the 200 characters a title holds; "" if none. */
internal fun noteFirstLine(content: String): String =
    content.normalizeNoteText().lineSequence().map(String::trim).firstOrNull(String::isNotEmpty).orEmpty().take(200)

/**
 * A title that the save derived from the body (its first line, or "새 메모" for an empty one); the
 * editor shows such a note with an empty title field.
 */
internal fun noteUsesAutomaticTitle(note: NoteDto): Boolean =
    note.kind == "note" && note.title == noteFirstLine(note.content).ifBlank { "새 메모" }

/** Note colours: the stored value, the chip label and the paper it gives. */
internal val noteColors = listOf(
    Triple("default", "기본", NotePalette.paper),
    Triple("yellow", "노랑", Color(0xFFFFF2C5)),
    Triple("blue", "파랑", Color(0xFFDCEBFF)),
    Triple("green", "초록", Color(0xFFDDF2E9)),
    Triple("pink", "분홍", Color(0xFFFFE4ED)),
)

internal fun notePaper(color: String): Color = noteColors.firstOrNull { it.first == color }?.third ?: NotePalette.paper

/** Puts [note] in the editor; work lists and macros open as a work list instead. */
internal fun openNote(state: NotesScreenState, screen: MutableState<Screen>, scope: CoroutineScope, repository: MemoRepository, note: NoteDto) {
    if (note.kind in setOf("worklist", "macro")) {
        screen.value = Screen.WorkList(note, note.folder)
        return
    }
    state.selected.value = note
    state.title.value = if (noteUsesAutomaticTitle(note)) "" else note.title
    state.content.value = note.content.normalizeNoteText()
    state.folder.value = note.folder
    state.color.value = note.color
    state.pinned.value = note.pinned
    state.paperStyle.value = note.paperStyle
    state.baseline.value = state.signature()
    state.editHistory.reset(state.baseline.value)
    state.attachments.value = emptyList()
    state.selectedTreeKey.value = "note:${note.id}"
    state.status.value = ""
    state.editorVisible.value = true
    scope.launch {
        runCatching { repository.listAttachments(note.id) }
            .onSuccess { if (state.selected.value?.id == note.id) state.attachments.value = it }
    }
}

/** An empty editor for a note in [folder]; on the 작업노트 tab a new work list instead. */
internal fun startNewNote(state: NotesScreenState, screen: MutableState<Screen>, folder: String) {
    if (state.workTab.value) {
        screen.value = Screen.WorkList(null, folder)
        return
    }
    state.selected.value = null
    state.title.value = ""
    state.content.value = ""
    state.folder.value = folder
    state.color.value = "default"
    state.pinned.value = false
    state.paperStyle.value = "plain"
    state.baseline.value = state.signature()
    state.editHistory.reset(state.baseline.value)
    state.attachments.value = emptyList()
    state.status.value = ""
    state.editorVisible.value = true
    state.requestTyping.value = true
}

/** Creates or updates the open note with the version it was opened at; [onSaved] runs after a save. */
internal fun saveNote(state: NotesScreenState, scope: CoroutineScope, repository: MemoRepository, onSaved: () -> Unit = {}) {
    if (state.saving.value) return
    state.saving.value = true
    scope.launch {
        try {
            val current = state.selected.value
            val text = state.content.value
            val title = state.title.value.trim().ifBlank { noteFirstLine(text).ifBlank { "새 메모" } }
            val saved = if (current == null) {
                repository.createNote(title, text, state.folder.value, state.color.value, state.pinned.value, state.paperStyle.value)
            } else {
                repository.updateNote(
                    current.id, title, text, state.folder.value, state.color.value, state.pinned.value,
                    current.version, state.paperStyle.value,
                )
            }
            state.selected.value = saved
            state.notes.value = listOf(saved) + state.notes.value.filterNot { it.id == saved.id }
            state.baseline.value = state.signature()
            state.editHistory.saved(state.baseline.value)
            state.saveFailed.value = false
            state.status.value = "저장했습니다."
            onSaved()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.saveFailed.value = true
            state.status.value = userMessage(e, "저장하지 못했습니다. 잠시 후 다시 시도해 주세요.")
        } finally {
            state.saving.value = false
        }
    }
}

internal fun closeEditor(state: NotesScreenState) {
    state.editorVisible.value = false
    state.requestTyping.value = false
    state.saveFailed.value = false
    state.selected.value = null
    state.attachments.value = emptyList()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoteEditor(
    repository: MemoRepository,
    state: NotesScreenState,
    scope: CoroutineScope,
    onTrash: (NoteDto) -> Unit,
    onOpenViewer: (List<AttachmentDto>, AttachmentDto, ByteArray) -> Unit,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val inputs = remember { NoteInputBounds() }
    val imeOpen = rememberUpdatedState(WindowInsets.isImeVisible)
    val origin = remember { mutableStateOf(Offset.Zero) }
    val dismissInput = rememberUpdatedState(false)
    val dismissed = rememberUpdatedState { state.requestTyping.value = false }
    val contentFocus = remember { FocusRequester() }
    val history = state.editHistory
    val dirty = state.signature() != state.baseline.value
    val back = {
        focus.clearFocus()
        if (dirty && !state.saveFailed.value) saveNote(state, scope, repository) { closeEditor(state) } else closeEditor(state)
    }
    val undo = { history.undo()?.let(state::applySignature); Unit }
    val redo = { history.redo()?.let(state::applySignature); Unit }
    fun edit(key: String, change: () -> Unit) {
        change()
        history.record(state.signature(), key)
    }
    val attachMenu = remember { mutableStateOf(false) }
    val attachmentsExpanded = remember { mutableStateOf(true) }
    // A picked file goes to the open, saved note; one upload runs at a time.
    val attach = { uri: Uri? ->
        val owner = state.selected.value?.id
        if (uri != null && owner != null && !state.attaching.value) {
            state.attaching.value = true
            scope.launch {
                attachPickedFile(
                    repository, context, uri, owner, state.selected, state.attachments, state.attachmentNoteIds,
                    state.status, state.attaching,
                )
            }
        }
    }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { attach(it) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { attach(it) }

    BackHandler(onBack = back)
    LaunchedEffect(state.requestTyping.value) {
        if (state.requestTyping.value) {
            contentFocus.requestFocus()
            keyboard?.show()
        }
    }

    CompositionLocalProvider(LocalNoteInputBounds provides inputs) {
        Column(
            Modifier
                .fillMaxSize()
                .background(notePaper(state.color.value))
                .onGloballyPositioned { origin.value = it.boundsInRoot().topLeft }
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        awaitKeyboardDismiss(inputs, focus, keyboard, imeOpen, origin, dismissInput, dismissed)
                    }
                }
                .noteHistoryKeys(true, undo, redo),
        ) {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = back, enabled = !state.saving.value) { NoteIcon(NoteGlyph.Back, tint = Color.White) }
                },
                actions = {
                    NoteHistoryButtons(history.canUndo, history.canRedo, undo, redo)
                    IconButton(
                        onClick = {
                            if (state.requestTyping.value) {
                                focus.clearFocus()
                                keyboard?.hide()
                                state.requestTyping.value = false
                            } else {
                                state.requestTyping.value = true
                            }
                        },
                        modifier = noteKeyboardControl(Modifier),
                        content = ComposableSingletonsMemoApp.keyboardIcon,
                    )
                    TextButton(
                        onClick = { saveNote(state, scope, repository) },
                        enabled = dirty && !state.saving.value,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color.White,
                            disabledContentColor = Color.White.copy(alpha = .45f),
                        ),
                        content = ComposableSingletonsMemoApp.noteSaveButton,
                    )
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = NotePalette.main,
                    titleContentColor = Color.White,
                ),
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                IconButton(onClick = { edit("pinned") { state.pinned.value = !state.pinned.value } }) {
                    NoteIcon(NoteGlyph.Star, tint = if (state.pinned.value) NotePalette.gold else NotePalette.muted, filled = state.pinned.value)
                }
                NoteFolderIcon(state.folder.value, Modifier.size(22.dp, 20.dp), colorIndex = repository.folderColor(state.folder.value))
                Text(
                    state.folder.value.ifBlank { "메인 · 폴더 없이 저장" },
                    modifier = Modifier.weight(1f),
                    color = NotePalette.muted,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
                state.selected.value?.let { note ->
                    IconButton(onClick = { attachMenu.value = true }, enabled = !state.attaching.value) {
                        NoteIcon(NoteGlyph.Attachment, tint = NotePalette.muted)
                    }
                    IconButton(onClick = { onTrash(note) }, enabled = !state.saving.value) { NoteIcon(NoteGlyph.Trash, tint = NotePalette.muted) }
                }
            }
            if (state.status.value.isNotBlank()) {
                Text(state.status.value, Modifier.padding(horizontal = 16.dp), color = NotePalette.ink, fontSize = 13.sp)
            }
            OutlinedTextField(
                value = state.title.value,
                onValueChange = { value -> edit("title") { state.title.value = value.take(200) } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).noteTextInput(),
                placeholder = { Text(noteFirstLine(state.content.value).ifBlank { "제목" }, color = NotePalette.muted) },
                singleLine = true,
                textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, color = NotePalette.ink),
            )
            val ruled = state.paperStyle.value == "ruled"
            BasicTextField(
                value = state.content.value,
                onValueChange = { value -> edit("content") { state.content.value = value.normalizeNoteText().take(200_000) } },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .focusRequester(contentFocus)
                    .noteTextInput()
                    .semantics { contentDescription = "본문" }
                    .drawBehind {
                        if (ruled) {
                            val step = 27.sp.toPx()
                            var y = 16.dp.toPx() + step
                            while (y < size.height) {
                                drawLine(NotePalette.border.copy(alpha = .35f), Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
                                y += step
                            }
                        }
                    }
                    .padding(16.dp),
                textStyle = TextStyle(fontSize = 17.sp, lineHeight = 27.sp, color = NotePalette.ink),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            if (state.attachments.value.isNotEmpty()) {
                NoteAttachmentPanel(
                    repository, state.attachments.value, attachmentsExpanded.value,
                    enabled = !state.attaching.value && state.openingAttachment.value == null,
                    onToggle = { attachmentsExpanded.value = !attachmentsExpanded.value },
                    onOpen = { att ->
                        state.selected.value?.id?.let { owner ->
                            state.openingAttachment.value = att.id
                            scope.launch {
                                openAttachment(
                                    repository, att, true, owner, focus, keyboard, onOpenViewer, state.editorVisible,
                                    state.selected, state.requestTyping, state.attachments, state.status, state.openingAttachment,
                                )
                            }
                        }
                    },
                )
            }
        }
    }

    if (attachMenu.value) {
        ModalBottomSheet(onDismissRequest = { attachMenu.value = false }, containerColor = NotePalette.paper) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(
                    onClick = {
                        attachMenu.value = false
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMemoApp.attachImageGalleryButton,
                )
                TextButton(
                    onClick = {
                        attachMenu.value = false
                        filePicker.launch(
                            arrayOf(
                                "image/jpeg", "image/png", "image/webp",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMemoApp.attachMyFilesButton,
                )
                TextButton(
                    onClick = { attachMenu.value = false },
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsMemoApp.attachMenuDoneButton,
                )
            }
        }
    }
}

/** The note menu's colour and paper style chooser. */
@Composable
internal fun NoteAppearanceChips(color: String, paperStyle: String, onColor: (String) -> Unit, onStyle: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        noteColors.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (value, label, paper) ->
                    FilterChip(
                        selected = color == value,
                        onClick = { onColor(value) },
                        label = { Text(label, fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        leadingIcon = { Box(Modifier.size(14.dp).background(paper)) },
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(Triple("plain", NoteGlyph.Plain, "빈 종이"), Triple("ruled", NoteGlyph.Ruled, "줄 노트")).forEach { (value, glyph, label) ->
                FilterChip(
                    selected = paperStyle == value,
                    onClick = { onStyle(value) },
                    label = { Text(label, fontSize = 12.sp) },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { NoteIcon(glyph, Modifier.size(16.dp)) },
                )
            }
        }
    }
}
