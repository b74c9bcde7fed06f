/*
 * Compresses the image at uri via the repository; on success, it stores the bytes in photo and a
 * fresh random UUID string in draft.
 */
package com.norredex.app.chat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norredex.app.data.userMessage
import java.util.UUID

// 압축 실패는 예외로 던지지 않고 onError로 알린다.
suspend fun loadChatPhoto(
    repository: ChatRepository,
    uri: Uri,
    photo: MutableState<ByteArray?>,
    draft: MutableState<String>,
    onError: (String) -> Unit
) {
    runCatching { repository.compress(uri) }.fold({
        photo.value = it
        draft.value = UUID.randomUUID().toString()
    }, { onError(it.userMessage("사진을 열 수 없습니다.")) })
}
