/*
 * Ends cell editing when the keyboard action fires: it drops focus and clears the editing cell
 * key, ignoring the action scope it receives.
 */
package com.norredex.app.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class KeyboardDoneAction(
    private val focus: FocusManager,
    private val editingCellState: MutableState<Pair<String, String>?>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        focus.clearFocus()
        editingCellState.value = null
    }

}
