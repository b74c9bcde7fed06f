package com.norredex.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun DeviceNamePrompt(owner: String?) {
    val uidText = owner.orEmpty()
    if (uidText.isBlank()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the owner so switching owners resets the dialog, input, busy flag and error.
    val show = remember(uidText) { mutableStateOf(false) }
    val name = remember(uidText) { mutableStateOf("") }
    val busy = remember(uidText) { mutableStateOf(false) }
    val error = remember(uidText) { mutableStateOf("") }

    // Registers this device and asks for a name unless the server already has a confirmed one.
    LaunchedEffect(uidText) {
        try {
            DeviceMessages.register(context, uidText)
            val devices = DeviceMessages.devices()
            val current = devices.firstOrNull { it.id == DeviceMessages.id(context, uidText) }
            if (current?.nameConfirmed == true) {
                // Caches the confirmed name locally so later launches that cannot reach the server
                // still skip the prompt.
                ChatNotifications.preferences(context).edit()
                    .putString("device-name:$uidText", current.name)
                    .putBoolean("device-named:$uidText", true)
                    .apply()
            } else {
                writeName(name, DeviceMessages.name(context, uidText))
                writeShow(show, true)
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the effect, when the owner changes or the prompt leaves
            // composition, stops the work instead of running the offline fallback below.
            throw error
        } catch (_: Exception) {
            // Offline or server failure: the prompt shows only if this owner was never marked
            // named on this device.
            writeName(name, DeviceMessages.name(context, uidText))
            writeShow(show, !ChatNotifications.preferences(context).getBoolean("device-named:$uidText", false))
        }
    }

    if (readShow(show)) {
        // An empty dismiss handler means back presses and outside taps cannot close the dialog.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                DeviceNamePromptConfirmButton(
                    busy = busy,
                    scope = scope,
                    context = context,
                    owner = uidText,
                    name = name,
                    show = show,
                    error = error,
                )
            },
            title = { Text("받는 기기 이름 설정") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "받을 기기를 선택할 때 표시할 이름입니다.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = readName(name),
                        onValueChange = { writeName(name, it.take(80)) },
                        singleLine = true,
                        label = { Text("기기 이름") },
                        placeholder = { Text("예: 내 노트북") },
                        enabled = !readBusy(busy),
                    )
                    if (readError(error).isNotBlank()) {
                        Text(
                            readError(error),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}
