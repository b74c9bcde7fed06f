/*
 * Sets the accessibility content description for a row's menu control, numbered from one.
 */
package com.norredex.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class RowMenuDescription(
    private val index: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // index is zero-based, so index 0 yields the label for row 1.
        semantics.contentDescription = "${index + 1}행 메뉴"
    }
}
