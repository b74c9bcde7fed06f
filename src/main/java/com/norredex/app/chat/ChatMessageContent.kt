/*
 * Lays out a message body as a column with an optional photo and then, for non-blank text, a
 * selectable text wired to two remembered callbacks. The long-press callback is a
 * ChatSetNoticeAction built from the scope, repository, room id and noticeRevision. The tap
 * callback is a ChatTapAction over the shared deleting, selecting and selectedMessages states.
 */
package com.norredex.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Body of a chat bubble: the attached photo, if any, followed by the selectable message text.
class ChatMessageContent(
    private val message: ChatMessage,
    private val repository: ChatRepository,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope,
    private val roomId: String,
    private val noticeRevision: MutableIntState,
    private val deleting: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<String>>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The photo appears only when photoPath is non-null; ChatPhoto gets the whole message
            // and repository rather than the path.
            message.photoPath?.let { ChatPhoto(repository, message, onError) }
            // If the body is empty or whitespace-only, no text or callbacks are created, so a
            // photo-only message shows just the photo.
            if (message.body.isNotBlank()) {
                // Remembered so the same callbacks are handed down across recompositions.
                val longPress = remember(scope, repository, roomId, noticeRevision, onError, message) {
                    ChatSetNoticeAction(message, scope, repository, roomId, onError, noticeRevision)
                }
                // Keys are the state holders, not their values, so the action reads the current
                // deleting flag when tapped.
                val tap = remember(deleting, selecting, selectedMessages, message) {
                    ChatTapAction(message, deleting, selecting, selectedMessages)
                }
                // Reading selecting.value here recomposes the text whenever selection mode
                // toggles.
                ChatSelectableText(message, onNotice = longPress::invoke, onSelectMessage = tap, selectingMessages = selecting.value)
            }
        }
    }
}
