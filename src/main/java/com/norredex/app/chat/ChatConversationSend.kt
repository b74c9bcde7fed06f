/*
 * Sends the composed message and then resets the composer state it shares with the screen.
 * Ordinary rooms go straight through the repository. Device rooms are queued locally and then
 * flushed. Either path clears the inputs only after success. Failures are reported through
 * onError. The sending flag is lowered on every exit.
 */
package com.norredex.app.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norredex.app.data.userMessage

import java.util.UUID
import java.util.concurrent.CancellationException

class ChatConversationSend(
    private val deviceRoom: Boolean,
    private val context: Context,
    private val chat: ChatRepository,
    private val roomId: String,
    private val onSent: () -> Unit,
    private val onError: (String) -> Unit,
    private val textState: MutableState<String>,
    private val deviceTargetState: MutableState<String>,
    private val draftState: MutableState<String>,
    private val photoState: MutableState<ByteArray?>,
    private val sendingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            if (!deviceRoom) {
                // The draft value goes along with the text and photo, so it is tied to this send.
                chat.send(roomId, textState.value.trim(), photoState.value, draftState.value)
            } else {
                // Device rooms carry text only, so a picked photo is refused instead of dropped.
                require(photoState.value == null) { "자동전달 대화에는 사진을 보낼 수 없습니다." }
                // Device rooms queue the message locally and then push the outbox.
                DeviceMessageOutbox.enqueue(
                    context,
                    chat.owner,
                    textState.value.trim(),
                    deviceTargetState.value,
                    draftState.value,
                )
                // Flushing right after enqueue tries delivery now instead of leaving the message
                // waiting in the outbox.
                DeviceMessageOutbox.flush(context, chat.owner)
            }
            // Inputs are reset only here, after a send that did not throw, so a failed send keeps
            // the user's text and photo.
            textState.value = ""
            photoState.value = null
            // A fresh random draft value means the next message does not reuse this one's.
            draftState.value = UUID.randomUUID().toString()
            onSent()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of being shown as a
            // send error.
            throw e
        } catch (e: Exception) {
            // The failed require above also ends up here.
            onError(
                userMessage(
                    e,
                    "전송하지 못했습니다. 다시 시도해 주세요."
                )
            )
        } finally {
            // This runs on success, failure and cancellation alike, so the UI never stays stuck in
            // the sending state.
            sendingState.value = false
        }
    }
}
