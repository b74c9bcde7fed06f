/*
 * Shows the current device's name and its linked client kinds, as a version line with coloured
 * badges. rememberCurrentDeviceIdentity seeds the name from DeviceMessages, updates it whenever
 * the "device-name:<owner>" preference changes, and polls the device list every 15 seconds. Each
 * successful poll also writes the main device's name to that same key. CurrentDeviceHeader takes
 * the resulting name and kinds and draws the badges in a fixed pc, app, web order.
 */
package com.norredex.app.chat

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun rememberCurrentDeviceIdentity(owner: String?): CurrentDeviceIdentity {
    val context = LocalContext.current
    // State is keyed on owner, so a new owner resets it. A blank owner yields an empty name, which
    // CurrentDeviceNameText renders as nothing.
    val identity = remember(owner) {
        mutableStateOf(
            CurrentDeviceIdentity(
                name = if (owner.isNullOrBlank()) "" else DeviceMessages.name(context, owner),
            ),
        )
    }
    DisposableEffect(owner) {
        val preferences = ChatNotifications.preferences(context)
        // The listener ignores every key except this owner's device-name key, so other preference
        // writes never touch the identity.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (!owner.isNullOrBlank() && key == "device-name:$owner") {
                identity.value = identity.value.copy(name = DeviceMessages.name(context, owner))
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose, or when owner changes, stops a stale owner's listener from
        // writing into the new state.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    LaunchedEffect(owner) {
        if (owner.isNullOrBlank()) return@LaunchedEffect
        while (isActive) {
            try {
                val devices = DeviceMessages.devices()
                // If no listed device matches this owner's id, current is null and the whole
                // update is skipped.
                val current = devices.firstOrNull { it.id == DeviceMessages.id(context, owner) }
                // Climbs at most one level. A device whose parent is missing from the list, or
                // that has no parent, is treated as the main device itself.
                val mainDevice = devices.firstOrNull { it.id == current?.parentDeviceId } ?: current
                if (mainDevice != null) {
                    // Keeps enabled android or web devices that are the main device or its direct
                    // children. Deeper descendants are excluded.
                    val relatedDevices = devices.filter { device ->
                        device.enabled &&
                            device.platform in listOf("android", "web") &&
                            (device.id == mainDevice.id || device.parentDeviceId == mainDevice.id)
                    }
                    // An explicit clientKind wins. Otherwise android maps to app and web to web,
                    // so an android device with a blank kind counts as "app".
                    val kinds = relatedDevices.map { device ->
                        when {
                            device.clientKind.isNotBlank() -> device.clientKind
                            device.platform == "android" -> "app"
                            else -> "web"
                        }
                    }
                    // "app" is always listed first, even when no related device is an app. For
                    // example, kinds [web, app, web] become [app, web].
                    identity.value = CurrentDeviceIdentity(
                        name = mainDevice.name,
                        kinds = listOf("app") + kinds.filterNot { it == "app" }.distinct(),
                    )
                    ChatNotifications.preferences(context).edit()
                        .putString("device-name:$owner", mainDevice.name)
                        .apply()
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so leaving composition stops the loop. All other
                // failures fall through to the delay and retry.
                throw error
            } catch (error: Exception) {
                // Ignored; the lookup is retried after the delay.
            }
            // The wait runs after both success and failure, so polling never spins faster than
            // once per 15 seconds.
            delay(15_000)
        }
    }
    return identity.value
}

@Composable
fun CurrentDeviceNameText(name: String, modifier: Modifier = Modifier, onDark: Boolean = false) {
    if (name.isBlank()) return
    Text(
        name,
        modifier = modifier,
        color = if (onDark) Color(0xFFE2E5E7) else Color(0xFF245C92),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 14.sp,
        softWrap = true,
    )
}

@Composable
fun CurrentDeviceHeader(
    name: String,
    kinds: List<String> = listOf("app"),
    onDark: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // removePrefix stops the label from showing a doubled "vv".
        Text(
            "v${"1.7.3".removePrefix("v")}",
            color = if (onDark) Color(0xFFD9DDE0) else Color(0xFF667A71),
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            CurrentDeviceNameText(name, onDark = onDark)
            // Badges follow this fixed order whatever order kinds has. Any kind other than these
            // three is never shown.
            listOf("pc", "app", "web").filter { it in kinds }.forEach { kind ->
                val foreground = when (kind) {
                    "pc" -> Color(0xFF245C92)
                    "app" -> Color(0xFF25634E)
                    else -> Color(0xFF70469B)
                }
                // Each background pairs with its foreground; web and any other kind share the last
                // branch.
                val background = when (kind) {
                    "pc" -> Color(0xFFDEEDFF)
                    "app" -> Color(0xFFDFF3E7)
                    else -> Color(0xFFEEE3FA)
                }
                Surface(
                    shape = RoundedCornerShape(5.dp),
                    color = background,
                    border = BorderStroke(1.dp, foreground.copy(alpha = 0.4f)),
                ) {
                    // The app badge is bold, so it stands out from the other two.
                    Text(
                        when (kind) {
                            "pc" -> "PC"
                            "app" -> "APP"
                            else -> "Web"
                        },
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                        color = foreground,
                        fontSize = 10.sp,
                        fontWeight = if (kind == "app") FontWeight.Bold else FontWeight.Medium,
                        lineHeight = 14.sp,
                    )
                }
            }
        }
    }
}
