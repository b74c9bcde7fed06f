package com.norredex.app.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// One row of the chat room list: a card that opens the room on click and shows a menu on long press.
internal class ChatRoomListItemContent(val items: List<ChatRoom>, val onOpen: (ChatRoom) -> Unit, val owner: String, val users: List<ChatUser>, val today: LocalDate, val accent: Color, val onEdit: (ChatRoom, String) -> Unit, val reading: Boolean, val onRead: (ChatRoom?) -> Unit, val onSettings: (ChatRoom) -> Unit, val rooms: List<ChatRoom>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items (not rooms); an out-of-range index throws before anything is
        // drawn.
        val room = items[index]
        // Menu state is reset whenever the row shows a different room.
        val menuOpenState = remember(room.id) { mutableStateOf(false) }
        var menuOpen by menuOpenState
        // The Box is the dropdown's parent, so the menu is positioned relative to the card rather
        // than the list.
        Box {
            Surface(
             modifier = Modifier.combinedClickable(
               onLongClickLabel = "대화방 메뉴",
               onLongClick = { menuOpen = true },
               onClick = { onOpen(room) }
             ),
             shape = RoundedCornerShape(20.dp),
             color = Color.White,
             border = BorderStroke(1.dp, ChatPalette.line)
            ) {
              RoomContent(room, owner, users, today, accent)
            }
            // Opened only by a long press; dismissing it, such as by tapping outside, sets
            // menuOpen back to false.
            DropdownMenu(
             expanded = menuOpen,
             onDismissRequest = { menuOpen = false }
            ) {
              // The menu items close the menu through its state before they run.
              ChatRoomMenuContent(menuOpenState, onEdit, room, reading, onRead, onSettings, rooms)
            }
        }
    }
}
