/*
 * Draws the note at the given index as a full-width row with a radio button and its title. Tapping
 * the row or the button stores that note's id in the shared selection state and sets the open flag
 * to false. The button shows as selected only while the stored id equals this note's id.
 */
package com.norredex.app.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.norredex.app.data.NoteDto

// One selectable note row in the widget configuration list.
@Composable
internal fun LazyItemScope.NoteRowItem(
    items: List<NoteDto>,
    index: Int,
    noteState: MutableState<String?>,
    noteOpenState: MutableState<Boolean>
) {
    // Throws if index lies outside items.
    val dto = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                noteState.value = dto.id
                noteOpenState.value = false
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Repeats the row's click action, so either tap has the same effect.
        RadioButton(
            selected = noteState.value == dto.id,
            onClick = {
                noteState.value = dto.id
                noteOpenState.value = false
            }
        )
        Text(dto.title, maxLines = 2)
    }
}
