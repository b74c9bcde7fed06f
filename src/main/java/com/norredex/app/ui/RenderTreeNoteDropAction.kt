/*
 * Adapts dropTreeItem into a (NoteTreeDragItem, String) -> Unit callback for dropping a tree item
 * onto a folder path. It holds the status text, folder filter, tree selection, opened folders,
 * busy flag, note list, saved folders, color version counter, repository and scope. It forwards
 * all of these with each drop, and because the class is private, only code in this file can use
 * it.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.CoroutineScope

private class RenderTreeNoteDropAction(
    private val status: MutableState<String>,
    private val repository: MemoRepository,
    private val folderFilter: MutableState<String>,
    private val selectedTreeKey: MutableState<String?>,
    private val openedFolders: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val treeBusy: MutableState<Boolean>,
    private val notes: MutableState<List<NoteDto>>,
    private val savedFolders: MutableState<List<String>>,
    private val folderColorVersion: MutableIntState
) : (NoteTreeDragItem, String) -> Unit {
    override fun invoke(dragged: NoteTreeDragItem, targetFolderPath: String) {
        dropTreeItem(
            status, repository, folderFilter,
            selectedTreeKey, openedFolders, scope,
            treeBusy, notes, savedFolders, folderColorVersion,
            dragged, targetFolderPath
        )
    }
}
