/*
 * Draws one row of a note list for a lazy list, given an index into the held notes. Each row puts
 * an icon to the left of a column that holds the title and a smaller date. The icon depends on
 * whether the note's id is in the attachments set. All text and the icon share one ink color, and
 * text sizes derive from the settings' font size.
 */
package com.norredex.app.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norredex.app.R
import com.norredex.app.data.NoteDto

internal class NoteItemsContent(
    private val items: List<NoteDto>,
    private val attachments: Set<String>,
    private val ink: Color,
    private val settings: NoteWidgetSettings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the items list, or List.get throws.
        val note = items[index]
        // Attachments are matched by note id alone, so the set must hold ids, not titles.
        val icon = if (attachments.contains(note.id)) {
            R.drawable.widget_attachment_icon
        } else {
            R.drawable.widget_note_icon
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = ink,
            )
            Spacer(Modifier.width(7.dp))
            // weight(1f) gives the column all width left after the 22dp icon and 7dp spacer, which
            // lets a long title ellipsize at the row's edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // Pinned notes get a star prefix. Line height is 1.2 times the font size, so 15
                // gives 18sp.
                Text(
                    text = (if (note.pinned) "★ " else "") + note.title,
                    color = ink,
                    fontSize = settings.fontSize.sp,
                    lineHeight = (settings.fontSize * 1.2f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The date is 5 smaller than the title but never below 8, so font 16 gives 11 and
                // font 12 gives 8, not 7.
                val dateSize = (settings.fontSize - 5f).coerceAtLeast(8f)
                Text(
                    text = NoteWidgetCache.date(note),
                    modifier = Modifier.align(Alignment.End),
                    color = ink,
                    fontSize = dateSize.sp,
                    lineHeight = (dateSize * 1.2f).sp,
                )
            }
        }
    }
}
