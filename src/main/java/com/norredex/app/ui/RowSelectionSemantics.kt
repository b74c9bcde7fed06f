/*
 * Gives a row's selection control a one-based content description that ends with the state text,
 * and marks the node selected when rowSelected is true.
 */
package com.norredex.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

internal class RowSelectionSemantics(
    private val index: Int,
    private val state: String,
    private val rowSelected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // For example, index 2 produces the label for row 3.
        semantics.contentDescription = "${index + 1}행 선택 · $state"
        semantics.selected = rowSelected
    }
}
