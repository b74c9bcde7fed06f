/*
 * Passes the selected ids and title to the create callback, shows a user-facing message if it
 * throws, and clears the busy flag when done.
 */
package com.norredex.app.chat

import androidx.compose.runtime.MutableState
import com.norredex.app.data.userMessage
import kotlinx.coroutines.CancellationException

internal suspend fun newChatCreate(onCreate: suspend (List<String>, String) -> Unit, selected: MutableState<Set<String>>, title: MutableState<String>, errorText: MutableState<String>, busy: MutableState<Boolean>) {
    try {
      onCreate(selected.value.toList(), title.value)
    } catch (cancellation: CancellationException) {
      // Cancellation is rethrown so a cancelled coroutine stops rather than showing an error.
      throw cancellation
    } catch (e: Exception) {
      errorText.value = userMessage(e, "대화를 만들지 못했습니다.")
    } finally {
      // Runs on success, failure and cancellation alike.
      busy.value = false
    }
}
