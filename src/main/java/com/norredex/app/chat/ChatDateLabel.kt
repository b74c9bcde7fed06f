/*
 * Renders a date string as a small, muted label, padded wider than it is tall.
 */
package com.norredex.app.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChatDateLabel(private val date: String) {
    @Composable
    operator fun invoke() {
        // The text is shown exactly as passed in.
        Text(
            text = date,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = ChatPalette.muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
