/*
 * Builds a folder tap handler that selects the folder, filters notes by its path and opens its
 * menu.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

/**
 * The handler does nothing while the entry is inactive, the editor is open, the tree is busy or a
 * rename is pending.
 */
internal fun folderMenuTapAction(
    active: Boolean,
    entry: NoteTreeEntry.Folder,
    editorVisible: MutableState<Boolean>,
    treeBusy: MutableState<Boolean>,
    renameTarget: MutableState<NoteTreeDragItem?>,
    selectedTreeKey: MutableState<String?>,
    folderFilter: MutableState<String>,
    folderMenu: MutableState<String?>
): () -> Unit = {
    if (active && !editorVisible.value && !treeBusy.value && renameTarget.value == null) {
        selectedTreeKey.value = entry.key
        folderFilter.value = entry.path
        folderMenu.value = entry.path
    }
}
