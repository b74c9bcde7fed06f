/*
 * Keeps two composable lambdas as single shared instances: a white back-arrow icon and the label
 * of a reload outlined button.
 */
package com.norredex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsNoteAttachmentViewer {
    // White back arrow shown over the attachment
    internal val backIcon = @Composable {
        NoteIcon(NoteGlyph.Back, tint = Color.White)
    }

    /**
     * The RowScope receiver matches a Material3 button's content slot, so this lambda can be
     * passed straight in as the button's label.
     */
    internal val reloadOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("다시 불러오기")
    }
}
