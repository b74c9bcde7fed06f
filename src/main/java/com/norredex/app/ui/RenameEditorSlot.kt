/*
 * A composable slot that renders the inline rename editor for the current rename target.
 * requireNotNull throws if it is composed while no target is set.
 */
package com.norredex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RenameEditorSlot(
    private val inlineRename: @Composable (NoteTreeDragItem) -> Unit,
    private val renameTarget: MutableState<NoteTreeDragItem?>
) {
    @Composable
    operator fun invoke() {
        val target = requireNotNull(renameTarget.value)
        inlineRename(target)
    }
}
