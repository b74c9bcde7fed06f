package com.norredex.app.chat

import androidx.compose.runtime.MutableState

private suspend fun connectDeviceToken(
    kind: MutableState<String>,
    target: MutableState<String>,
    token: MutableState<String>,
    status: MutableState<String>
) {
    // The "sms" kind passes a null target; every other kind sends target.value with the second
    // label.
    val connector = DeviceMessages.connector(
        if (kind.value == "sms") null else target.value,
        if (kind.value == "sms") "Auto SMS 계정 연결 코드" else "수신 코드",
        kind.value
    )
    token.value = connector.token
    status.value =
        if (kind.value == "sms") {
            "Auto SMS에 이 코드를 입력하면 현재 do.note 계정으로 연결됩니다."
        } else {
            "코드를 복사해 MacroFlow에 등록해 주세요."
        }
}
