/*
 * Draws one folder row in a lazy list: the Pair's first value is the path kept in folderState, and
 * the second is the label shown. Clicking the row or its radio button makes the same three state
 * writes, so both targets behave the same.
 */
package com.norredex.app.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class FolderItemContent(
    private val items: List<Pair<String, String>>,
    private val folderState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val folderOpenState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an index out of range throws.
        val (path, label) = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    folderState.value = path
                    // The note choice is cleared to an empty string whenever a folder is picked,
                    // even if the same folder is picked again.
                    noteState.value = ""
                    folderOpenState.value = false
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Shows as selected when folderState holds this row's path, so two items with equal
            // paths would both show as selected.
            RadioButton(
                selected = folderState.value == path,
                onClick = {
                    folderState.value = path
                    noteState.value = ""
                    folderOpenState.value = false
                }
            )
            Text(label)
        }
    }
}
