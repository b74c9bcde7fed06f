/*
 * Trashes a folder, then clears the filter, the tree selection and any open-folder entries inside
 * it. If trashFolder throws, none of this state changes.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.MemoRepository

/**
 * 폴더를 휴지통으로 보내고 현재 필터와 열린 트리 상태를 정리한다.
 */
public suspend fun trashFolderAndClose(
    repository: MemoRepository,
    path: String,
    folderFilter: MutableState<String>,
    selectedTreeKey: MutableState<String?>,
    openedFolders: MutableState<Set<String>>,
    status: MutableState<String>
) {
    repository.trashFolder(path)
    folderFilter.value = ""
    selectedTreeKey.value = null
    // The trailing slash limits removal to the path and its descendants. With path "a", both "a"
    // and "a/b" are removed, but "ab" stays.
    openedFolders.value = openedFolders.value.filterNot {
        it == path || it.startsWith("$path/")
    }.toSet()
    status.value = "폴더와 메모를 휴지통으로 이동했습니다."
}
