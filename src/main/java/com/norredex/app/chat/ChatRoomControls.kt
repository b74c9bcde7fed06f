/*
 * Composes the chat room's control surfaces: a dialog for renaming or deleting a room, a banner
 * for the pinned notice, and a panel describing how the room's messages reach devices. The edit
 * dialog keeps a string mode ("menu", "rename" or "delete") and moves between modes inside one
 * dialog; a save runs the matching repository call in a coroutine and reports back through
 * callbacks. The pinned banner opens a dialog that shows the full text and lets the user unpin it.
 * The connection panel loads room details through its own repository, keyed by owner, and shows a
 * retry action when the load fails. Fixed composable label lambdas follow.
 */
package com.norredex.app.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norredex.app.data.userMessage
import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Dialog whose behaviour depends on mode: "menu" lists actions, "rename" edits the title and
 * "delete" asks for confirmation. A successful save calls onChanged(true) only after a delete, and
 * then onClose.
 */
@Composable
internal fun ChatRoomEditDialog(
    chat: ChatRepository,
    room: ChatRoom,
    name: String,
    onClose: () -> Unit,
    onChanged: (deleted: Boolean) -> Unit,
    onSettings: () -> Unit,
    initialMode: String = "rename"
) {
    val scope = rememberCoroutineScope()
    // Keyed on room.id and initialMode, so opening the dialog for another room, or with another
    // starting mode, resets the mode instead of keeping the last one.
    var mode by remember(room.id, initialMode) { mutableStateOf(initialMode) }
    // The edited title starts from room.displayTitle and is reset only when the room id changes.
    var title by remember(room.id) { mutableStateOf(room.displayTitle) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    fun save() {
        // busy is set before the coroutine starts, so a second tap before the save finishes
        // returns here and cannot launch a second request.
        if (busy) return; busy = true
        scope.launch {
            try {
                // The title is trimmed, so a field of only spaces is sent as an empty name.
                if (mode == "delete") chat.delete(room.id) else chat.rename(room.id, title.trim())
                // Callbacks run only on success. On failure the dialog stays open in the same mode
                // with the error shown.
                onChanged(mode == "delete"); onClose()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = userMessage(e, "대화 설정을 저장하지 못했습니다.")
            } finally { busy = false }
        }
    }
    // Dismissing by tapping outside is ignored while a save is running, matching the disabled
    // buttons.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = if (mode != "menu") {
            { Button(onClick = { save() }, enabled = !busy) {
                Text(if (busy) "저장 중…" else if (mode == "delete") "삭제" else "저장") } }
        } else { {} },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text(if (mode == "menu") "닫기" else "취소") } },
        title = {
            Text(when (mode) {
                "rename" -> "대화 이름 바꾸기"
                "delete" -> "대화 삭제"
                else -> name
            })
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when (mode) {
                    "menu" -> {
                        OutlinedButton(onClick = { mode = "rename" }, modifier = Modifier.fillMaxWidth()) { Text("대화 이름 바꾸기") }
                        // The dialog closes before the settings callback runs, so the settings
                        // screen does not open under this dialog.
                        OutlinedButton(onClick = { onClose(); onSettings() }, modifier = Modifier.fillMaxWidth()) { Text("대화 설정") }
                        OutlinedButton(
                            onClick = { mode = "delete" }, modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) { Text("대화 삭제") }
                    }
                    "rename" -> OutlinedTextField(title, { title = it.take(80) }, Modifier.fillMaxWidth(),
                        enabled = !busy, label = { Text("대화 이름") }, singleLine = true,
                        placeholder = { Text(name) }, supportingText = { Text("비워 두면 기본 이름을 사용합니다.") })
                    "delete" -> Text("내 대화 목록과 이전 대화가 삭제됩니다. 새 메시지가 도착하면 목록에 다시 나타나며, 상대방의 대화와 자동전달 연결은 유지됩니다.")
                }
                // The last save error is shown under whichever mode is active, including after
                // switching modes.
                if (error.isNotBlank()) ChatNotice(error)
            }
        },
        containerColor = Color.White
    )
}

/**
 * Banner with a two-line preview of the pinned message. Tapping it opens a dialog with the full,
 * selectable, scrollable text, where the notice can be unpinned.
 */
@Composable
internal fun ChatPinnedNotice(message: ChatMessage, onUnpin: () -> Unit) {
    // Keyed on message.id, so a newly pinned message starts collapsed even if the previous one was
    // expanded.
    var expanded by remember(message.id) { mutableStateOf(false) }
    Surface(
        onClick = { expanded = true },
        color = ChatPalette.goldSoft,
        border = BorderStroke(1.dp, Color(0xfff0ddb9))
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            NoteIcon(NoteGlyph.Star, Modifier.size(21.dp), ChatPalette.gold)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("공지", color = ChatPalette.gold, style = MaterialTheme.typography.labelMedium)
                Text(message.body, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium)
            }
            NoteIcon(NoteGlyph.ChevronDown, Modifier.size(18.dp), ChatPalette.gold)
        }
    }
    // The body is capped at 350dp and scrolls inside that height. "해제" calls onUnpin and then
    // closes; "닫기" only closes.
    if (expanded) AlertDialog(
        onDismissRequest = { expanded = false },
        title = { Text("공지") },
        text = {
            Box(
                Modifier.heightIn(max = 350.dp)
                    .verticalScroll(rememberScrollState())
            ) { ChatSelectableText(message, null) }
        },
        confirmButton = { TextButton(onClick = { expanded = false }) { Text("닫기") } },
        dismissButton = {
            TextButton(onClick = { onUnpin(); expanded = false }) { Text("해제") }
        },
        containerColor = Color.White
    )
}

/**
 * Panel that shows the current device, then the participants or a note about the forwarding
 * archive, then the forwarding links and other devices from the loaded room details.
 */
@Composable
internal fun ChatConnectionInfo(owner: String, room: ChatRoom?, users: List<ChatUser>, roomId: String, onDevices: () -> Unit) {
    val context = LocalContext.current
    // A repository is built here per owner rather than passed in, and remember keeps it across
    // recompositions until owner changes.
    val chat = remember(owner) { ChatRepository(context, owner) }
    val currentDeviceId = DeviceMessages.id(context, owner)
    // details, error and retry are keyed on roomId, so switching rooms drops the previous room's
    // data and shows the loading state again.
    var details by remember(roomId) { mutableStateOf<ChatRoomDetails?>(null) }
    var error by remember(roomId) { mutableStateOf("") }
    var retry by remember(roomId) { mutableIntStateOf(0) }
    // Incrementing retry restarts this effect. The error is cleared only when a load succeeds.
    LaunchedEffect(owner, roomId, retry) {
        try { details = chat.details(roomId); error = "" } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error = userMessage(e, "연결 정보를 불러오지 못했습니다.")
        }
    }
    ChatPanel {
        ChatSectionTitle("이 대화의 연결", "현재 보고 계신 기기와 메시지 전달 경로입니다.")
        Surface(shape = RoundedCornerShape(14.dp), color = ChatPalette.greenSoft) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("현재 기기 · do.note", color = ChatPalette.green, style = MaterialTheme.typography.labelMedium)
                Text(DeviceMessages.name(context, owner), style = MaterialTheme.typography.titleMedium)
            }
        }
        // A room with deviceRoomOwner is treated as the account's own forwarding archive, so it
        // shows no member list.
        if (room?.deviceRoomOwner != null) Text(
            "같은 계정의 자동전달 보관함입니다. 연결마다 아래 수신 기기로 알림이 전달됩니다.",
            color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall)
        else {
            // Each member's name comes from users, or "사용자" when no user matches, and the owner
            // gets a " (나)" suffix. Example: members owner and b, where users holds only b as
            // "Min", gives "사용자 (나), Min".
            val members = room?.members.orEmpty().joinToString(", ") {
                (users.firstOrNull { u -> u.id == it.userId }?.username ?: "사용자") +
                    if (it.userId == owner) " (나)" else ""
            }
            // A room with no members gives an empty string, so the participant line is skipped.
            if (members.isNotBlank()) Text("대화 참여자 · $members", style = MaterialTheme.typography.bodyMedium)
            Text(
                "사용자 대화는 특정 휴대폰 한 대에 고정되지 않습니다. 각 참여자가 로그인한 연결 기기에서 확인할 수 있습니다.",
                color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall
            )
        }
        val d = details
        // The heading appears only for user rooms. Links are still listed below for archive rooms,
        // just without this heading.
        if (d != null && d.links.isNotEmpty() && room?.deviceRoomOwner == null) {
            Text("최근 메시지의 전달 경로", color = ChatPalette.muted, style = MaterialTheme.typography.labelMedium)
        }
        d?.links.orEmpty().forEach { link ->
            HorizontalDivider(color = ChatPalette.line)
            // Any kind other than "sms" or "macroflow" is labelled do.note.
            val kindLabel = when (link.kind) {
                "sms" -> "Auto SMS"
                "macroflow" -> "MacroFlow"
                else -> "do.note"
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A message with only messageKind set is built so the link can reuse the source
                // icon.
                if (link.kind == "macroflow") ChatSourceIcon(ChatMessage("", "", messageKind = "macroflow"), Modifier.size(28.dp))
                else NoteIcon(NoteGlyph.Share, Modifier.size(22.dp), ChatPalette.gold)
                Column(Modifier.weight(1f)) {
                    Text(
                        "보내는 기기·앱 · $kindLabel",
                        color = ChatPalette.gold, style = MaterialTheme.typography.labelMedium
                    )
                    Text(link.sourceName ?: "등록한 발신 기기", style = MaterialTheme.typography.titleSmall)
                }
            }
            Text("↓ do.note 메시지로 전달", color = ChatPalette.muted, style = MaterialTheme.typography.labelMedium)
            Surface(shape = RoundedCornerShape(12.dp), color = ChatPalette.canvas) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A link's target is marked as the current device when its targetId equals
                    // this device's id from DeviceMessages.
                    Text(
                        "받는 기기" + if (link.targetId == currentDeviceId) " · 현재 기기" else "",
                        color = ChatPalette.green, style = MaterialTheme.typography.labelMedium
                    )
                    Text(link.targetName ?: "참여자의 연결 기기", style = MaterialTheme.typography.titleSmall)
                    // Disabled links stay in the list with a "연결 해제됨" marker instead of being
                    // hidden.
                    if (!link.enabled) Text("연결 해제됨", color = ChatPalette.muted,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // This empty-state text appears only for archive rooms after details load with no links.
        // User rooms with no links show nothing here.
        if (d != null && d.links.isEmpty() && room?.deviceRoomOwner != null) Text(
            "등록된 보내는 앱이 없습니다. 기기·앱 연결에서 추가하실 수 있습니다.",
            color = ChatPalette.muted, style = MaterialTheme.typography.bodySmall)
        // The current device is excluded because it is already shown in the green card at the top.
        val otherDevices = d?.devices.orEmpty().filter { it.id != currentDeviceId }
        if (otherDevices.isNotEmpty()) {
            HorizontalDivider(color = ChatPalette.line)
            Text("연결 기기", color = ChatPalette.muted, style = MaterialTheme.typography.labelMedium)
            otherDevices.forEach {
                // A device's name falls back to "내 계정" for the owner's own devices and to "참여자"
                // otherwise.
                val name = users.firstOrNull { u -> u.id == it.userId }?.username
                    ?: if (it.userId == owner) "내 계정" else "참여자"
                Text("${it.name} · $name", style = MaterialTheme.typography.bodyMedium)
            }
        }
        // An error takes precedence over the loading text, and the retry button bumps retry to
        // rerun the load.
        if (error.isNotBlank()) {
            ChatNotice(error); TextButton(onClick = { retry++ }) { Text("다시 시도") }
        } else if (d == null) Text("연결 정보를 불러오고 있습니다…", color = ChatPalette.muted,
            style = MaterialTheme.typography.bodySmall)
        // The link to device and app connections appears only for archive rooms or rooms in the
        // "automation" category.
        if (room?.deviceRoomOwner != null || room?.category == "automation") OutlinedButton(
            onClick = onDevices, modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(13.dp)
        ) { Text("기기·앱 연결") }
    }
}

// Fixed button labels and dialog texts used by the chat room controls.
internal val renameButtonContent: @Composable RowScope.() -> Unit = {
    Text("이름 바꾸기")
}

/**
 * Typed as RowScope lambdas so they fit a Button's content slot directly.
 */
internal val roomSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text("이 대화 설정")
}

internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("삭제")
}

/**
 * Plain composable lambdas matching the label and supportingText slot types of a text field,
 * unlike the button contents.
 */
internal val displayNameLabel: @Composable () -> Unit = {
    Text("내 대화 목록에 표시할 이름")
}

internal val displayNameSupportingText: @Composable () -> Unit = {
    Text("비우면 기본 이름으로 돌아갑니다.")
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("닫기")
}

internal val unpinNoticeButtonContent: @Composable RowScope.() -> Unit = {
    Text("공지 해제")
}

internal val noticeDialogTitle: @Composable () -> Unit = {
    Text("대화 공지")
}

internal val reloadConnectionButtonContent: @Composable RowScope.() -> Unit = {
    Text("연결 정보 다시 불러오기")
}

/**
 * A 6dp spacer separates the 18dp settings icon from the text, laid out in the button's row.
 */
internal val manageConnectionsButtonContent: @Composable RowScope.() -> Unit = {
    NoteIcon(NoteGlyph.Settings, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("기기·앱 연결 관리")
}
