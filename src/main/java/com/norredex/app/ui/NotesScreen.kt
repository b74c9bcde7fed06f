/*
 * Shows the notes as a folder tree with a note editor, and runs the tree's move, rename, trash,
 * refresh and folder actions against MemoRepository. All screen data lives in NotesScreenState,
 * which is held outside the composable, so the top-level helpers take its MutableStates and write
 * their results back into them, and that recomposes the screen. Notes arrive from repository flows
 * collected in LaunchedEffects, while user actions launch coroutines on the composition's scope.
 * Tree changes set treeBusy before they start and clear it in finally, and drops, renames,
 * refreshes and row gestures that check it hold off meanwhile. Each dialog is open while its
 * nullable state holds a value and closes when that state is set back to null.
 */
package com.norredex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.AppUpdateNotice
import com.norredex.app.chat.DeviceMessageSettingsRow
import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.userMessage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

/**
 * The notes screen's state. NorreDexApp keeps one per signed-in user, above its screens, so the
 * open editor survives a trip to the attachment viewer or a work list.
 */
internal class NotesScreenState {
    /**
     * Every note the repository returned, trashed ones included: the list view drops those with
     * deletedAt set, and the trash dialog shows only those.
     */
    val notes = mutableStateOf<List<NoteDto>>(emptyList())
    /**
     * Turns true after the first emission of notesFlow and stays true; it gates the widget extras
     * and is passed to the tree list.
     */
    val loaded = mutableStateOf(false)
    val savedFolders = mutableStateOf<List<String>>(emptyList())
    /**
     * Ids of notes that carry attachments; a tree row shows its attached mark when its note id is
     * in this set.
     */
    val attachmentNoteIds = mutableStateOf<Set<String>>(emptySet())
    /**
     * A counter bumped after folder colors change or folders are reloaded or relocated, so
     * composables that read it pick up the new folder colors.
     */
    val folderColorVersion = mutableIntStateOf(0)
    /**
     * False shows ordinary notes, true shows notes whose kind is "worklist" or "macro".
     */
    val workTab = mutableStateOf(false)
    /**
     * Folder path that new notes go into; "" stands for the top level.
     */
    val folderFilter = mutableStateOf("")
    /**
     * Tree selection as "note:<id>" or "folder:<path>"; null when nothing is selected.
     */
    val selectedTreeKey = mutableStateOf<String?>(null)
    /**
     * Paths of expanded folders; a nested folder only shows when its parents are in here too,
     * which is why openFolderPath adds every prefix.
     */
    val openedFolders = mutableStateOf<Set<String>>(emptySet())
    /**
     * Guard for tree changes: set before a move, rename or trash starts and cleared in finally, so
     * a second change or a refresh is refused meanwhile.
     */
    val treeBusy = mutableStateOf(false)
    /**
     * Item whose inline rename field is open; while it is set, row clicks, menus and drags are
     * ignored.
     */
    val renameTarget = mutableStateOf<NoteTreeDragItem?>(null)
    val renameValue = mutableStateOf("")
    val renameError = mutableStateOf("")
    /**
     * Path of the folder whose action menu dialog is open.
     */
    val folderMenu = mutableStateOf<String?>(null)
    /**
     * Messages from tree and menu actions; shown above the tree together with syncStatus, and only
     * while non-blank.
     */
    val status = mutableStateOf("")
    val syncStatus = mutableStateOf("")
    /**
     * True while refreshNotes runs; it disables the refresh button and blocks a second refresh.
     */
    val syncing = mutableStateOf(false)
    val saving = mutableStateOf(false)
    // The last save of the open note failed (such as a version conflict): back then leaves without saving.
    val saveFailed = mutableStateOf(false)
    val attaching = mutableStateOf(false)
    val editorVisible = mutableStateOf(false)
    /**
     * The note open in the editor, or null; refreshNotes reloads attachments only for this note.
     */
    val selected = mutableStateOf<NoteDto?>(null)
    val title = mutableStateOf("")
    val content = mutableStateOf("")
    val folder = mutableStateOf("")
    val color = mutableStateOf("default")
    val pinned = mutableStateOf(false)
    val paperStyle = mutableStateOf("plain")
    /**
     * Editor fields captured as a signature list, the same shape that signature() builds and
     * applySignature() reads.
     */
    val baseline = mutableStateOf<List<String>>(emptyList())
    val requestTyping = mutableStateOf(false)
    val attachments = mutableStateOf<List<AttachmentDto>>(emptyList())
    val openingAttachment = mutableStateOf<String?>(null)
    /**
     * Undo history of editor signatures; each entry is weighed as twice the total character count
     * of its fields.
     */
    val editHistory = NoteEditHistory<List<String>>(emptyList()) { entry -> entry.sumOf { it.length } * 2 }
    /** The widget extras (note, new note, folder) are applied once, after the first load. */
    var extrasApplied = false

    /**
     * The fields are passed in the order title, content, folder, color, pinned, paperStyle, the
     * same order applySignature reads back by index.
     */
    fun signature() = currentNoteEditorSignature(title, content, folder, color, pinned, paperStyle)

    /**
     * Needs at least six entries or the index reads throw; pinned is parsed with toBoolean, so
     * only "true", in any letter case, turns it on.
     */
    fun applySignature(value: List<String>) {
        title.value = value[0]
        content.value = value[1]
        folder.value = value[2]
        color.value = value[3]
        pinned.value = value[4].toBoolean()
        paperStyle.value = value[5]
    }
}

/** Opens [path] and each of its parents in the tree. */
private fun openFolderPath(path: String, openedFolders: MutableState<Set<String>>) {
    // For "a/b/c" this opens "a", "a/b" and "a/b/c"; an empty path gives only "", which the blank
    // filter drops, so nothing opens.
    val parts = path.split('/')
    openedFolders.value += parts.indices.map { parts.take(it + 1).joinToString("/") }.filter(String::isNotBlank)
}

/** After a folder moved from [old] to [new], the filter, selection and opened folders follow it. */
private fun followRelocatedFolder(
    old: String,
    new: String,
    folderFilter: MutableState<String>,
    selectedTreeKey: MutableState<String?>,
    openedFolders: MutableState<Set<String>>,
) {
    // The "$old/" check keeps sibling names apart: with old "a/b" and new "c/b", "a/b/x" becomes
    // "c/b/x" but "a/bc" stays as it is.
    fun convert(path: String) = if (path == old || path.startsWith("$old/")) new + path.removePrefix(old) else path
    folderFilter.value = convert(folderFilter.value)
    // Only folder keys are rewritten; "note:<id>" keys and null pass through unchanged.
    selectedTreeKey.value = selectedTreeKey.value?.let { key ->
        if (key.startsWith("folder:")) "folder:" + convert(key.removePrefix("folder:")) else key
    }
    // Mapping to a set merges any duplicates the conversion makes.
    openedFolders.value = openedFolders.value.map(::convert).toSet()
}

/**
 * Reloads the notes, saved folders, attachment index and the open note's attachments in one
 * coroutine, writing each result into its state as it arrives. A failing attachment index is
 * reported on its own and does not stop the rest; any other failure ends the refresh and goes to
 * reportSyncError.
 */
internal fun refreshNotes(
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    attaching: MutableState<Boolean>,
    treeBusy: MutableState<Boolean>,
    syncStatus: MutableState<String>,
    repository: MemoRepository,
    editHistory: NoteEditHistory<List<String>>,
    selected: MutableState<NoteDto?>,
    notes: MutableState<List<NoteDto>>,
    savedFolders: MutableState<List<String>>,
    attachmentNoteIds: MutableState<Set<String>>,
    folderColorVersion: MutableIntState,
    title: MutableState<String>,
    content: MutableState<String>,
    folder: MutableState<String>,
    color: MutableState<String>,
    pinned: MutableState<Boolean>,
    paperStyle: MutableState<String>,
    baseline: MutableState<List<String>>,
    attachments: MutableState<List<AttachmentDto>>,
) {
    // A refresh waits for running saves, uploads and tree changes.
    if (syncing.value || saving.value || attaching.value || treeBusy.value) return
    // Set before the launch, so a second tap in the same frame already meets the guard above.
    syncing.value = true
    // Clears the previous sync message so only errors from this run remain.
    syncStatus.value = ""
    scope.launch {
        try {
            // The editor is reconciled as a live update would: only without unsaved edits.
            NotesListCollector(editHistory, notes, selected, title, content, folder, color, pinned, paperStyle, baseline)
                .emit(repository.loadNotes())
            // Folders are reloaded after the notes, and the color counter is bumped so folder
            // colors are read again.
            savedFolders.value = repository.savedFolders()
            folderColorVersion.intValue++
            runCatching { repository.attachmentNoteIds() }
                .onSuccess { attachmentNoteIds.value = it }
                .onFailure { reportAttachmentIndexError(syncStatus, it) }
            // With no note open the attachment list is left unchanged.
            selected.value?.let { note -> attachments.value = repository.listAttachments(note.id) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not shown as a sync error.
            throw e
        } catch (e: Exception) {
            reportSyncError(e, syncStatus)
        } finally {
            // Always runs, so a failed refresh still re-enables the refresh button.
            syncing.value = false
        }
    }
}

/**
 * Moves a dragged note or folder into targetFolder. A note goes through NoteFolderMover; a folder
 * is relocated in the repository, and the filter, selection and opened folders follow its new
 * path. Only one tree change runs at a time because of treeBusy.
 */
internal fun dropTreeItem(
    status: MutableState<String>,
    repository: MemoRepository,
    folderFilter: MutableState<String>,
    selectedTreeKey: MutableState<String?>,
    openedFolders: MutableState<Set<String>>,
    scope: CoroutineScope,
    treeBusy: MutableState<Boolean>,
    notes: MutableState<List<NoteDto>>,
    savedFolders: MutableState<List<String>>,
    folderColorVersion: MutableIntState,
    item: NoteTreeDragItem,
    targetFolder: String,
) {
    // A drop that arrives while another tree change runs is dropped silently.
    if (treeBusy.value) return
    // Set before the coroutine starts so the guard holds for any drop that follows right away.
    treeBusy.value = true
    scope.launch {
        try {
            val noteId = item.noteId
            val source = item.folderPath
            if (noteId != null) {
                // A moved note can leave a folder empty or fill a new one, so the saved folder
                // list is read again.
                NoteFolderMover(repository, noteId, targetFolder, notes, status).moveToFolder()
                savedFolders.value = repository.savedFolders()
            } else if (source != null) {
                // A folder keeps its own name under the target; "" is the top level.
                val destination = listOf(targetFolder, source.substringAfterLast('/')).filter(String::isNotBlank).joinToString("/")
                try {
                    // relocateFolder returns the updated note list, which replaces the current one
                    // directly.
                    notes.value = repository.relocateFolder(source, destination)
                    savedFolders.value = repository.savedFolders()
                    folderColorVersion.intValue++
                    followRelocatedFolder(source, destination, folderFilter, selectedTreeKey, openedFolders)
                    // Errors of a folder move are caught here and shown as status, so the steps
                    // after this block still run.
                    status.value = "폴더를 이동했습니다."
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    status.value = userMessage(e, "폴더 이동 실패")
                }
            }
            // Opens the target and its parents so the moved item is visible; this also runs after
            // a failed folder move.
            openFolderPath(targetFolder, openedFolders)
        } finally {
            // Released in finally so an uncaught failure cannot leave the tree locked.
            treeBusy.value = false
        }
    }
}

/**
 * Applies the inline rename in renameTarget: a note is renamed through the repository, a folder is
 * relocated to a new last segment. On success the field closes and the keyboard hides; on failure
 * the field stays open and shows renameError.
 */
internal fun commitTreeRename(
    renameTarget: MutableState<NoteTreeDragItem?>,
    treeBusy: MutableState<Boolean>,
    renameValue: MutableState<String>,
    renameError: MutableState<String>,
    repository: MemoRepository,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    folderFilter: MutableState<String>,
    selectedTreeKey: MutableState<String?>,
    openedFolders: MutableState<Set<String>>,
    status: MutableState<String>,
    notes: MutableState<List<NoteDto>>,
    scope: CoroutineScope,
    savedFolders: MutableState<List<String>>,
    folderColorVersion: MutableIntState,
) {
    // With no rename open there is nothing to commit.
    val target = renameTarget.value ?: return
    if (treeBusy.value) return
    treeBusy.value = true
    // The old error is cleared before the attempt so only a new failure shows.
    renameError.value = ""
    scope.launch {
        try {
            val noteId = target.noteId
            val source = target.folderPath
            if (noteId != null) {
                // first throws when the note is no longer in the list; the catch below turns that
                // into a rename error.
                val saved = repository.renameNote(notes.value.first { it.id == noteId }, renameValue.value)
                // Only the renamed note is swapped in by id; the rest of the list stays as it was.
                notes.value = notes.value.map { if (it.id == saved.id) saved else it }
            } else if (source != null) {
                // A folder is renamed in place: same parent, new last segment.
                val destination = listOf(source.substringBeforeLast('/', ""), renameValue.value.trim())
                    .filter(String::isNotBlank).joinToString("/")
                // As in a drop, relocateFolder returns the note list with the new folder paths,
                // and the saved folders and color counter follow.
                notes.value = repository.relocateFolder(source, destination)
                savedFolders.value = repository.savedFolders()
                folderColorVersion.intValue++
                followRelocatedFolder(source, destination, folderFilter, selectedTreeKey, openedFolders)
            }
            // Reached only after success: closing the field, dropping focus and hiding the
            // keyboard happen together.
            renameTarget.value = null
            focus.clearFocus()
            keyboard?.hide()
            status.value = "이름을 바꿨습니다."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            renameError.value = userMessage(e, "이름을 바꾸지 못했습니다.")
        } finally {
            // Released in every case, so the field can be retried after a failed rename.
            treeBusy.value = false
        }
    }
}

/**
 * Draws either the editor or the note tree with its top bar, and opens the menus, pickers and
 * dialogs. State that lasts across screens comes from state; dialog targets held here are
 * remembered only while this composable stays in the composition.
 */
@Composable
internal fun NotesScreen(
    repository: MemoRepository,
    state: NotesScreenState,
    screen: MutableState<Screen>,
    noteId: String?,
    newNote: Boolean,
    noteFolder: String?,
    onOpenChat: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val treeDrag = remember { NoteTreeDragState() }
    val treeList = rememberLazyListState()
    // Each of these nullable holders opens a dialog further down while it is non-null.
    val noteMenu = remember { mutableStateOf<NoteDto?>(null) }
    val appearanceNote = remember { mutableStateOf<NoteDto?>(null) }
    val appearanceColor = remember { mutableStateOf("default") }
    val appearanceStyle = remember { mutableStateOf("plain") }
    val folderPicker = remember { mutableStateOf<NoteTreeDragItem?>(null) }
    val newFolderParent = remember { mutableStateOf<String?>(null) }
    val newFolderName = remember { mutableStateOf("") }
    val newFolderError = remember { mutableStateOf("") }
    val colorFolder = remember { mutableStateOf<String?>(null) }
    val colorValue = remember { mutableStateOf(0) }
    val trashTarget = remember { mutableStateOf<NoteTreeDragItem?>(null) }
    val settingsVisible = remember { mutableStateOf(false) }
    val trashVisible = remember { mutableStateOf(false) }
    val importVisible = remember { mutableStateOf(false) }
    val exportTarget = remember { mutableStateOf<NoteDto?>(null) }
    // The export target is cleared before the result is checked; a cancelled picker gives a null
    // uri and nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val target = exportTarget.value
        exportTarget.value = null
        if (uri != null && target != null) scope.launch {
            // Failures of the export are caught and shown as status instead of ending the
            // coroutine.
            runCatching { bundleExporter(repository, target, context, uri, state.status) }
                .onFailure { state.status.value = userMessage(it, "메모·첨부를 내보내지 못했습니다.") }
        }
    }

    // Keyed on repository, so a new repository restarts the collection with its own flow.
    LaunchedEffect(repository) {
        // Saved folders are read once before collecting, so the tree can show empty folders from
        // the start.
        state.savedFolders.value = repository.savedFolders()
        val collector = NotesListCollector(
            state.editHistory, state.notes, state.selected, state.title, state.content, state.folder,
            state.color, state.pinned, state.paperStyle, state.baseline,
        )
        // retryWhen always answers true: each failure is reported and collection starts again
        // after three seconds, without end.
        repository.notesFlow()
            .retryWhen { cause, _ ->
                reportSyncError(cause, state.syncStatus)
                delay(3_000)
                true
            }
            .collect {
                // The collector reconciles the open editor with the new list, and loaded turns
                // true on the first emission.
                collector.emit(it)
                state.loaded.value = true
            }
    }
    LaunchedEffect(repository) {
        // Retries the same way as the notes flow, so the attachment marks recover after an error.
        repository.attachmentNoteIdsFlow()
            .retryWhen { cause, _ ->
                reportAttachmentIndexError(state.syncStatus, cause)
                delay(3_000)
                true
            }
            .collect(AttachmentIdsCollector(state.attachmentNoteIds))
    }
    // The widget extras: that folder, then that note or a new note in the folder.
    LaunchedEffect(state.loaded.value) {
        // The effect restarts when loaded changes; extrasApplied lives in state, so the extras are
        // not applied again after a restart or a return to this screen.
        if (!state.loaded.value || state.extrasApplied) return@LaunchedEffect
        // Marked before any work, so a note that fails to open is not retried on the next restart.
        state.extrasApplied = true
        // A missing folder extra becomes "", which keeps the filter and selection as they are.
        val folder = noteFolder.orEmpty()
        if (folder.isNotBlank()) {
            state.folderFilter.value = folder
            state.selectedTreeKey.value = "folder:$folder"
            openFolderPath(folder, state.openedFolders)
        }
        if (noteId != null) {
            // The loaded list is searched first; otherwise the repository is asked, and a failure
            // there just leaves note null.
            val note = state.notes.value.firstOrNull { it.id == noteId }
                ?: runCatching { repository.getNote(noteId) }.getOrNull()
            // A trashed note is not opened from the extras.
            if (note != null && note.deletedAt == null) openNote(state, screen, scope, repository, note)
        } else if (newNote) {
            // The new note goes into the extras folder, or the top level when that is "".
            startNewNote(state, screen, folder)
        }
    }

    // Remembered per scope and repository; it takes the same state as dropTreeItem and is invoked
    // with the dragged item and the target folder path.
    val drop = remember(scope, repository) {
        NotesTreeDropAction(
            state.status, repository, state.folderFilter, state.selectedTreeKey, state.openedFolders, scope,
            state.treeBusy, state.notes, state.savedFolders, state.folderColorVersion,
        )
    }
    // Folder names are capped at 80 characters, the same limit as the new folder field, and note
    // titles at 200.
    val inlineRename: @Composable (NoteTreeDragItem) -> Unit = { target ->
        NoteInlineRename(
            key = target.key,
            value = target.label,
            maxLength = if (target.folderPath != null) 80 else 200,
            busy = state.treeBusy.value,
            error = state.renameError.value,
            onChange = { state.renameValue.value = it },
            onCommit = {
                inlineRenameCommit(
                    state.renameTarget, state.treeBusy, state.renameValue, state.renameError, repository, focus, keyboard,
                    state.folderFilter, state.selectedTreeKey, state.openedFolders, state.status, state.notes, scope,
                    state.savedFolders, state.folderColorVersion,
                )
            },
            onCancel = {
                state.renameTarget.value = null
                state.renameError.value = ""
            },
        )
    }
    // The field starts with the current label and no error; setting renameTarget last opens it.
    val startRename = { item: NoteTreeDragItem ->
        state.renameValue.value = item.label
        state.renameError.value = ""
        state.renameTarget.value = item
    }
    // Only fills trashTarget; the confirmation dialog below does the move.
    val onTrash = { note: NoteDto -> trashTarget.value = NoteTreeDragItem("note:${note.id}", note.title, noteId = note.id) }

    Box(Modifier.fillMaxSize()) {
        if (state.editorVisible.value) {
            // The editor replaces the tree; opening an attachment switches screen to the viewer
            // with the list, the attachment and its bytes.
            NoteEditor(repository, state, scope, onTrash) { list, att, bytes -> screen.value = Screen.Viewer(list, att, bytes) }
        } else {
            // Trashed notes are left out of the tree and of its folder list.
            val live = state.notes.value.filter { it.deletedAt == null }
            val visible = live
                .filter { (it.kind in setOf("worklist", "macro")) == state.workTab.value }
                .sortedWith(ThenByUpdatedAtDescending(NotePinnedDescending()))
            // Folders come from saved folders plus the folders of live notes from both tabs, so a
            // folder shows in each tab even without notes of that kind.
            val treeFolders = noteFolderPaths(state.savedFolders.value + live.map { it.folder })
            // Only folders in openedFolders show their children.
            val entries = noteTreeEntries(treeFolders, visible, state.openedFolders.value)
            val renderTreeNote: @Composable (NoteDto, Int, Modifier) -> Unit = { note, depth, modifier ->
                val key = "note:${note.id}"
                NoteTreeNoteRow(
                    note = note,
                    title = note.title.ifBlank { "새 메모" },
                    depth = depth,
                    isSelected = state.selectedTreeKey.value == key,
                    attached = note.id in state.attachmentNoteIds.value,
                    modifier = modifier.noteTreeGesture(
                        key = key,
                        onClick = {
                            if (!state.editorVisible.value && !state.treeBusy.value && state.renameTarget.value == null) {
                                // Clicks open a note only while the editor is hidden, the tree is
                                // idle and no rename field is open.
                                openNote(state, screen, scope, repository, note)
                            }
                        },
                        onMenu = { if (!state.treeBusy.value && state.renameTarget.value == null) noteMenu.value = note },
                        dragItem = if (!state.treeBusy.value && state.renameTarget.value == null) {
                            // A null drag item disables dragging of this row while the tree is
                            // busy or a rename is open.
                            NoteTreeDragItem(key, note.title, noteId = note.id)
                        } else {
                            null
                        },
                        drag = treeDrag,
                        onDrop = drop,
                        onSelect = { if (state.renameTarget.value == null) state.selectedTreeKey.value = key },
                    ),
                    dragging = treeDrag.item?.key == key,
                    pressed = treeDrag.pressedKey == key,
                    held = treeDrag.heldKey == key,
                    rename = if (state.renameTarget.value?.key == key) {
                        { RenameEditorSlot(inlineRename, state.renameTarget)() }
                    } else {
                        // Only the row being renamed gets the inline rename slot.
                        null
                    },
                )
            }
            // Builds the tree rows, folders included, from the entries; notes are drawn by
            // renderTreeNote.
            val treeItem = NotesListItem(
                entries, treeFolders, visible, treeDrag, state.loaded.value, scope, repository, renderTreeNote,
                state.selectedTreeKey, state.openedFolders, state.folderColorVersion, state.editorVisible, state.treeBusy,
                state.renameTarget, state.folderFilter, state.folderMenu, state.status, state.notes, state.savedFolders,
                inlineRename,
            )
            Column(Modifier.fillMaxSize()) {
                TopAppBar(
                    title = { NoteBrand(compact = true) },
                    actions = {
                        IconButton(
                            onClick = RefreshNotesAction(
                                scope, state.syncing, state.saving, state.attaching, state.treeBusy, state.syncStatus,
                                repository, state.editHistory, state.selected, state.notes, state.savedFolders,
                                state.attachmentNoteIds, state.folderColorVersion, state.title, state.content, state.folder,
                                state.color, state.pinned, state.paperStyle, state.baseline, state.attachments,
                            ),
                            enabled = !state.syncing.value,
                        ) { NoteIcon(NoteGlyph.Refresh, tint = Color.White) }
                        IconButton(onClick = { settingsVisible.value = true }) { NoteIcon(NoteGlyph.Settings, tint = Color.White) }
                        NoteExitButton()
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = NotePalette.main,
                        titleContentColor = Color.White,
                    ),
                )
                // The folder action opens the new folder dialog at the top level; a new note goes
                // into the current folder filter.
                NoteListControls(
                    workTab = state.workTab.value,
                    enabled = !state.treeBusy.value,
                    onTab = { state.workTab.value = it },
                    onFolder = {
                        newFolderName.value = ""
                        newFolderError.value = ""
                        newFolderParent.value = ""
                    },
                    onNew = { startNewNote(state, screen, state.folderFilter.value) },
                )
                // Both message lines show only when non-blank, the action status first.
                listOf(state.status.value, state.syncStatus.value).filter(String::isNotBlank).forEach {
                    Text(it, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = NotePalette.ink, fontSize = 13.sp)
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = treeList) {
                    item(key = "heading") {
                        NoteTreeHeading(
                            if (state.workTab.value) "작업노트" else "일반노트",
                            state.workTab.value,
                            Modifier.noteTreeDrop("", treeDrag).clickable(enabled = !state.treeBusy.value) {
                                state.folderFilter.value = ""
                                state.selectedTreeKey.value = null
                            },
                            dropTarget = treeDrag.item != null && treeDrag.target == "",
                        )
                    }
                    // Entry keys keep rows stable across moves and reloads.
                    items(entries.size, key = { entries[it].key }) { index -> treeItem(this, index) }
                }
            }
        }
        // The chat button shows only outside local mode and while the editor is hidden.
        if (!repository.localMode && !state.editorVisible.value) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(18.dp)
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(NotePalette.navy)
                    .clickable(onClick = onOpenChat),
                contentAlignment = Alignment.Center,
                content = ComposableSingletonsMemoApp.chatIcon,
            )
        }
    }

    // The note menu; each button closes it first, then starts its action on the captured note.
    noteMenu.value?.let { note ->
        val close = { noteMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = ComposableSingletonsMemoApp.noteMenuCloseButton) },
            title = { Text(note.title.ifBlank { "새 메모" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    TextButton(
                        onClick = { close(); openNote(state, screen, scope, repository, note) },
                        content = ComposableSingletonsMemoApp.noteMenuOpenButton,
                    )
                    TextButton(
                        onClick = { close(); startRename(NoteTreeDragItem("note:${note.id}", note.title, noteId = note.id)) },
                        content = ComposableSingletonsMemoApp.noteMenuRenameButton,
                    )
                    TextButton(
                        onClick = { close(); folderPicker.value = NoteTreeDragItem("note:${note.id}", note.title, noteId = note.id) },
                        content = ComposableSingletonsMemoApp.noteMenuMoveToFolderButton,
                    )
                    TextButton(onClick = {
                        close()
                        appearanceColor.value = note.color
                        appearanceStyle.value = note.paperStyle
                        appearanceNote.value = note
                    }, content = ComposableSingletonsMemoApp.noteMenuColorAndStyleButton)
                    TextButton(onClick = {
                        close()
                        scope.launch {
                            // A failed reload after success is ignored, so the success status
                            // still shows with the old list.
                            runCatching { renameNoteToFirstLine(repository, note) }
                                .onSuccess {
                                    runCatching { state.notes.value = repository.loadNotes() }
                                    state.status.value = "이름을 바꿨습니다."
                                }
                                .onFailure { state.status.value = userMessage(it, "이름을 바꾸지 못했습니다.") }
                        }
                    }, content = ComposableSingletonsMemoApp.noteMenuFirstLineAsTitleButton)
                    TextButton(onClick = {
                        close()
                        exportTarget.value = note
                        exportLauncher.launch("${note.title.ifBlank { "새 메모" }}.zip")
                    }, content = ComposableSingletonsMemoApp.noteMenuExportButton)
                    TextButton(onClick = {
                        close()
                        scope.launch {
                            // The status is chosen from note.pinned as it was when the menu
                            // opened, which is the state before the toggle.
                            runCatching { updateNoteMetadataFor(repository, note) }
                                .onSuccess {
                                    runCatching { state.notes.value = repository.loadNotes() }
                                    state.status.value = if (note.pinned) "고정을 해제했습니다." else "노트를 고정했습니다."
                                }
                                .onFailure { state.status.value = userMessage(it, "노트를 고정하지 못했습니다.") }
                        }
                    }) { Text(if (note.pinned) "고정 해제" else "맨 위에 고정") }
                }
            },
        )
    }

    state.folderMenu.value?.let { path ->
        val close = { state.folderMenu.value = null }
        // Folder items are labeled with their last path segment and keyed "folder:<path>".
        val folderItem = NoteTreeDragItem("folder:$path", path.substringAfterLast('/'), folderPath = path)
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = ComposableSingletonsMemoApp.folderMenuCloseButton) },
            title = { Text(path, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    TextButton(
                        onClick = { close(); startNewNote(state, screen, path) },
                        content = ComposableSingletonsMemoApp.folderMenuNewNoteButton,
                    )
                    // Opens the new folder dialog with this folder as its parent.
                    TextButton(onClick = {
                        close()
                        newFolderName.value = ""
                        newFolderError.value = ""
                        newFolderParent.value = path
                    }, content = ComposableSingletonsMemoApp.folderMenuCreateSubfolderButton)
                    TextButton(
                        onClick = { close(); startRename(folderItem) },
                        content = ComposableSingletonsMemoApp.folderMenuRenameButton,
                    )
                    TextButton(
                        onClick = { close(); folderPicker.value = folderItem },
                        content = ComposableSingletonsMemoApp.folderMenuMoveToOtherFolderButton,
                    )
                    // The chips start from the stored color; it is written only by the done
                    // button, and dismissing discards the choice.
                    TextButton(onClick = {
                        close()
                        colorValue.value = repository.folderColor(path)
                        colorFolder.value = path
                    }, content = ComposableSingletonsMemoApp.folderMenuChangeColorButton)
                    TextButton(
                        onClick = { close(); trashTarget.value = folderItem },
                        content = ComposableSingletonsMemoApp.folderMenuMoveToTrashButton,
                    )
                }
            },
        )
    }

    colorFolder.value?.let { path ->
        AlertDialog(
            onDismissRequest = { colorFolder.value = null },
            confirmButton = {
                TextButton(onClick = {
                    repository.setFolderColor(path, colorValue.value)
                    state.folderColorVersion.intValue++
                    colorFolder.value = null
                }, content = ComposableSingletonsMemoApp.folderColorDoneButton)
            },
            title = { Text(path.substringAfterLast('/'), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = { NoteFolderColorChips(colorValue.value) { colorValue.value = it } },
        )
    }

    trashTarget.value?.let { target ->
        val close = { trashTarget.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    close()
                    state.treeBusy.value = true
                    scope.launch {
                        try {
                            val path = target.folderPath
                            val id = target.noteId
                            // A folder goes through trashFolderAndClose with the filter, selection
                            // and opened folders; the saved folders are read again afterwards.
                            if (path != null) {
                                trashFolderAndClose(
                                    repository, path, state.folderFilter, state.selectedTreeKey, state.openedFolders, state.status,
                                )
                                state.savedFolders.value = repository.savedFolders()
                            } else if (id != null) {
                                repository.moveToTrash(id)
                                // Trashing the open note also closes the editor.
                                if (state.selected.value?.id == id) closeEditor(state)
                                state.status.value = "메모를 휴지통으로 이동했습니다."
                            }
                            // Both kinds reload the full list, so the trashed items leave the tree
                            // and show in the trash.
                            state.notes.value = repository.loadNotes()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Any failure, the reload included, ends up as a single status
                            // message.
                            state.status.value = userMessage(e, "휴지통으로 이동하지 못했습니다.")
                        } finally {
                            state.treeBusy.value = false
                        }
                    }
                }, content = ComposableSingletonsMemoApp.moveToTrashConfirmButton)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsMemoApp.moveToTrashCancelButton) },
            title = { Text(target.label.ifBlank { "새 메모" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Text(if (target.folderPath != null) "폴더와 그 안의 메모를 휴지통으로 옮깁니다." else "메모를 휴지통으로 옮깁니다.")
            },
        )
    }

    appearanceNote.value?.let { note ->
        val close = { appearanceNote.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    close()
                    scope.launch {
                        runCatching {
                            // On success the list is reloaded; a failed reload is ignored and
                            // leaves the old list.
                            updateNoteAppearance(repository, note, appearanceColor.value, appearanceStyle.value, state.status)
                        }.onSuccess { runCatching { state.notes.value = repository.loadNotes() } }
                            .onFailure { state.status.value = userMessage(it, "노트 색상·형식을 바꾸지 못했습니다.") }
                    }
                }, content = ComposableSingletonsMemoApp.noteSaveButton)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsMemoApp.noteAppearanceCancelButton) },
            title = { Text(note.title.ifBlank { "새 메모" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                NoteAppearanceChips(
                    appearanceColor.value, appearanceStyle.value,
                    { appearanceColor.value = it }, { appearanceStyle.value = it },
                )
            },
        )
    }

    folderPicker.value?.let { moving ->
        val close = { folderPicker.value = null }
        val folders = noteFolderPaths(state.savedFolders.value + state.notes.value.filter { it.deletedAt == null }.map { it.folder })
            .filterNot { moving.folderPath != null && (it == moving.folderPath || it.startsWith("${moving.folderPath}/")) }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = ComposableSingletonsMemoApp.folderPickerCloseButton) },
            title = { Text(moving.label.ifBlank { "새 메모" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    (listOf("") + folders).forEach { path ->
                        NoteFolderRow(
                            path = path,
                            depth = path.count { it == '/' },
                            colorIndex = if (path.isBlank()) 0 else repository.folderColor(path),
                            onClick = { close(); drop(moving, path) },
                        )
                    }
                    // Opens the new folder dialog at the top level while the picker stays open.
                    TextButton(onClick = {
                        newFolderName.value = ""
                        newFolderError.value = ""
                        newFolderParent.value = ""
                    }, content = ComposableSingletonsMemoApp.folderPickerNewFolderButton)
                }
            },
        )
    }

    newFolderParent.value?.let { parent ->
        val close = { newFolderParent.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    val path = listOf(parent, newFolderName.value.trim()).filter(String::isNotBlank).joinToString("/")
                    runCatching { repository.rememberFolder(path) }
                        .onSuccess {
                            state.savedFolders.value = repository.savedFolders()
                            // The parent is opened so the new folder is visible right away.
                            openFolderPath(parent, state.openedFolders)
                            state.status.value = "폴더를 만들었습니다."
                            // The dialog closes only on success; on failure it stays open with the
                            // error under the field.
                            close()
                        }
                        .onFailure { newFolderError.value = userMessage(it, "폴더를 만들지 못했습니다.") }
                }, content = ComposableSingletonsMemoApp.newFolderCreateButton)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsMemoApp.newFolderCancelButton) },
            title = { Text(if (parent.isBlank()) "새 폴더" else "$parent / 새 폴더", maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = newFolderName.value,
                        onValueChange = { newFolderName.value = it.take(80) },
                        singleLine = true,
                        placeholder = { Text("폴더 이름") },
                    )
                    if (newFolderError.value.isNotBlank()) Text(newFolderError.value, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }

    if (settingsVisible.value) {
        ModalBottomSheet(onDismissRequest = { settingsVisible.value = false }, containerColor = NotePalette.paper) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(
                    onClick = { settingsVisible.value = false; trashVisible.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMemoApp.settingsTrashButton,
                )
                // Device messaging settings show only for a signed-in user outside local mode.
                repository.currentUserId()?.takeUnless { repository.localMode }?.let { owner ->
                    DeviceMessageSettingsRow(owner, ComposableSingletonsMemoApp.settingsDeviceRegistrationCodeButton, Modifier.fillMaxWidth())
                }
                // Admin accounts show only outside local mode and for the role "admin".
                if (!repository.localMode && repository.currentRole == "admin") {
                    TextButton(
                        onClick = { settingsVisible.value = false; screen.value = Screen.Admin },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsMemoApp.settingsAdminAccountsButton,
                    )
                }
                // Importing local notes is offered only outside local mode.
                if (!repository.localMode) {
                    TextButton(
                        onClick = { settingsVisible.value = false; importVisible.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsMemoApp.settingsImportLocalNotesButton,
                    )
                }
                AppInstallButton(onClick = { AppUpdateNotice.openApkDownload(context) })
                TextButton(
                    onClick = {
                        scope.launch {
                            // On sign-out the screen switches to Login; the sheet state and status
                            // are handed over as well.
                            signOutFromSettings(repository, { screen.value = Screen.Login }, settingsVisible, state.status)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    NoteIcon(NoteGlyph.Exit)
                    Text("로그아웃", Modifier.weight(1f).padding(start = 10.dp))
                }
                TextButton(
                    onClick = { settingsVisible.value = false },
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsMemoApp.settingsCloseButton,
                )
            }
        }
    }

    if (trashVisible.value) {
        // Newest trashed first; this reads state.notes, so the list follows each reload.
        val trashed = state.notes.value.filter { it.deletedAt != null }.sortedByDescending { it.deletedAt }
        AlertDialog(
            onDismissRequest = { trashVisible.value = false },
            confirmButton = {
                TextButton(onClick = { trashVisible.value = false }, content = ComposableSingletonsMemoApp.trashDialogCloseButton)
            },
            title = { Text("휴지통") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    if (trashed.isEmpty()) Text("휴지통이 비어 있습니다.", color = NotePalette.muted)
                    trashed.forEach { note ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            NoteDocumentIcon(note.kind in listOf("worklist", "macro"), false, Modifier.size(24.dp))
                            Text(
                                note.title.ifBlank { "새 메모" },
                                Modifier.weight(1f).padding(start = 8.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            TextButton(onClick = {
                                scope.launch {
                                    runCatching {
                                        // The reload is inside the same runCatching, so a failed
                                        // reload shows the restore error even when the restore
                                        // itself worked.
                                        repository.restoreNote(note.id)
                                        state.notes.value = repository.loadNotes()
                                    }.onSuccess { state.status.value = "메모를 복원했습니다." }
                                        .onFailure { state.status.value = userMessage(it, "메모를 복원하지 못했습니다.") }
                                }
                            }) { Text("복원", fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            },
        )
    }

    if (importVisible.value) {
        AlertDialog(
            onDismissRequest = { importVisible.value = false },
            confirmButton = {
                TextButton(onClick = {
                    importVisible.value = false
                    scope.launch { importAndLoadNotes(repository, state.notes, state.status) }
                }, content = ComposableSingletonsMemoApp.importLocalNotesConfirmButton)
            },
            dismissButton = {
                TextButton(onClick = { importVisible.value = false }, content = ComposableSingletonsMemoApp.importLocalNotesCancelButton)
            },
            text = ComposableSingletonsMemoApp.importLocalNotesText,
        )
    }
}
