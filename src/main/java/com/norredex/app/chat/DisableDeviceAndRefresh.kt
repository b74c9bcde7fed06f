package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun disableDeviceAndRefresh(
    device: MessageDevice,
    refreshVersion: MutableIntState,
    devices: MutableState<List<MessageDevice>>,
    current: String,
    context: Context,
    owner: String,
    name: MutableState<String>,
    savedName: MutableState<String>,
    status: MutableState<String>
) {
    // Disabling must finish before refreshDevices runs; if disable throws, neither the refresh nor
    // the status update happens.
    DeviceMessages.disable(device.id)
    refreshDevices(refreshVersion, devices, current, context, owner, name, savedName)
    status.value = "수신 등록을 해제했습니다."
}
