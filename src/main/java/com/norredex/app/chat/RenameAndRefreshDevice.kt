package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun renameAndRefreshDevice(
    context: Context,
    owner: String,
    name: MutableState<String>,
    savedName: MutableState<String>,
    refreshVersion: MutableIntState,
    devices: MutableState<List<MessageDevice>>,
    current: String,
    status: MutableState<String>
) {
    DeviceMessages.rename(context, owner, name.value)
    // savedName is updated only after rename returns, so a thrown rename leaves it and the status
    // unchanged.
    savedName.value = name.value
    refreshDevices(refreshVersion, devices, current, context, owner, name, savedName)
    status.value = "기기 이름을 변경했습니다."
}
