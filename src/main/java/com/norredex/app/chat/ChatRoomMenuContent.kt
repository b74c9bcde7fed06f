/*
 * Builds the dropdown entries for one chat room, turning clicks into calls on the caller's edit,
 * read and settings callbacks and writing false into menuOpen so the menu hides. Delete reuses
 * onEdit with the action string "delete", and mark-all passes null to onRead instead of a room.
 */
package com.norredex.app.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Each action closes the menu before it runs.
@Composable
internal fun ColumnScope.ChatRoomMenuContent(
    menuOpen: MutableState<Boolean>,
    onEdit: (ChatRoom, String) -> Unit,
    room: ChatRoom,
    reading: Boolean,
    onRead: (ChatRoom?) -> Unit,
    onSettings: (ChatRoom) -> Unit,
    rooms: List<ChatRoom>
) {
    DropdownMenuItem(
        text = ComposableSingletonsChatScreen.setChatRoomNameMenuItem,
        onClick = chatRoomMenuEditAction(onEdit, room, menuOpen)
    )
    DropdownMenuItem(
        text = ComposableSingletonsChatScreen.markThisChatReadMenuItem,
        onClick = chatRoomMenuReadAction(onRead, room, menuOpen),
        enabled = !reading && room.unread > 0
    )
    DropdownMenuItem(
        text = ComposableSingletonsChatScreen.chatNotificationSettingsMenuItem,
        onClick = {
            menuOpen.value = false
            onSettings(room)
        }
    )
    DropdownMenuItem(
        text = ComposableSingletonsChatScreen.markAllChatsReadMenuItem,
        onClick = {
            menuOpen.value = false
            onRead(null)
        },
        enabled = !reading && rooms.indexOfFirst { r -> r.unread > 0 } >= 0
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = ComposableSingletonsChatScreen.deleteChatRoomMenuItem,
        onClick = {
            menuOpen.value = false
            onEdit(room, "delete")
        }
    )
}
