package com.norredex.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared slot composables used by the MemoApp screens and dialogs.
 */
internal object ComposableSingletonsMemoAppKt {
  /**
   * Each value captures nothing, so one instance is shared by every caller and every
   * recomposition. Anything that needs per-call state belongs in the caller, not here.
   */
  internal val `lambda$1663615758`: @Composable () -> Unit = { NoteBrand(compact = true) }

  /**
   * The RowScope receiver means this can only fill slots that supply a Row scope, such as button
   * content or top-bar actions.
   */
  internal val `lambda$-57302279`: @Composable RowScope.() -> Unit = { NoteExitButton() }

  /**
   * The white tint assumes this icon sits on a dark or colored background.
   */
  internal val `lambda$989129992`: @Composable () -> Unit = { NoteIcon(NoteGlyph.Exit, tint = Color.White) }

  /**
   * This has the same content as the compact brand above but is a separate instance, so editing
   * one does not change the other.
   */
  internal val `lambda$-1491928856`: @Composable () -> Unit = { NoteBrand(compact = true) }

  internal val `lambda$437387347`: @Composable RowScope.() -> Unit = { NoteExitButton() }

  /**
   * Label text is fixed per entry. Repeated labels such as "취소" and "닫기" are separate values, so a
   * wording change must be made in each one.
   */
  internal val `lambda$654037908`: @Composable () -> Unit = { Text(text = "아이디 또는 이메일") }

  internal val `lambda$433301053`: @Composable () -> Unit = { Text(text = "비밀번호") }

  internal val `lambda$1711886652`: @Composable RowScope.() -> Unit = { Text(text = "로컬 노트 사용") }

  internal val `lambda$323045629`: @Composable RowScope.() -> Unit = { Text(text = "Supabase 연결 설정") }

  internal val `lambda$1522190381`: @Composable RowScope.() -> Unit = { Text(text = "아이디 생성 요청") }

  internal val `lambda$1671663574`: @Composable RowScope.() -> Unit = { Text(text = "비밀번호 재설정 요청") }

  internal val `lambda$-1178921116`: @Composable RowScope.() -> Unit = { Text(text = "저장") }

  internal val `lambda$-511539226`: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val `lambda$1403235755`: @Composable () -> Unit = { Text(text = "동기화 연결") }

  /**
   * These two labels name Supabase connection values and are not translated like the rest.
   */
  internal val `lambda$-331124612`: @Composable () -> Unit = { Text(text = "Project URL") }

  internal val `lambda$-707841741`: @Composable () -> Unit = { Text(text = "Publishable key") }

  internal val `lambda$1637706133`: @Composable RowScope.() -> Unit = { Text(text = "뒤로가기") }

  internal val `lambda$-1953888574`: @Composable () -> Unit = { Text(text = "요청 아이디") }

  internal val `lambda$424133931`: @Composable () -> Unit = { Text(text = "요청자 이름") }

  internal val `lambda$1718552778`: @Composable () -> Unit = { Text(text = "관리자 답변 연락처") }

  internal val `lambda$-827235107`: @Composable () -> Unit = { Text(text = "전화번호 / 이메일 / 메신저 등") }

  internal val `lambda$-1281995671`: @Composable () -> Unit = { Text(text = "관리자에게 전달할 내용(선택)") }

  internal val `lambda$1652478536`: @Composable RowScope.() -> Unit = { Text(text = "요청 보내기") }

  internal val `lambda$-983818490`: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val `lambda$-408882493`: @Composable () -> Unit = { NoteIcon(NoteGlyph.Keyboard, tint = Color.White) }

  /**
   * The BoxScope receiver limits this to Box-based slots, and its tint is a fixed color rather
   * than one taken from the theme.
   */
  internal val `lambda$-1253638660`: @Composable BoxScope.() -> Unit = { NoteIcon(NoteGlyph.Chat, tint = Color(0xFFE2E5E7)) }

  internal val `lambda$1010559772`: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val `lambda$1421308958`: @Composable RowScope.() -> Unit = { Text(text = "열기") }

  internal val `lambda$-311465708`: @Composable RowScope.() -> Unit = { Text(text = "이름 바꾸기") }

  internal val `lambda$-765408903`: @Composable RowScope.() -> Unit = { Text(text = "폴더로 이동") }

  internal val `lambda$-103067727`: @Composable RowScope.() -> Unit = { Text(text = "노트 색상·형식") }

  internal val `lambda$242817227`: @Composable RowScope.() -> Unit = { Text(text = "본문 첫 줄을 제목으로") }

  internal val `lambda$1998760818`: @Composable RowScope.() -> Unit = { Text(text = "메모·첨부 내보내기") }

  internal val `lambda$-1025315323`: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val `lambda$252186366`: @Composable RowScope.() -> Unit = { Text(text = "새 메모") }

  internal val `lambda$-812780865`: @Composable RowScope.() -> Unit = { Text(text = "하위 폴더 만들기") }

  internal val `lambda$-1877748096`: @Composable RowScope.() -> Unit = { Text(text = "이름 바꾸기") }

  internal val `lambda$1352251969`: @Composable RowScope.() -> Unit = { Text(text = "다른 폴더로 이동") }

  internal val `lambda$287284738`: @Composable RowScope.() -> Unit = { Text(text = "폴더 색상 변경") }

  internal val `lambda$-777682493`: @Composable RowScope.() -> Unit = { Text(text = "폴더·메모 휴지통으로 이동") }

  internal val `lambda$-323380730`: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val `lambda$378553863`: @Composable RowScope.() -> Unit = { Text(text = "완료") }

  internal val `lambda$1080488456`: @Composable RowScope.() -> Unit = { Text(text = "휴지통으로 이동") }

  internal val `lambda$-1051176631`: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val `lambda$1576715151`: @Composable RowScope.() -> Unit = { Text(text = "저장") }

  internal val `lambda$-80393106`: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val `lambda$-1943618690`: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  /**
   * weight(1f) makes the label take all the width left after the icon and the 10 dp spacer, which
   * pushes anything added after it to the row's end. weight is only available because of the
   * RowScope receiver.
   */
  internal val `lambda$-619901744`: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Trash)
      Spacer(Modifier.width(10.dp))
      Text(text = "휴지통", modifier = Modifier.weight(1f))
  }

  internal val `lambda$1533330709`: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Settings)
      Spacer(Modifier.width(10.dp))
      Text(text = "기기 등록·수신 코드", modifier = Modifier.weight(1f))
  }

  internal val `lambda$-642585612`: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Settings)
      Spacer(Modifier.width(10.dp))
      Text(text = "관리자 계정 관리", modifier = Modifier.weight(1f))
  }

  internal val `lambda$1476465363`: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Notebook)
      Spacer(Modifier.width(10.dp))
      Text(text = "로컬 노트 가져오기", modifier = Modifier.weight(1f))
  }

  internal val `lambda$-1241684097`: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  /**
   * These rows use a 12 dp gap instead of 10 dp, so they do not line up with the menu rows above
   * if both are shown together.
   */
  internal val `lambda$1043497384`: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Photos)
      Spacer(Modifier.width(12.dp))
      Text(text = "이미지 · 갤러리", modifier = Modifier.weight(1f))
  }

  internal val `lambda$82032849`: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Folder)
      Spacer(Modifier.width(12.dp))
      Text(text = "내 폴더 · 파일", modifier = Modifier.weight(1f))
  }

  internal val `lambda$-539749504`: @Composable RowScope.() -> Unit = { Text(text = "완료") }

  internal val `lambda$1680984638`: @Composable RowScope.() -> Unit = { Text(text = "메모·첨부 내보내기") }

  internal val `lambda$162185089`: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val `lambda$2086229257`: @Composable RowScope.() -> Unit = { Text(text = "＋ 새 폴더") }

  internal val `lambda$864119682`: @Composable RowScope.() -> Unit = { Text(text = "만들기") }

  internal val `lambda$-172996895`: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val `lambda$1566054275`: @Composable RowScope.() -> Unit = { Text(text = "가져오기") }

  internal val `lambda$528937698`: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  /**
   * This text tells the user that attachments stay local, so it must stay in step with what the
   * import actually copies.
   */
  internal val `lambda$-997907490`: @Composable () -> Unit = { Text(text = "이 단말기의 로컬 일반노트를 현재 계정으로 복사합니다. 첨부파일은 로컬에 유지됩니다.") }
}
