/*
 * Renders one row of the notes tree in a lazy list: either a folder row with its drag, tap, menu
 * and rename handling, or a note row handed to renderTreeNote. The class holds the tree's shared
 * mutable state holders and passes the same holders into the tap, menu, select and drop actions.
 * Changes those actions make are therefore read back on the next recomposition. It is invoked once
 * per index from a LazyItemScope, so index must be within items.
 */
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
    private val selectedTreeKey: MutableState<String?>,
    private val openedFolders: MutableState<Set<String>>,
    private val folderColorVersion: MutableIntState,
    private val editorVisible: MutableState<Boolean>,
    private val treeBusy: MutableState<Boolean>,
    private val renameTarget: MutableState<NoteTreeDragItem?>,
    private val folderFilter: MutableState<String>,
    private val folderMenu: MutableState<String?>,
    private val status: MutableState<String>,
    private val notes: MutableState<List<NoteDto>>,
    private val savedFolders: MutableState<List<String>>,
    private val inlineRename: @Composable (NoteTreeDragItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Both branches use the same animateItem timings: 180 ms fade-in, 220 ms placement and 140
        // ms fade-out.
        when (val entry = items[index]) {
            is NoteTreeEntry.Folder -> {
                // Each flag is derived from the shared state. dropTarget lights only while a drag
                // is in progress and the hovered target equals this folder's path.
                NoteFolderRow(
                    path = entry.path,
                    depth = entry.depth,
                    isSelected = selectedTreeKey.value == entry.key,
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

    private fun opened(entry: NoteTreeEntry.Folder): Boolean = entry.path in openedFolders.value

    /**
     * Keyed on path and folderColorVersion. Bumping the version, which the drop action also
     * receives, forces a fresh repository lookup for every folder.
     */
    @Composable
    private fun color(entry: NoteTreeEntry.Folder): Int = remember(entry.path, folderColorVersion.intValue) {
        repository.folderColor(entry.path)
    }

    /**
     * Counts descendants at any depth: subfolders under path plus a slash, and visible notes in or
     * below the folder. For path a, folder a/b/c counts but ab does not, because of the trailing
     * slash.
     */
    private fun childCount(entry: NoteTreeEntry.Folder): Int = treeFolders.count { it.startsWith("${entry.path}/") } +
        visible.count { it.folder == entry.path || it.folder.startsWith("${entry.path}/") }

    /**
     * These three checks compare this folder's key with the drag state to choose the row's
     * dragged, pressed and held looks.
     */
    private fun dragging(entry: NoteTreeEntry.Folder): Boolean = treeDrag.item?.key == entry.key

    private fun pressed(entry: NoteTreeEntry.Folder): Boolean = treeDrag.pressedKey == entry.key

    private fun held(entry: NoteTreeEntry.Folder): Boolean = treeDrag.heldKey == entry.key

    /**
     * Remembered on active and entry only. The state holders are fixed fields of this instance, so
     * they are not keys.
     */
    @Composable
    private fun folderTap(entry: NoteTreeEntry.Folder): () -> Unit = remember(active, entry) {
        folderTapAction(
            active,
            entry,
            editorVisible,
            treeBusy,
            renameTarget,
            selectedTreeKey,
            folderFilter,
            openedFolders,
        )
    }

    /**
     * Builds the same kind of handler as folderTap, but passes folderMenu instead of
     * openedFolders.
     */
    @Composable
    private fun folderMenuSelect(entry: NoteTreeEntry.Folder): () -> Unit = remember(active, entry) {
        folderMenuTapAction(
            active,
            entry,
            editorVisible,
            treeBusy,
            renameTarget,
            selectedTreeKey,
            folderFilter,
            folderMenu,
        )
    }

    @Composable
    private fun folderSelect(entry: NoteTreeEntry.Folder): FolderSelectAction = remember(active, entry) {
        FolderSelectAction(
            active,
            entry,
            editorVisible,
            treeBusy,
            renameTarget,
            selectedTreeKey,
            folderFilter,
        )
    }

    /**
     * The parameter shadows the field of the same name. folderModifier passes that field in, so
     * the action is rebuilt only if the scope or repository changes.
     */
    @Composable
    private fun folderDrop(coroutineScope: CoroutineScope): NotesTreeDropAction = remember(coroutineScope, repository) {
        NotesTreeDropAction(
            status,
            repository,
            folderFilter,
            selectedTreeKey,
            openedFolders,
            coroutineScope,
            treeBusy,
            notes,
            savedFolders,
            folderColorVersion,
        )
    }

    /**
     * Chains item animation, drop-target registration for the folder path, and the gesture handler
     * wired to the remembered actions.
     */
    @Composable
    private fun folderModifier(
        scope: LazyItemScope,
        entry: NoteTreeEntry.Folder,
    ): Modifier = with(scope) { Modifier.animateItem(tween(180), tween(220), tween(140)) }
        .noteTreeDrop(entry.path, treeDrag)
        .noteTreeGesture(
            key = entry.key,
            onClick = folderTap(entry),
            onMenu = folderMenuSelect(entry),
            // Folders can only be dragged while the tree is idle and nothing is being renamed.
            dragItem = if (!treeBusy.value && renameTarget.value == null) {
                // The drag label is the last path segment: Work/Ideas gives Ideas, and a path
                // without a slash is used whole.
                NoteTreeDragItem(entry.key, entry.path.substringAfterLast('/'), entry.path)
            } else {
                null
            },
            drag = treeDrag,
            onDrop = folderDrop(coroutineScope),
            onSelect = folderSelect(entry),
        )

    /**
     * Only the folder whose key matches the current rename target gets an inline editor slot.
     * Every other row gets null.
     */
    @Composable
    private fun inlineEdit(entry: NoteTreeEntry.Folder): (@Composable () -> Unit)? =
        if (renameTarget.value?.key == entry.key) {
            { RenameEditorSlot(inlineRename, renameTarget)() }
        } else {
            null
        }
}
