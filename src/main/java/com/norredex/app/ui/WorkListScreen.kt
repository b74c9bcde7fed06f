/*
 * Shows one work list as an editable grid and keeps its title and data in remembered state that
 * every edit, undo, import, paste and save reads and writes. Edits go through change, which stores
 * the new data, trims the selection against it and records an undo step; restore applies an undo
 * or redo entry without recording one. Saving takes a snapshot of title and data, writes it
 * through the repository and, on success, moves the baseline so the dirty flag clears. A failed
 * save sets saveFailed, and for an existing note failing with IllegalStateException it also offers
 * to load the latest version. Grid selection actions run through runAction, while paste, import
 * and export hand the shared state holders to helper functions and report through status.
 */
package com.norredex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkGroup
import com.norredex.app.data.WorkProgressDto
import com.norredex.app.data.WorkRow
import com.norredex.app.data.prunedGroups
import com.norredex.app.data.userMessage
import com.norredex.app.util.XlsxReader
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Used as the document type the export picker creates and as the first type the import picker
 * accepts.
 */
private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

// Rows and columns outside collapsed groups, in list order, as the grid shows them.
private fun WorkData.shownRows(): List<WorkRow> =
    rowGroups.filter { it.collapsed }.flatMap { it.members }.toSet().let { hidden -> rows.filterNot { it.id in hidden } }

/**
 * Same filter as shownRows but over column keys; the hidden set merges all collapsed groups, so a
 * column in any collapsed group stays hidden even when another group holding it is expanded.
 */
private fun WorkData.shownColumns(): List<WorkColumn> =
    columnGroups.filter { it.collapsed }.flatMap { it.members }.toSet().let { hidden -> columns.filterNot { it.key in hidden } }

// The selected values as a table: whole rows, whole columns under their titles, or the block that
// spans the selected cells with the unselected ones left empty.
private fun selectionTable(data: WorkData, selection: WorkGridSelection): List<List<String>> {
    // Both lists are the visible ones, so hidden rows and columns never reach the copied table,
    // even when they are selected.
    val rows = data.shownRows()
    val columns = data.shownColumns()
    // A row selection gives one line per selected row across all shown columns, with no header
    // line; a column selection puts a line of labels first. Any other kind is read as a cell
    // selection. Example: columns a and c picked from a, b, c over two rows give three lines of
    // two values.
    return when (selection.kind) {
        "row" -> rows.filter { it.id in selection.rows }.map { row -> columns.map { row.values[it.key].orEmpty() } }
        "column" -> columns.filter { it.key in selection.columns }.let { picked ->
            listOf(picked.map { it.label }) + rows.map { row -> picked.map { row.values[it.key].orEmpty() } }
        }
        else -> {
            // The block runs from the first to the last shown row, and column, holding any
            // selected cell. Example: cells (r1, a) and (r3, c) with rows r1, r2, r3 and columns
            // a, b, c give a 3 by 3 block in which only those two cells are filled.
            val rowSpan = rows.indexOfFirst { row -> selection.cells.any { it.first == row.id } }..
                rows.indexOfLast { row -> selection.cells.any { it.first == row.id } }
            val columnSpan = columns.indexOfFirst { column -> selection.cells.any { it.second == column.key } }..
                columns.indexOfLast { column -> selection.cells.any { it.second == column.key } }
            // indexOfFirst returns -1 when no selected cell lies on a shown row or column, so an
            // empty or wholly hidden selection yields an empty table rather than an invalid slice.
            if (rowSpan.first < 0 || columnSpan.first < 0) emptyList()
            else rows.slice(rowSpan).map { row ->
                columns.slice(columnSpan).map { column ->
                    if ((row.id to column.key) in selection.cells) row.values[column.key].orEmpty() else ""
                }
            }
        }
    }
}

/**
 * A work note as a grid with its run status: editing, selection actions, Excel paste, file import
 * and export, groups, and saving with the version the list was opened at.
 */
@Composable
internal fun WorkListScreen(
    repository: MemoRepository,
    initialNote: NoteDto?,
    initialFolder: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // getSystemService can return null, so copy and clipboardText use safe calls: copying then
    // stores nothing, and reading gives two empty strings.
    val clipboard = remember { context.getSystemService(ClipboardManager::class.java) }
    // Null until a new list is first saved. Its id gates progress loading and loading the latest
    // list, it is passed to saveWorkList on each save, and each successful save replaces it.
    val note = remember { mutableStateOf(initialNote) }
    val title = remember { mutableStateOf(initialNote?.title.orEmpty()) }
    val data = remember { mutableStateOf(initialNote?.workData ?: WorkData()) }
    // Not state: an existing note keeps its own folder, and a new list goes to initialFolder.
    val folder = initialNote?.folder ?: initialFolder
    val progress = remember { mutableStateOf(emptyList<WorkProgressDto>()) }
    // One message line shared by every operation; a blank value hides the status row, and the
    // paste and column dialogs show it too.
    val status = remember { mutableStateOf("") }
    // Set to true before paste, column title paste and export, and around loadLatest; it disables
    // the editing tools and shows the scrim. The paste, import and export helpers are given this
    // holder.
    val busy = remember { mutableStateOf(false) }
    // Blocks a second save while one is running, and disables the save and back buttons meanwhile.
    val saving = remember { mutableStateOf(false) }
    // The last save failed: back then leaves without saving.
    val saveFailed = remember { mutableStateOf(false) }
    // Shows the button that opens the dialog for loading the latest list.
    val conflict = remember { mutableStateOf(false) }
    val selection = remember { mutableStateOf(WorkGridSelection()) }
    // The cell last tapped in the grid, or the first cell of a newly added row; the paste and
    // import helpers receive it.
    val pasteAnchor = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Id of a row the grid is asked to reveal, set when a row is added and passed to the paste and
    // import helpers.
    val revealRow = remember { mutableStateOf<String?>(null) }
    val multiSelect = remember { mutableStateOf(false) }
    // Shared by buildWorkListExport and by exportWorkListToUri, which runs from the picker result
    // that receives only the uri.
    val exportBytes = remember { mutableStateOf(ByteArray(0)) }
    val importedSheets = remember { mutableStateOf<List<XlsxReader.Sheet>?>(null) }
    val pendingPaste = remember { mutableStateOf<WorkClipboardTable?>(null) }
    // The paste dialog keeps these as digit-only text, at most 5 digits for the row and 3 for the
    // column; both start at "1".
    val pasteStartRow = remember { mutableStateOf("1") }
    val pasteStartColumn = remember { mutableStateOf("1") }
    val pasteHeaders = remember { mutableStateOf(false) }
    // A new list starts by naming its first column.
    val columnsOpen = remember { mutableStateOf(initialNote == null) }
    // Key of the column the editor opened on. The confirm button edits the column with this key
    // and adds a new column when no column matches it.
    val editingColumn = remember { mutableStateOf("") }
    val columnName = remember { mutableStateOf("") }
    val columnUsage = remember { mutableStateOf("input") }
    val groupOpen = remember { mutableStateOf(false) }
    val groupName = remember { mutableStateOf("") }
    val latestOpen = remember { mutableStateOf(false) }
    val helpOpen = remember { mutableStateOf(false) }
    // Title and data as last saved or loaded. dirty compares by equality, so edits undone back to
    // this state count as clean again.
    val baseline = remember { mutableStateOf(title.value to data.value) }
    // The size estimate only bounds the history; a cell is counted at about 24 characters.
    val editHistory = remember {
        // Example: a 10-character title and 5 rows of 3 columns give 10 + 5 × 4 × 24 = 490.
        NoteEditHistory(title.value to data.value) { (text, list) -> text.length + list.rows.size * (list.columns.size + 1) * 24 }
    }
    // A note with deletedAt set is read-only: the title field, the editing tools, the group
    // buttons and the keyboard undo and redo are all off.
    val readOnly = note.value?.deletedAt != null
    // Recomputed on each recomposition. It drives the save button and decides whether back saves
    // first.
    val dirty = (title.value to data.value) != baseline.value

    // Every grid edit goes through here, so the selection never keeps rows or columns that next no
    // longer has. History records the current title together with next, so an undo restores both.
    fun change(next: WorkData, key: String? = null) {
        data.value = next
        selection.value = selection.value.prune(next)
        editHistory.record(title.value to next, key)
    }

    // Applies an entry handed back by the history without recording it again, so undo and redo do
    // not add steps.
    fun restore(entry: Pair<String, WorkData>) {
        title.value = entry.first
        data.value = entry.second
        selection.value = selection.value.prune(entry.second)
    }

    // Both return Unit so they fit the key handler and the toolbar buttons; when there is nothing
    // to undo or redo the null result changes nothing.
    val undo = { editHistory.undo()?.let(::restore); Unit }
    val redo = { editHistory.redo()?.let(::restore); Unit }

    // Does nothing for an unsaved list. Failures become a status message; CancellationException is
    // rethrown so the coroutine still ends when the screen's scope is cancelled.
    fun loadProgress() {
        val id = note.value?.id ?: return
        scope.launch {
            try {
                progress.value = repository.workProgress(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.value = userMessage(e, "작업값을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요.")
            }
        }
    }

    // Returns at once while a save is running. The snapshot is taken before the coroutine starts,
    // so edits made during the save stay dirty against the new baseline.
    fun save(onSaved: () -> Unit = {}) {
        if (saving.value) return
        saving.value = true
        focus.clearFocus()
        val snapshot = title.value to data.value
        scope.launch {
            try {
                // A null note is passed for a new list. The returned note replaces the old one, so
                // the next save carries its new version and id.
                note.value = repository.saveWorkList(note.value, snapshot.first, snapshot.second.prunedGroups(), folder)
                baseline.value = snapshot
                editHistory.saved(snapshot)
                conflict.value = false
                saveFailed.value = false
                status.value = "저장했습니다."
                // Runs only after a successful save; back passes onBack here so the screen closes
                // only once the save has gone through.
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A save rejected by the version check leaves the choice to view the latest list.
                conflict.value = note.value != null && e is IllegalStateException
                // With this set, the next back leaves without trying to save again, so a save that
                // keeps failing cannot keep the user on the screen.
                saveFailed.value = true
                status.value = userMessage(e, "저장하지 못했습니다. 잠시 후 다시 시도해 주세요.")
            } finally {
                // Cleared in finally, so success, failure and cancellation all re-enable saving.
                saving.value = false
            }
        }
    }

    // Replaces the title, data, baseline and selection with the stored note and drops unsaved
    // edits. It does nothing for an unsaved list, closes the dialog before loading, and refreshes
    // progress afterwards.
    fun loadLatest() {
        val id = note.value?.id ?: return
        latestOpen.value = false
        busy.value = true
        scope.launch {
            try {
                val latest = repository.getNote(id)
                note.value = latest
                title.value = latest.title
                data.value = latest.workData ?: WorkData()
                baseline.value = title.value to data.value
                // The history restarts from the loaded state, so undo cannot bring back the
                // discarded edits.
                editHistory.reset(baseline.value)
                selection.value = WorkGridSelection()
                conflict.value = false
                status.value = "최신 내용으로 변경했습니다."
                loadProgress()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.value = userMessage(e, "최신 목록을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요.")
            } finally {
                busy.value = false
            }
        }
    }

    // The status reports a copy even when the clipboard service is missing; runAction's copy then
    // overwrites it with a count.
    fun copy(label: String, text: String) {
        clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
        status.value = "복사했습니다."
    }

    // The clipboard's plain text and its HTML form (empty without one), as Excel puts both there.
    fun clipboardText(): Pair<String, String> {
        // Only the first item of the primary clip is read; an empty clip gives two empty strings.
        val item = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        return item?.text?.toString().orEmpty() to item?.htmlText.orEmpty()
    }

    // A null column opens the editor for a new column, with an empty name and "input" usage.
    fun openColumnEditor(column: WorkColumn?) {
        editingColumn.value = column?.key.orEmpty()
        columnName.value = column?.label.orEmpty()
        columnUsage.value = column?.usage ?: "input"
        columnsOpen.value = true
    }

    // Resets the fields as well, so the next opening does not carry over the previous name, key or
    // usage.
    fun closeColumnEditor() {
        columnsOpen.value = false
        editingColumn.value = ""
        columnName.value = ""
        columnUsage.value = "input"
    }

    // Runs the action named by the grid or by the group button against the current selection;
    // names not listed do nothing. rows and columns here are only the shown ones.
    fun runAction(action: String) {
        val current = data.value
        val chosen = selection.value
        val rows = current.shownRows()
        val columns = current.shownColumns()
        // The word for row, column or cell used in the status messages; any kind other than row or
        // column counts as cells.
        val unit = when (chosen.kind) {
            "row" -> "행"
            "column" -> "열"
            else -> "셀"
        }
        when (action) {
            "copy" -> {
                copy("작업목록", workSelectionTsv(selectionTable(current, chosen)))
                status.value = "${chosen.count}개 ${unit}을 복사했습니다."
            }
            "clear" -> {
                // Only shown cells that the selection contains are cleared, so values in collapsed
                // rows and columns survive. filterKeys removes the key outright rather than
                // storing an empty string.
                val shownKeys = columns.map { it.key }.toSet()
                val shownIds = rows.map { it.id }.toSet()
                change(
                    current.copy(
                        rows = current.rows.map { row ->
                            if (row.id !in shownIds) row
                            else row.copy(values = row.values.filterKeys { key -> key !in shownKeys || !chosen.contains(row.id, key) })
                        },
                    ),
                )
                status.value = "선택한 ${unit}의 값을 비웠습니다."
            }
            "group" -> {
                groupName.value = ""
                groupOpen.value = true
            }
            "up", "down" -> {
                // Works on every row, hidden ones included, so a hidden row counts as a neighbour.
                // Up scans from the top and down from the bottom, so the leading row of a block
                // moves first.
                val moved = current.rows.toMutableList()
                val step = if (action == "up") -1 else 1
                val order = if (action == "up") moved.indices else moved.indices.reversed()
                // Each selected row passes the unselected neighbour on its side, so a block moves as one.
                for (index in order) {
                    // Example, moving up with B and C selected in A, B, C, D: B swaps with A to
                    // give B, A, C, D, then C swaps with A to give B, C, A, D. A selected row at
                    // the edge, or one whose neighbour is also selected and could not move, stays
                    // put.
                    val target = index + step
                    if (moved[index].id in chosen.rows && target in moved.indices && moved[target].id !in chosen.rows) {
                        moved[index] = moved[target].also { moved[target] = moved[index] }
                    }
                }
                change(current.copy(rows = moved))
            }
            "edit-column" -> openColumnEditor(current.columns.firstOrNull { it.key in chosen.columns })
            "input", "display" -> change(
                current.copy(columns = current.columns.map { if (it.key in chosen.columns) it.copy(usage = action) else it }),
            )
            "delete" -> {
                // A row selection removes those rows. Any other kind removes the selected columns,
                // along with their values and styles in every row; groups are then pruned against
                // the result.
                val next = if (chosen.kind == "row") {
                    current.copy(rows = current.rows.filterNot { it.id in chosen.rows })
                } else {
                    current.copy(
                        columns = current.columns.filterNot { it.key in chosen.columns },
                        rows = current.rows.map { row ->
                            row.copy(values = row.values - chosen.columns, styles = row.styles - chosen.columns)
                        },
                    )
                }
                change(next.prunedGroups())
                // change has already trimmed the selection to what still exists; this clears it
                // completely after a delete.
                selection.value = WorkGridSelection()
                status.value = "${chosen.count}개 ${unit}을 삭제했습니다."
            }
            "all" -> selection.value = WorkGridSelection("row", rows = rows.map { it.id }.toSet())
            "unselect" -> selection.value = WorkGridSelection()
        }
    }

    // The uri is null when the picker is cancelled, and then nothing happens. The import runs in
    // the screen scope with all the shared holders.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                importPickedWorkFile(
                    busy, context, uri, readOnly, editHistory, title, data, selection, pasteAnchor, revealRow, status,
                    importedSheets,
                )
            }
        }
    }
    // Writes the prepared export bytes to the document the user created; cancelling the picker
    // writes nothing.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(XLSX_MIME)) { uri ->
        if (uri != null) scope.launch { exportWorkListToUri(context, uri, exportBytes, status) }
    }
    // With unsaved changes, back saves first and leaves only when the save succeeds. After a
    // failed save, or with no changes, it leaves at once.
    val back = {
        focus.clearFocus()
        if (dirty && !saveFailed.value) save(onBack) else onBack()
    }

    // The system back gesture and the toolbar arrow share one lambda, so both save in the same
    // way.
    BackHandler(onBack = back)
    // Keyed on Unit, so progress loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadProgress() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().noteHistoryKeys(!readOnly, undo, redo)) {
            // The title field cuts input to 200 characters and records each change with the key
            // "title", so typing in the title can merge into one undo step.
            TopAppBar(
                title = {
                    BasicTextField(
                        value = title.value,
                        onValueChange = { value ->
                            title.value = value.take(200)
                            editHistory.record(title.value to data.value, "title")
                        },
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "제목" }.noteTextInput(),
                        enabled = !readOnly,
                        singleLine = true,
                        textStyle = TextStyle(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                        cursorBrush = SolidColor(Color.White),
                        decorationBox = { field ->
                            Box {
                                // Placeholder drawn under the field only while the title is empty.
                                if (title.value.isEmpty()) Text("작업 목록", color = Color.White.copy(alpha = .6f), fontSize = 18.sp)
                                field()
                            }
                        },
                    )
                },
                navigationIcon = {
                    IconButton(onClick = back, enabled = !saving.value, content = ComposableSingletonsWorkListScreen.backIcon)
                },
                actions = {
                    NoteHistoryButtons(editHistory.canUndo, editHistory.canRedo, undo, redo)
                    TextButton(
                        onClick = { save() },
                        enabled = dirty && !saving.value && !readOnly,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color.White,
                            disabledContentColor = Color.White.copy(alpha = .45f),
                        ),
                    ) {
                        // The label changes while a save runs; the button is also disabled then,
                        // and when nothing has changed or the list is read-only.
                        Text(if (saving.value) "저장 중…" else "저장")
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = NotePalette.main,
                    titleContentColor = Color.White,
                ),
            )
            // The tool row scrolls sideways so every button stays reachable on narrow screens.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val tools = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                // Adding rows, pasting, importing and grouping need a writable list that is not
                // busy. Export only needs the list to be idle, and refresh also needs a saved
                // note.
                val editable = !readOnly && !busy.value
                // The new row gets a random id and a label numbered from the row count, so with 3
                // rows it ends in 4, and labels can repeat after deletions. It is revealed, and
                // its first shown column becomes the paste anchor.
                OutlinedButton(
                    onClick = {
                        val current = data.value
                        val row = WorkRow(UUID.randomUUID().toString(), "항목 ${current.rows.size + 1}")
                        change(current.copy(rows = current.rows + row))
                        revealRow.value = row.id
                        current.shownColumns().firstOrNull()?.let { pasteAnchor.value = row.id to it.key }
                    },
                    enabled = editable,
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.addRowButton,
                )
                // The clipboard is read on the click, before the coroutine starts, and busy is
                // raised first so the scrim covers the preparation.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        val clip = clipboardText()
                        scope.launch {
                            preparePendingPaste(
                                clip, data, pasteAnchor, pasteStartRow, selection, pasteStartColumn, status,
                                pasteHeaders, pendingPaste, busy,
                            )
                        }
                    },
                    enabled = editable,
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.pasteExcelButton,
                )
                // Accepts xlsx workbooks and the common CSV, TSV and plain-text types.
                OutlinedButton(
                    onClick = {
                        importLauncher.launch(
                            arrayOf(XLSX_MIME, "text/csv", "text/comma-separated-values", "text/tab-separated-values", "text/plain"),
                        )
                    },
                    enabled = editable,
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.importButton,
                )
                // Allowed on read-only lists, since it only reads; the builder is handed the
                // export launcher along with the bytes holder.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            buildWorkListExport(exportLauncher, note, repository, progress, data, exportBytes, title, status, busy)
                        }
                    },
                    enabled = !busy.value,
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.exportExcelButton,
                )
                // Reloads the progress values for a saved list only.
                OutlinedButton(
                    onClick = { loadProgress() },
                    enabled = !busy.value && note.value != null,
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.refreshButton,
                )
                // Only a non-empty row or column selection can be grouped; a cell selection, or no
                // selection, gets a message instead of the dialog.
                OutlinedButton(
                    onClick = {
                        if (selection.value.kind in setOf("row", "column") && selection.value.count > 0) runAction("group")
                        else status.value = "그룹으로 묶을 행이나 열을 먼저 선택해 주세요."
                    },
                    enabled = editable,
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.createRowColumnGroupButton,
                )
                // Toggles the grid's multi-select mode; it is passed to the grid and changes no
                // data.
                FilterChip(
                    selected = multiSelect.value,
                    onClick = { multiSelect.value = !multiSelect.value },
                    label = { Text("다중선택", fontSize = 12.sp) },
                )
                OutlinedButton(
                    onClick = { helpOpen.value = true },
                    contentPadding = tools,
                    content = ComposableSingletonsWorkListScreen.helpButton,
                )
            }
            // Row groups come first, then column groups, each paired with a flag that tells update
            // which list to edit.
            val groups = data.value.rowGroups.map { true to it } + data.value.columnGroups.map { false to it }
            if (groups.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Edits only the list of this group's kind, through change, so collapsing and
                    // removing groups can be undone.
                    groups.forEach { (rowGroup, group) ->
                        fun update(edit: (List<WorkGroup>) -> List<WorkGroup>) {
                            val current = data.value
                            change(
                                if (rowGroup) current.copy(rowGroups = edit(current.rowGroups))
                                else current.copy(columnGroups = edit(current.columnGroups)),
                            )
                        }
                        // Flips collapsed for this group only; the label ends with a right arrow
                        // when collapsed and a down arrow when expanded.
                        TextButton(
                            onClick = { update { list -> list.map { if (it.id == group.id) it.copy(collapsed = !it.collapsed) else it } } },
                            enabled = !readOnly,
                        ) {
                            Text(
                                "${if (rowGroup) "행" else "열"} ${group.label} ${if (group.collapsed) "▸" else "▾"}",
                                fontSize = 12.sp,
                            )
                        }
                        // Removes the group itself; its rows or columns stay in the list.
                        TextButton(
                            onClick = { update { list -> list.filterNot { it.id == group.id } } },
                            enabled = !readOnly,
                            content = ComposableSingletonsWorkListScreen.closeXButton,
                        )
                    }
                }
            }
            // The row appears only while status has text. Closing it clears the text but leaves
            // conflict set.
            if (status.value.isNotBlank()) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(status.value, Modifier.weight(1f), color = NotePalette.ink, fontSize = 13.sp)
                    // The latest-version button shows only while the status row is visible, since
                    // a conflict is only raised together with a failed-save message.
                    if (conflict.value) {
                        TextButton(
                            onClick = { latestOpen.value = true },
                            content = ComposableSingletonsWorkListScreen.viewLatestButton,
                        )
                    }
                    TextButton(
                        onClick = { status.value = "" },
                        content = ComposableSingletonsWorkListScreen.closeXButton,
                    )
                }
            }
            // busy also covers saving, so the grid is held still while a save runs. Cell edits use
            // the key "cell:row:column", giving each cell its own undo group.
            WorkListGrid(
                data = data.value,
                progress = progress.value,
                version = note.value?.version,
                readOnly = readOnly,
                busy = busy.value || saving.value,
                selectedCell = pasteAnchor.value,
                revealRow = revealRow.value,
                selection = selection.value,
                multiSelect = multiSelect.value,
                onSelectCell = { row, column -> pasteAnchor.value = row to column },
                // Typing in one cell merges into one undo step until the cell loses focus.
                onCellFocus = { focused -> if (!focused) editHistory.breakGroup() },
                onCellChange = { rowId, columnKey, text ->
                    val current = data.value
                    change(
                        current.copy(
                            rows = current.rows.map { row ->
                                if (row.id == rowId) row.copy(values = row.values + (columnKey to text)) else row
                            },
                        ),
                        "cell:$rowId:$columnKey",
                    )
                },
                onCopy = ::copy,
                onSelectionChange = { selection.value = it },
                onSelectionAction = ::runAction,
                modifier = Modifier.weight(1f),
            )
        }
        // While the list is busy a scrim takes the taps.
        if (busy.value) {
            Box(Modifier.matchParentSize().pointerInput(Unit, WorkListScreenTapHandler), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = NotePalette.main)
            }
        }
    }

    if (groupOpen.value) {
        // The dialog can only open from a non-empty row or column selection. Members follow list
        // order, not the order they were picked. A blank name falls back to a default, and groups
        // are pruned after adding.
        AlertDialog(
            onDismissRequest = { groupOpen.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        groupOpen.value = false
                        val current = data.value
                        val chosen = selection.value
                        val group = WorkGroup(
                            UUID.randomUUID().toString(),
                            groupName.value.trim().take(80).ifBlank { "그룹" },
                            if (chosen.kind == "row") current.rows.map { it.id }.filter { it in chosen.rows }
                            else current.columns.map { it.key }.filter { it in chosen.columns },
                        )
                        change(
                            (if (chosen.kind == "row") current.copy(rowGroups = current.rowGroups + group)
                            else current.copy(columnGroups = current.columnGroups + group)).prunedGroups(),
                        )
                    },
                    content = ComposableSingletonsWorkListScreen.groupDialogCreateButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { groupOpen.value = false }, content = ComposableSingletonsWorkListScreen.groupDialogCancelButton)
            },
            text = {
                OutlinedTextField(
                    value = groupName.value,
                    onValueChange = { groupName.value = it.take(80) },
                    label = ComposableSingletonsWorkListScreen.groupNameLabel,
                    singleLine = true,
                )
            },
        )
    }

    // Opens whenever a parsed clipboard table is pending; dismissing it or pressing cancel drops
    // the table.
    pendingPaste.value?.let { table ->
        AlertDialog(
            onDismissRequest = { pendingPaste.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        applyPendingPaste(
                            readOnly, editHistory, title, data, selection, pasteAnchor, revealRow, status, pendingPaste,
                            pasteStartRow, pasteStartColumn, pasteHeaders,
                        )
                    },
                    content = ComposableSingletonsWorkListScreen.pasteDialogPasteButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingPaste.value = null }, content = ComposableSingletonsWorkListScreen.pasteDialogCancelButton)
            },
            title = ComposableSingletonsWorkListScreen.pasteExcelTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Example: three lines holding 4, 2 and 5 values read as 3 rows by 5 columns;
                    // an empty table shows 0 columns.
                    Text("${table.rows.size}행 × ${table.rows.maxOfOrNull { it.size } ?: 0}열", color = NotePalette.muted, fontSize = 13.sp)
                    // Keeps only digits, at most five, so the start row is always digit-only text.
                    OutlinedTextField(
                        value = pasteStartRow.value,
                        onValueChange = { pasteStartRow.value = it.filter(Char::isDigit).take(5) },
                        label = ComposableSingletonsWorkListScreen.startRowLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = pasteStartColumn.value,
                        onValueChange = { pasteStartColumn.value = it.filter(Char::isDigit).take(3) },
                        label = ComposableSingletonsWorkListScreen.startColumnNumberLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // toggleable makes the whole row tap target, and the Checkbox gets a null
                    // handler so one tap is not handled twice.
                    Row(
                        Modifier.toggleable(pasteHeaders.value, onValueChange = { pasteHeaders.value = it }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = pasteHeaders.value, onCheckedChange = null)
                        Text("첫 행을 열 제목으로 사용", fontSize = 14.sp)
                    }
                    // The dialog covers the status row, so paste messages are repeated here.
                    if (status.value.isNotBlank()) Text(status.value, color = NotePalette.ink, fontSize = 13.sp)
                }
            },
        )
    }

    // Used both to add a column and to edit the one whose key is in editingColumn; dismissing it
    // discards the typed values.
    if (columnsOpen.value) {
        AlertDialog(
            onDismissRequest = ::closeColumnEditor,
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = data.value
                        val name = columnName.value.trim().take(80)
                        val edited = current.columns.firstOrNull { it.key == editingColumn.value }
                        if (edited != null) {
                            // Editing with a blank name keeps the old label, while usage always
                            // takes the chosen value.
                            change(
                                current.copy(
                                    columns = current.columns.map {
                                        if (it.key == edited.key) it.copy(label = name.ifBlank { it.label }, usage = columnUsage.value) else it
                                    },
                                ),
                            )
                        } else if (name.isNotBlank()) {
                            // A new column needs a name that is not blank, otherwise nothing is
                            // added; its key comes from nextWorkColumnKey over the existing
                            // columns.
                            change(current.copy(columns = current.columns + WorkColumn(nextWorkColumnKey(current.columns), name, columnUsage.value)))
                        }
                        closeColumnEditor()
                    },
                    content = ComposableSingletonsWorkListScreen.columnEditorDoneButton,
                )
            },
            title = ComposableSingletonsWorkListScreen.editWorkValueColumnTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = columnName.value,
                        onValueChange = { columnName.value = it.take(80) },
                        label = ComposableSingletonsWorkListScreen.columnNameLabel,
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Two chips choose the usage stored on the column, "input" or "display".
                        listOf("input" to "입력용", "display" to "보기용").forEach { (usage, label) ->
                            FilterChip(
                                selected = columnUsage.value == usage,
                                onClick = { columnUsage.value = usage },
                                label = { Text(label) },
                            )
                        }
                    }
                    // Reads the clipboard on the click, like the grid paste, and hands the
                    // column-editor state to the helper along with the shared holders.
                    TextButton(
                        onClick = {
                            busy.value = true
                            val clip = clipboardText()
                            scope.launch {
                                pasteColumnTitlesFromClipboard(
                                    clip, busy, data, editingColumn, readOnly, editHistory, title, revealRow, pasteAnchor,
                                    status, columnsOpen, columnName, columnUsage,
                                )
                            }
                        },
                        enabled = !readOnly,
                        content = ComposableSingletonsWorkListScreen.pasteColumnTitlesButton,
                    )
                    // Messages from the title paste show inside the dialog, which covers the
                    // status row.
                    if (status.value.isNotBlank()) Text(status.value, color = NotePalette.ink, fontSize = 13.sp)
                }
            },
        )
    }

    // Offered after a version conflict; confirming runs loadLatest, which closes this dialog
    // itself before loading.
    if (latestOpen.value) {
        AlertDialog(
            onDismissRequest = { latestOpen.value = false },
            confirmButton = {
                TextButton(onClick = ::loadLatest, content = ComposableSingletonsWorkListScreen.replaceWithLatestButton)
            },
            dismissButton = {
                TextButton(onClick = { latestOpen.value = false }, content = ComposableSingletonsWorkListScreen.continueEditingButton)
            },
            title = ComposableSingletonsWorkListScreen.loadLatestWorkValuesTitle,
            text = ComposableSingletonsWorkListScreen.discardAndLoadLatestText,
        )
    }

    // Shows the fixed usage guide; it changes no state apart from closing.
    if (helpOpen.value) {
        AlertDialog(
            onDismissRequest = { helpOpen.value = false },
            confirmButton = {
                TextButton(onClick = { helpOpen.value = false }, content = ComposableSingletonsWorkListScreen.helpDialogOkButton)
            },
            title = ComposableSingletonsWorkListScreen.workListUsageGuideTitle,
            text = ComposableSingletonsWorkListScreen.workListUsageGuideText,
        )
    }

    // Opens when an imported workbook offers sheets to choose from; cancelling clears the list
    // without importing.
    importedSheets.value?.let { sheets ->
        AlertDialog(
            onDismissRequest = { importedSheets.value = null },
            confirmButton = {
                TextButton(onClick = { importedSheets.value = null }, content = ComposableSingletonsWorkListScreen.sheetDialogCancelButton)
            },
            title = ComposableSingletonsWorkListScreen.sheetToImportTitle,
            text = {
                Column {
                    // One button per sheet; the dialog closes before the import, and an import
                    // failure becomes a status message instead of an exception.
                    sheets.forEach { sheet ->
                        TextButton(
                            onClick = {
                                importedSheets.value = null
                                runCatching {
                                    importRows(readOnly, editHistory, title, data, selection, pasteAnchor, revealRow, status, sheet.rows)
                                }.onFailure {
                                    status.value = it.userMessage("작업을 완료하지 못했습니다. 파일과 연결 상태를 확인해 주세요.")
                                }
                            },
                        ) {
                            // Each choice shows the sheet name and its row count.
                            Text("${sheet.name} · ${sheet.rows.size}행")
                        }
                    }
                }
            },
        )
    }
}
