package com.norredex.app.chat

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon

@Composable
internal fun deviceItemLabel(
    device: MessageDevice,
    devices: List<MessageDevice>
) {
    Text(
        DeviceMessages.displayName(device, devices) +
            when {
                // The client kind is checked before the platform, so a "pc" client gets the PC tag
                // even when its platform is "android".
                device.clientKind == "pc" -> " · PC"
                device.platform == "android" -> " · APP"
                else -> ""
            }
    )
}

internal fun copyCode(
    context: Context,
    setupMode: String,
    setupCode: String,
    setStatus: (String) -> Unit
) {
    // Only "sms" gets the account-link wording; every other mode uses the receive-code label and
    // status.
    val clip = ClipData.newPlainText(
        if (setupMode == "sms") "do.note 계정 연결 코드" else "do.note 수신 코드",
        setupCode
    )
    // Mark the copied code as sensitive so the clipboard preview hides it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The flag must be on the description before the clip is handed to the clipboard below.
        // Below API 33 the code is copied without it.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
    setStatus(
        if (setupMode == "sms") "계정 연결 코드를 복사했습니다."
        else "수신 코드를 복사했습니다."
    )
}

@Composable
fun DeviceMessageTarget(
    target: String,
    devices: List<MessageDevice>,
    onTarget: (String) -> Unit
) {
    // Both a menu choice and a dismissal close the menu, so it never stays open after a selection.
    var expanded by remember { mutableStateOf(false) }
    Surface(color = Color.White) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(13.dp),
                border = BorderStroke(1.dp, ChatPalette.line)
            ) {
                // Any target that matches no device id, including the empty string, is labelled as
                // all other devices.
                val device = devices.firstOrNull { it.id == target }
                Text(
                    "받는 기기 · " + (device?.let { DeviceMessages.displayName(it, devices) }
                        ?: "다른 모든 기기"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium
                )
                NoteIcon(
                    NoteGlyph.ChevronDown,
                    modifier = Modifier.size(18.dp)
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // The empty string is the target for all other devices; device entries pass their
                // own id instead.
                DropdownMenuItem(
                    text = { Text("다른 모든 기기") },
                    onClick = {
                        expanded = false
                        onTarget("")
                    }
                )
                devices.forEach { device ->
                    DropdownMenuItem(
                        text = { deviceItemLabel(device, devices) },
                        onClick = {
                            expanded = false
                            onTarget(device.id)
                        }
                    )
                }
            }
        }
    }
}
