package com.norredex.app.ui

import androidx.compose.runtime.MutableState

internal fun folderTapAction(
    active: Boolean,
    entry: NoteTreeEntry.Folder,
    editorVisible: MutableState<Boolean>,
    treeBusy: MutableState<Boolean>,
    renameTarget: MutableState<NoteTreeDragItem?>,
    selectedTreeKey: MutableState<String?>,
    folderFilter: MutableState<String>,
    openedFolders: MutableState<Set<String>>
): () -> Unit = {
    // Taps are ignored while the editor is open, the tree is busy or a rename is pending.
    if (active && !editorVisible.value && !treeBusy.value && renameTarget.value == null) {
        // Selection and filter follow every accepted tap, including one that collapses the folder.
        selectedTreeKey.value = entry.key
        folderFilter.value = entry.path
        // Toggles expansion by building a new set rather than mutating the old one, so observers
        // of the state see the change.
        openedFolders.value = if (openedFolders.value.contains(entry.path)) openedFolders.value - entry.path else openedFolders.value + entry.path
    }
}
