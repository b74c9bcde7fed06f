package com.norredex.app.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon
import kotlinx.coroutines.CoroutineScope

// Device section of the settings column: picks a channel, lists devices and starts the connection-code flow.
// Helpers it uses, declared elsewhere:
// fun readFallbackDeviceLabel(state: MutableState<String>): String
// fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean)
// fun readChannel(state: MutableState<String>): String
// fun readConnectionCode(state: MutableState<String>): String
// fun readBusy(state: MutableState<Boolean>): Boolean
// fun readDeviceList(state: MutableState<List<MessageDevice>>): List<MessageDevice>
// fun writeConnectionCode(state: MutableState<String>, value: String)
// fun action(scope: CoroutineScope, busy: MutableState<Boolean>, statusMessage: MutableState<String>, block: suspend () -> Unit)
// fun readSelectedDeviceId(state: MutableState<String>): String
// fun writeSelectedDeviceId(state: MutableState<String>, value: String)
// fun readMenuOpen(state: MutableState<Boolean>): Boolean
// fun writeChannel(state: MutableState<String>, value: String)
// fun readSmsInput(state: MutableState<String>): String
// fun deviceMenuItemContent(device: MessageDevice, devices: MutableState<List<MessageDevice>>)
// fun connectCode(context: Context, channel: MutableState<String>, connectionCode: MutableState<String>, statusMessage: MutableState<String>)
@Composable
internal fun ColumnScope.DeviceSectionContent(
    scope: CoroutineScope,
    selectedDeviceId: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
    channel: MutableState<String>,
    connectionCode: MutableState<String>,
    smsInput: MutableState<String>,
    deviceMenuOpen: MutableState<Boolean>,
    devices: MutableState<List<MessageDevice>>,
    fallbackDeviceLabel: MutableState<String>,
    statusMessage: MutableState<String>,
    onCreateCode: suspend () -> Unit,
) {
    // Any channel value other than "sms", including "macroflow", takes the device-picker path.
    val isSmsChannel = readChannel(channel) == "sms"

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Switching channel clears the connection code, so a code issued for one channel is never
        // shown under the other.
        listOf("sms" to "AutoSMS", "macroflow" to "MacroFlow").forEach { (value, label) ->
            OutlinedButton(
                onClick = {
                    writeChannel(channel, value)
                    writeConnectionCode(connectionCode, "")
                },
                modifier = Modifier.weight(1f),
                enabled = !readBusy(busy),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (readChannel(channel) == value) ChatPalette.goldSoft else Color.Transparent,
                ),
            ) {
                Text(label)
            }
        }
    }
    if (isSmsChannel) {
        // The field only displays smsInput. onValueChange is a no-op and readOnly is set, so user
        // edits never reach the state.
        OutlinedTextField(
            value = readSmsInput(smsInput),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("받을 전화번호") },
            supportingText = { Text("전화번호 입력 대신 받을 기기 식별자용 계정 연결 코드를 발급합니다.") },
        )
    } else {
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { writeMenuOpen(deviceMenuOpen, true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !readBusy(busy),
            ) {
                // No match (empty list, or the id is no longer in the list) falls back to
                // fallbackDeviceLabel rather than showing an empty name.
                val selectedDevice = readDeviceList(devices).firstOrNull { device ->
                    device.id == readSelectedDeviceId(selectedDeviceId)
                }
                // displayName receives the whole device list, not just the filtered menu entries.
                Text(
                    text = "받을 기기 · ${selectedDevice?.let { device -> DeviceMessages.displayName(device, readDeviceList(devices)) } ?: readFallbackDeviceLabel(fallbackDeviceLabel)}",
                    modifier = Modifier.weight(1f),
                )
                NoteIcon(NoteGlyph.ChevronDown)
            }
            DropdownMenu(
                expanded = readMenuOpen(deviceMenuOpen),
                onDismissRequest = { writeMenuOpen(deviceMenuOpen, false) },
            ) {
                // Only enabled devices on the "android" or "web" platform are offered. The button
                // label still looks up the full list, so a selected device that is filtered out
                // here keeps its name there.
                readDeviceList(devices)
                    .filter { device -> device.enabled && device.platform in listOf("android", "web") }
                    .forEach { device ->
                        DropdownMenuItem(
                            text = { deviceMenuItemContent(device, devices) },
                            onClick = {
                                writeSelectedDeviceId(selectedDeviceId, device.id)
                                writeMenuOpen(deviceMenuOpen, false)
                                writeConnectionCode(connectionCode, "")
                            },
                        )
                    }
            }
        }
    }
    // Disabled while busy is set, so a second code request cannot start while one is running; busy
    // and status are handed to action.
    Button(onClick = { action(scope, busy, statusMessage, onCreateCode) }, enabled = !readBusy(busy)) {
        Text(if (isSmsChannel) "계정 연결 코드 생성" else "기기 연결 코드 생성")
    }
    // A blank or whitespace-only code hides both the code text and the connect button.
    if (readConnectionCode(connectionCode).isNotBlank()) {
        SelectionContainer {
            Text(readConnectionCode(connectionCode), color = ChatPalette.gold, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
        OutlinedButton(onClick = { connectCode(context, channel, connectionCode, statusMessage) }) {
            Text("MacroFlow에서 전송 기기 설정")
        }
    }
    Text(
        if (isSmsChannel) {
            "이 코드는 계정 연결을 인증하기 위한 코드입니다. 전달할 문자와 알림 설정은 Auto SMS에서 관리합니다."
        } else {
            "전송칩 설정과 받을 기기는 MacroFlow에서 관리합니다."
        },
        style = MaterialTheme.typography.bodySmall,
        color = ChatPalette.muted,
    )
}
