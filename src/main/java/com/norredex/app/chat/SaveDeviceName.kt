package com.norredex.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norredex.app.data.userMessage
import java.util.concurrent.CancellationException

private suspend fun saveDeviceName(
    context: Context,
    owner: String,
    name: MutableState<String>,
    show: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        DeviceMessages.rename(context, owner, name.value)
        // Only a successful rename clears show.
        show.value = false
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.userMessage("이름을 저장하지 못했습니다.")
    } finally {
        busy.value = false
    }
}
