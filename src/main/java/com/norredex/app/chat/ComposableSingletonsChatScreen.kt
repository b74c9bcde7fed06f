/*
 * Holds one composable content lambda for each label or icon on the chat screen, each stored once
 * in a field of a stateless singleton object so callers can pass the same instance as a slot
 * argument. Lambdas with a RowScope receiver fit row-shaped slots such as Material3 button
 * content. The ones with no receiver fit plain slots such as menu-item text, placeholders or icon
 * content.
 */
package com.norredex.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.norredex.app.ui.NoteGlyph
import com.norredex.app.ui.NoteIcon

// Shared content lambdas for the chat screen's buttons, menu items and dialogs.
public object ComposableSingletonsChatScreen {
  /**
   * The Copy label uses 13sp, as do the next two labels, View conversation and Close.
   */
  internal val bannerCopyButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "복사",
        fontSize = 13.sp,
    )
  }

  internal val bannerViewConversationButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "대화 보기",
        fontSize = 13.sp,
    )
  }

  internal val bannerCloseButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "닫기",
        fontSize = 13.sp,
    )
  }

  /**
   * The To me label is the smallest text here, at 11sp.
   */
  internal val toMeButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "나에게",
        fontSize = 11.sp,
    )
  }

  internal val addUserButton: @Composable RowScope.() -> Unit = {
    Text(text = "사용자 추가")
  }

  internal val setChatRoomNameMenuItem: @Composable () -> Unit = {
    Text(text = "대화방 이름 지정")
  }

  internal val markThisChatReadMenuItem: @Composable () -> Unit = {
    Text(text = "이 대화 모두 읽음")
  }

  internal val chatNotificationSettingsMenuItem: @Composable () -> Unit = {
    Text(text = "이 대화 알림 설정")
  }

  internal val markAllChatsReadMenuItem: @Composable () -> Unit = {
    Text(text = "모든 대화 읽음")
  }

  /**
   * The Delete chat room label reads MaterialTheme.colorScheme.error when it is composed, so its
   * color follows the active theme.
   */
  internal val deleteChatRoomMenuItem: @Composable () -> Unit = {
    Text(text = "대화방 삭제", color = MaterialTheme.colorScheme.error)
  }

  internal val selectAllButton: @Composable RowScope.() -> Unit = {
    Text(text = "전체 선택")
  }

  internal val cancelSelectionButton: @Composable RowScope.() -> Unit = {
    Text(text = "취소")
  }

  internal val deleteForMeButton: @Composable RowScope.() -> Unit = {
    Text(text = "내 계정에서 삭제")
  }

  internal val deleteForEveryoneButton: @Composable RowScope.() -> Unit = {
    Text(text = "모두에게 삭제")
  }

  internal val outboxRetryButton: @Composable RowScope.() -> Unit = {
    Text(text = "재시도")
  }

  internal val outboxDeleteButton: @Composable RowScope.() -> Unit = {
    Text(text = "삭제")
  }

  internal val removeContactButton: @Composable RowScope.() -> Unit = {
    Text(text = "제거")
  }

  /**
   * A Plus glyph tinted with chatGreen, with no receiver.
   */
  internal val pickPhotoIcon: @Composable () -> Unit = {
    NoteIcon(
        glyph = NoteGlyph.Plus,
        tint = chatGreen,
    )
  }

  internal val messageInputPlaceholder: @Composable () -> Unit = {
    Text(text = "메시지를 입력하세요")
  }

  /**
   * This Close label is forced to white, unlike the others, which use the default text color.
   */
  internal val photoViewerCloseButton: @Composable RowScope.() -> Unit = {
    Text(text = "닫기", color = Color.White)
  }

  /**
   * Same Cancel text as the earlier field, kept as a separate instance.
   */
  internal val newChatCancelButton: @Composable RowScope.() -> Unit = {
    Text(text = "취소")
  }

  internal val chatNameOptionalLabel: @Composable () -> Unit = {
    Text(text = "대화 이름 · 선택")
  }

  internal val addAndManageUsersButton: @Composable RowScope.() -> Unit = {
    Text(text = "사용자 추가·관리")
  }
}
