/*
 * Wraps dropTreeItem in a two-argument drop callback that captures the tree's shared state,
 * repository and scope, so a drop target supplies only the dragged item and the destination
 * folder.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.CoroutineScope

/**
 * Each call passes the captured values through unchanged, followed by the item and the target
 * folder.
 */
internal fun dropTreeItemHandler(
    status: MutableState<String>,
    repository: MemoRepository,
    folderFilter: MutableState<String>,
    selectedTreeKey: MutableState<String?>,
    openedFolders: MutableState<Set<String>>,
    scope: CoroutineScope,
    treeBusy: MutableState<Boolean>,
    notes: MutableState<List<NoteDto>>,
    savedFolders: MutableState<List<String>>,
    folderColorVersion: MutableIntState
): (NoteTreeDragItem, String) -> Unit = { item, targetFolder ->
    dropTreeItem(status, repository, folderFilter, selectedTreeKey, openedFolders, scope, treeBusy, notes, savedFolders, folderColorVersion, item, targetFolder)
}
