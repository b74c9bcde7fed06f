package com.norredex.app.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Menu entries for the message target dropdown: one entry to send to every device,
// then one per device. Picking an entry reports its id ("" for all) and closes the menu.
@Composable
private fun ColumnScope.DeviceMessageTargetMenuContent(
    devices: List<MessageDevice>,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Emitted before the loop so the all-devices entry stays first, however many devices follow.
    DropdownMenuItem(
        text = { Text("All devices") },
        onClick = { onSelect(""); expanded.value = false },
    )
    // An empty device list adds nothing here, so the menu still offers the all-devices entry.
    devices.forEach { device ->
        DropdownMenuItem(
            text = { Text(DeviceMessages.displayName(device, devices)) },
            onClick = { onSelect(device.id); expanded.value = false },
        )
    }
}
