package com.norredex.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun DeviceNamePrompt(
    kind: String,
    name: String,
    onDismiss: () -> Unit,
) {
    var registered by remember { mutableStateOf(false) }
    // Keyed on name and kind, so new values re-seed the field, and a blank name falls back to
    // defaultDeviceName(kind).
    var input by remember(name, kind) { mutableStateOf(name.ifBlank { defaultDeviceName(kind) }) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // After a successful save the prompt draws nothing and never calls onDismiss; this flag is not
    // keyed, so it stays hidden for the composition's life.
    if (registered) return
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("메시지함 이름 등록", fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("메시지함 기기이름을 등록하지 않아\n디폴트 메시지함 기기이름이 등록되었습니다.")
                OutlinedTextField(value = input, onValueChange = { input = it }, singleLine = true)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving && input.isNotBlank(),
                onClick = {
                    saving = true
                    scope.launch {
                        // The confirm button requires non-blank input, so the trimmed name is
                        // never empty.
                        runCatching { registerDeviceName(context, kind, input.trim()) }
                            .onSuccess { registered = true }
                            .onFailure { error = it.message.orEmpty() }
                        // Cleared after both success and failure, so a failed save unlocks the
                        // buttons and dismissal again.
                        saving = false
                    }
                }
            ) { Text(if (saving) "저장 중…" else "이 이름으로 등록") }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("그냥 둘게요") } },
    )
}

@Composable
private fun DeviceSection(title: String, description: String, content: @Composable ColumnScope.() -> Unit) {
    var open by remember { mutableStateOf(false) }
    ChatPanel {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
                Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(if (open) "접기" else "펼치기", style = MaterialTheme.typography.labelSmall)
            }
            // Content is composed only while expanded; sections start collapsed.
            if (open) {
                Text(description, color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall)
                content()
            }
        }
    }
}

@Composable
private fun DeviceKindPill(kind: String, current: Boolean = false, count: Int = 1) {
    // Any kind other than "pc" or "app" gets the third palette.
    val color = Color(when (kind) { "pc"->0xFF245C92; "app"->0xFF25634E; else->0xFF70469B })
    val surface = Color(when (kind) { "pc"->0xFFDEEDFF; "app"->0xFFDFF3E7; else->0xFFEEE3FA })
    // The count is shown only for exactly "web". For example, "web", count 3, current gives "Web 3
    // · 현재". Unknown kinds read "Web" with no count.
    val label = (when(kind) { "pc"->"PC"; "app"->"APP"; else->"Web"} + if(kind=="web" && count > 1) " $count" else "") + if (current) " · 현재" else ""
    ChatPill(label, color, surface)
}
