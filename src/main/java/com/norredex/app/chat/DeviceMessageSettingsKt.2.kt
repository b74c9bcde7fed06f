@file:OptIn(ExperimentalLayoutApi::class)

package com.norredex.app.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Lays out the device-link screen: the device name field, the registered devices
// grouped by root device, the link code section and the notice line.
@Composable
private fun DeviceMessageSettingsContent(
    overlay: @Composable () -> Unit,
    onBack: () -> Unit,
    deviceName: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    accountId: String,
    registrationState: MutableState<String>,
    registrationVersion: MutableIntState,
    devices: MutableState<List<MessageDevice>>,
    currentDeviceId: String,
    notice: MutableState<String>,
    pendingDevice: MutableState<MessageDevice?>,
    linkMode: MutableState<String>,
    linkTarget: MutableState<String>,
    linkCode: MutableState<String>,
    linkExpiresAt: MutableState<String>,
    linkStatus: MutableState<String>,
) {
    // The screen is padded for system bars and the keyboard so the text field and buttons stay
    // visible while typing.
    Surface(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        color = ChatPalette.Canvas,
    ) {
        Column {
            ChatHeader(
                "기기·계정 연결",
                "기기 관리 · Auto SMS 계정 연결",
                onBack,
                ChatPalette.Gold,
            )
            // weight(1f) fills the space left under the header, so only this body scrolls and the
            // header stays fixed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DeviceSection(
                    "등록한 기기",
                    "같은 기기의 APP·Web·PC를 한 행으로 표시합니다. 현재 기기는 굵게 표시하며, 수신 등록은 접속 종료 후에도 유지됩니다.",
                ) {
                    OutlinedTextField(
                        value = deviceName.value,
                        onValueChange = { deviceName.value = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text("기기 이름") },
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                deviceMessageSettingsAction(scope, busy, notice) {
                                    registerReceivingDevice(
                                        context,
                                        accountId,
                                        deviceName,
                                        registrationState,
                                        registrationVersion,
                                        devices,
                                        currentDeviceId,
                                        notice,
                                    )
                                }
                            },
                            enabled = !busy.value && deviceName.value.isNotBlank(),
                        ) {
                            Text("수신 등록")
                        }
                        OutlinedButton(
                            onClick = {
                                deviceMessageSettingsAction(scope, busy, notice) {
                                    sendTestDeviceMessage(context, accountId)
                                }
                            },
                            enabled = !busy.value,
                        ) {
                            Text("테스트")
                        }
                    }

                    // Only enabled devices on the android or web platform are listed. Disabled
                    // devices and other platforms never get a row, even when they belong to a
                    // listed device.
                    val receivers = devices.value.filter {
                        it.enabled && listOf("android", "web").contains(it.platform)
                    }
                    // A device is shown as its own row unless its parent is also a listed receiver.
                    val roots = receivers.filter { device ->
                        device.parentDeviceId == null || receivers.none { it.id == device.parentDeviceId }
                    }
                    for (device in roots) {
                        val children = receivers.filter { it.parentDeviceId == device.id }
                        // A row counts as the current device when the root or any of its direct
                        // children is this device. That one flag sets the bold text, the "내 기기"
                        // suffix and hides the delete button.
                        val isCurrent = device.id == currentDeviceId || children.any { it.id == currentDeviceId }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                DeviceMessages.displayName(device, devices.value) + if (isCurrent) " · 내 기기" else "",
                                modifier = Modifier.weight(1f),
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Column(
                                horizontalAlignment = Alignment.End,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                FlowRow(
                                    modifier = Modifier.widthIn(max = 170.dp),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    // One pill per client kind: PC clients, Android apps, everything else as web.
                                    (listOf(device) + children)
                                        .groupBy {
                                            // The order of checks matters: clientKind "pc" wins
                                            // over platform, so an android device reporting
                                            // clientKind "pc" is counted as pc, not app. For
                                            // example, a web root with two android children gives
                                            // two pills: web with 1 and app with 2.
                                            when {
                                                it.clientKind == "pc" -> "pc"
                                                it.platform == "android" -> "app"
                                                else -> "web"
                                            }
                                        }
                                        .forEach { (kind, group) ->
                                            DeviceKindPill(kind, group.any { it.id == currentDeviceId }, group.size)
                                        }
                                }
                                // The delete button is never offered for the row holding the
                                // current device.
                                if (!isCurrent) {
                                    TextButton(
                                        onClick = { pendingDevice.value = device },
                                        enabled = !busy.value,
                                        contentPadding = PaddingValues(4.dp),
                                    ) {
                                        Text("삭제")
                                    }
                                }
                            }
                        }
                        HorizontalDivider(color = ChatPalette.Line)
                    }
                }
                // Only linkMode "sms" shows the account-link wording. Any other value shows the
                // device-link wording.
                DeviceSection(
                    if (linkMode.value == "sms") "계정 연결 코드 만들기" else "기기 연결 코드 만들기",
                    if (linkMode.value == "sms") {
                        "Auto SMS에 코드를 입력하면 현재 do.note 계정에 연결됩니다. 같은 계정으로 로그인한 기기에서 전달 이력을 확인할 수 있으며 알림은 각 기기 설정에 따릅니다."
                    } else {
                        "받을 기기를 선택하고 연결 코드를 MacroFlow에 등록해 주세요."
                    },
                ) {
                    LinkCodeSectionContent(
                        scope,
                        linkTarget,
                        context,
                        busy,
                        linkMode,
                        linkCode,
                        linkExpiresAt,
                        linkStatus,
                        devices,
                        deviceName,
                        notice,
                    )
                }
                // A blank notice hides the notice line entirely.
                if (notice.value.isNotBlank()) {
                    ChatNotice(notice.value)
                }
            }
        }
    }
    overlay()
}
