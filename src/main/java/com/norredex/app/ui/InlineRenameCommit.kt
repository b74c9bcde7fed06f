/*
 * Gives the tree's inline rename one commit entry point by passing all rename, tree, folder and
 * note states it receives straight to commitTreeRename.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.CoroutineScope

internal fun inlineRenameCommit(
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
    folderColorVersion: MutableIntState
) = commitTreeRename(
    renameTarget, treeBusy, renameValue, renameError, repository, focus, keyboard,
    folderFilter, selectedTreeKey, openedFolders, status, notes, scope, savedFolders, folderColorVersion
)
