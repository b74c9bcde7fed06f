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
public object ComposableSingletonsChatScreenKt {
  /**
   * The Copy label uses 13sp, as do the next two labels, View conversation and Close.
   */
  internal val `lambda$-1943367255`: @Composable RowScope.() -> Unit = {
    Text(
        text = "복사",
        fontSize = 13.sp,
    )
  }

  internal val `lambda$1123114126`: @Composable RowScope.() -> Unit = {
    Text(
        text = "대화 보기",
        fontSize = 13.sp,
    )
  }

  internal val `lambda$124165253`: @Composable RowScope.() -> Unit = {
    Text(
        text = "닫기",
        fontSize = 13.sp,
    )
  }

  /**
   * The To me label is the smallest text here, at 11sp.
   */
  internal val `lambda$-246547109`: @Composable RowScope.() -> Unit = {
    Text(
        text = "나에게",
        fontSize = 11.sp,
    )
  }

  internal val `lambda$1061705793`: @Composable RowScope.() -> Unit = {
    Text(text = "사용자 추가")
  }

  internal val `lambda$2087676844`: @Composable () -> Unit = {
    Text(text = "대화방 이름 지정")
  }

  internal val `lambda$-147981085`: @Composable () -> Unit = {
    Text(text = "이 대화 모두 읽음")
  }

  internal val `lambda$-1408789212`: @Composable () -> Unit = {
    Text(text = "이 대화 알림 설정")
  }

  internal val `lambda$1625369957`: @Composable () -> Unit = {
    Text(text = "모든 대화 읽음")
  }

  /**
   * The Delete chat room label reads MaterialTheme.colorScheme.error when it is composed, so its
   * color follows the active theme.
   */
  internal val `lambda$364561830`: @Composable () -> Unit = {
    Text(text = "대화방 삭제", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$702698527`: @Composable RowScope.() -> Unit = {
    Text(text = "전체 선택")
  }

  internal val `lambda$-473825400`: @Composable RowScope.() -> Unit = {
    Text(text = "취소")
  }

  internal val `lambda$-1915330507`: @Composable RowScope.() -> Unit = {
    Text(text = "내 계정에서 삭제")
  }

  internal val `lambda$-808811149`: @Composable RowScope.() -> Unit = {
    Text(text = "모두에게 삭제")
  }

  internal val `lambda$1027464886`: @Composable RowScope.() -> Unit = {
    Text(text = "재시도")
  }

  internal val `lambda$-2087058707`: @Composable RowScope.() -> Unit = {
    Text(text = "삭제")
  }

  internal val `lambda$-274246634`: @Composable RowScope.() -> Unit = {
    Text(text = "제거")
  }

  /**
   * A Plus glyph tinted with chatGreen, with no receiver.
   */
  internal val `lambda$-1643793185`: @Composable () -> Unit = {
    NoteIcon(
        glyph = NoteGlyph.Plus,
        tint = chatGreen,
    )
  }

  internal val `lambda$2053517054`: @Composable () -> Unit = {
    Text(text = "메시지를 입력하세요")
  }

  /**
   * This Close label is forced to white, unlike the others, which use the default text color.
   */
  internal val `lambda$1249988172`: @Composable RowScope.() -> Unit = {
    Text(text = "닫기", color = Color.White)
  }

  /**
   * Same Cancel text as the earlier field, kept as a separate instance.
   */
  internal val `lambda$1517182769`: @Composable RowScope.() -> Unit = {
    Text(text = "취소")
  }

  internal val `lambda$390185563`: @Composable () -> Unit = {
    Text(text = "대화 이름 · 선택")
  }

  internal val `lambda$-1710256125`: @Composable RowScope.() -> Unit = {
    Text(text = "사용자 추가·관리")
  }
}
