package com.norredex.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.data.userMessage

internal suspend fun configureSupabase(
    context: Context,
    url: MutableState<String>,
    key: MutableState<String>,
    connectionMessage: MutableState<String>
) {
    runCatching {
        // If configure throws, the restart is skipped and the message is shown on the current
        // screen.
        SupabaseProvider.configure(context, url.value, key.value)
        // Restart the activity so the new connection settings take effect.
        // When context is not an Activity, nothing restarts even though configure has already run.
        (context as? Activity)?.recreate()
    }.onFailure { error ->
        connectionMessage.value =
            error.userMessage("연결 정보를 저장하지 못했습니다. 입력한 주소를 확인해 주세요.")
    }
}
