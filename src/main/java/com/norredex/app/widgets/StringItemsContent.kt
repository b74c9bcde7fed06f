/*
 * Draws one entry of a string list as ink-colored text at the settings' font size, chosen by
 * index.
 */
package com.norredex.app.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class StringItemsContent(
    private val items: List<String>,
    private val ink: Color,
    private val settings: NoteWidgetSettings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An empty entry is drawn as one space rather than as empty text.
        val line = items[index].ifEmpty { " " }
        Text(
            text = line,
            color = ink,
            fontSize = settings.fontSize.sp,
        )
    }
}
