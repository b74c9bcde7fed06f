package com.norredex.app.chat

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun DeviceMessageSettings(
    owner: String,
    onClose: () -> Unit,
    notification: @Composable () -> Unit = {},
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = DeviceMessages.id(context, owner)
    val name: MutableState<String> = remember(owner) { mutableStateOf(DeviceMessages.name(context, owner)) }
    val savedName: MutableState<String> = remember(owner) { mutableStateOf(name.value) }
    val devices: MutableState<List<MessageDevice>> = remember(owner) { mutableStateOf(emptyList()) }
    val deviceId: MutableState<String> = remember(owner) { mutableStateOf(current) }
    // These states have no key, so they keep their values when owner changes, unlike the
    // owner-keyed ones above.
    val syncConv: MutableState<Boolean> = remember { mutableStateOf(false) }
    val channel: MutableState<String> = remember { mutableStateOf("sms") }
    val note: MutableState<String> = remember { mutableStateOf("") }
    val accountName: MutableState<String> = remember(owner) { mutableStateOf("현재 로그인한 계정") }
    val busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    val status: MutableState<String> = remember { mutableStateOf("") }
    val removing: MutableState<MessageDevice?> = remember { mutableStateOf(null) }
    val refreshVersion: MutableIntState = remember(owner) { mutableIntStateOf(0) }
    LaunchedEffect(owner) {
        // A failed lookup or a blank username keeps the default label.
        runCatching { ChatRepository(context, owner).users().firstOrNull { it.id == owner }?.username }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { accountName.value = it }
        try {
            DeviceMessages.register(context, owner)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        // Reload the registered devices every ten seconds while the effect is active.
        while (isActive) {
            try {
                deviceMessageSettingsRefresh(refreshVersion, devices, current, context, owner, name, savedName)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed refresh shows this message and is retried on the next pass; this loop
                // never clears the message after a later success.
                status.value = "등록 정보를 불러오지 못했습니다."
            }
            // The wait comes after each attempt, so the first load is immediate and the ten
            // seconds count from the end of a refresh.
            delay(10_000)
        }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DeviceMessageSettingsContent(notification, onClose, name, busy, scope, context, owner, savedName, refreshVersion, devices, current, status, removing, channel, deviceId, note, accountName, syncConv)
    }
    // The confirmation shows while removing is set; clearing it first closes the dialog before the
    // removal runs.
    removing.value?.let { device ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    deviceMessageSettingsAction(scope, busy, status) {
                        DeviceMessages.remove(context, owner, device.id)
                        // Reloading right after removal updates the list before the next timed
                        // refresh.
                        deviceMessageSettingsRefresh(refreshVersion, devices, current, context, owner, name, savedName)
                        status.value = "${device.name} 수신 등록을 제거했습니다."
                    }
                }) { Text("확인") }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("취소") } },
            title = { Text("수신 등록 해제") },
            text = { Text("${device.name}의 APP·Web·PC 수신 등록을 함께 해제합니다.") },
        )
    }
}
