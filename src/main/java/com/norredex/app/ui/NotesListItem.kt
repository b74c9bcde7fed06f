package com.norredex.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.CoroutineScope

internal class NotesListItem(
    private val items: List<NoteTreeEntry>,
    private val treeFolders: List<String>,
    private val visible: List<NoteDto>,
    private val treeDrag: NoteTreeDragState,
    private val active: Boolean,
    private val coroutineScope: CoroutineScope,
    private val repository: MemoRepository,
    private val renderTreeNote: @Composable (NoteDto, Int, Modifier) -> Unit,
    private val selectedTreeKeyDelegate: MutableState<String?>,
    private val openedFoldersDelegate: MutableState<Set<String>>,
    private val folderColorVersionDelegate: MutableIntState,
    private val editorVisibleDelegate: MutableState<Boolean>,
    private val treeBusyDelegate: MutableState<Boolean>,
    private val renameTargetDelegate: MutableState<NoteTreeDragItem?>,
    private val folderFilterDelegate: MutableState<String>,
    private val folderMenuDelegate: MutableState<String?>,
    private val statusDelegate: MutableState<String>,
    private val notesDelegate: MutableState<List<NoteDto>>,
    private val savedFoldersDelegate: MutableState<List<String>>,
    private val inlineRename: @Composable (NoteTreeDragItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Folder rows and note rows share the same item animation timings.
        when (val entry = items[index]) {
            is NoteTreeEntry.Folder -> {
                NoteFolderRow(
                    path = entry.path,
                    depth = entry.depth,
                    isSelected = selectedTreeKeyDelegate.value == entry.key,
                    expanded = opened(entry),
                    colorIndex = color(entry),
                    count = childCount(entry),
                    modifier = folderModifier(scope, entry),
                    dropTarget = treeDrag.item != null && treeDrag.target == entry.path,
                    dragging = dragging(entry),
                    pressed = pressed(entry),
                    held = held(entry),
                    rename = inlineEdit(entry),
                )
            }
            is NoteTreeEntry.Note -> renderTreeNote(
                entry.note,
                entry.depth,
                with(scope) { Modifier.animateItem(tween(180), tween(220), tween(140)) },
            )
        }
    }

    private fun opened(entry: NoteTreeEntry.Folder): Boolean = entry.path in openedFoldersDelegate.value

    @Composable
    private fun color(entry: NoteTreeEntry.Folder): Int = remember(entry.path, folderColorVersionDelegate.intValue) {
        repository.folderColor(entry.path)
    }

    /**
     * Counts all descendants, not just direct children. The trailing slash keeps "a" from matching
     * "ab/x". For "a" with folders "a/b", "a/b/c" and notes in "a" and "a/b", the count is 4.
     */
    private fun childCount(entry: NoteTreeEntry.Folder): Int = treeFolders.count { it.startsWith("${entry.path}/") } +
        visible.count { it.folder == entry.path || it.folder.startsWith("${entry.path}/") }

    private fun dragging(entry: NoteTreeEntry.Folder): Boolean = treeDrag.item?.key == entry.key

    private fun pressed(entry: NoteTreeEntry.Folder): Boolean = treeDrag.pressedKey == entry.key

    private fun held(entry: NoteTreeEntry.Folder): Boolean = treeDrag.heldKey == entry.key

    @Composable
    private fun onSelect(entry: NoteTreeEntry.Folder): () -> Unit = remember(active, entry) {
        folderTapAction(
            active,
            entry,
            editorVisibleDelegate,
            treeBusyDelegate,
            renameTargetDelegate,
            selectedTreeKeyDelegate,
            folderFilterDelegate,
            openedFoldersDelegate,
        )
    }

    @Composable
    private fun folderMenuSelect(entry: NoteTreeEntry.Folder): () -> Unit = remember(active, entry) {
        folderMenuTapAction(
            active,
            entry,
            editorVisibleDelegate,
            treeBusyDelegate,
            renameTargetDelegate,
            selectedTreeKeyDelegate,
            folderFilterDelegate,
            folderMenuDelegate,
        )
    }

    @Composable
    private fun folderDragStart(entry: NoteTreeEntry.Folder): FolderSelectAction = remember(active, entry) {
        FolderSelectAction(
            active,
            entry,
            editorVisibleDelegate,
            treeBusyDelegate,
            renameTargetDelegate,
            selectedTreeKeyDelegate,
            folderFilterDelegate,
        )
    }

    @Composable
    private fun folderDrop(coroutineScope: CoroutineScope): NotesTreeDropAction = remember(coroutineScope, repository) {
        NotesTreeDropAction(
            statusDelegate,
            repository,
            folderFilterDelegate,
            selectedTreeKeyDelegate,
            openedFoldersDelegate,
            coroutineScope,
            treeBusyDelegate,
            notesDelegate,
            savedFoldersDelegate,
            folderColorVersionDelegate,
        )
    }

    /**
     * Drop handling comes before the gesture modifier, so each folder is both a drop target and a
     * drag source.
     */
    @Composable
    private fun folderModifier(
        scope: LazyItemScope,
        entry: NoteTreeEntry.Folder,
    ): Modifier = with(scope) { Modifier.animateItem(tween(180), tween(220), tween(140)) }
        .noteTreeDrop(entry.path, treeDrag)
        .noteTreeGesture(
            key = entry.key,
            onClick = onSelect(entry),
            onMenu = folderMenuSelect(entry),
            // Folders can only be dragged while the tree is idle and nothing is being renamed.
            dragItem = if (!treeBusyDelegate.value && renameTargetDelegate.value == null) {
                // The display name is the last path segment, e.g. "work/2024/q1" becomes "q1".
                NoteTreeDragItem(entry.key, entry.path.substringAfterLast('/'), entry.path)
            } else {
                null
            },
            drag = treeDrag,
            onDrop = folderDrop(coroutineScope),
            onSelect = folderDragStart(entry),
        )

    /**
     * Only the folder currently being renamed gets the inline editor; all other rows get null.
     */
    @Composable
    private fun inlineEdit(entry: NoteTreeEntry.Folder): (@Composable () -> Unit)? =
        if (renameTargetDelegate.value?.key == entry.key) {
            { RenameEditorSlot(inlineRename, renameTargetDelegate)() }
        } else {
            null
        }
}
