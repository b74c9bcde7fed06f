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
internal object ComposableSingletonsMemoApp {
  /**
   * Each value captures nothing, so one instance is shared by every caller and every
   * recomposition. Anything that needs per-call state belongs in the caller, not here.
   */
  internal val loginBrandTitle: @Composable () -> Unit = { NoteBrand(compact = true) }

  /**
   * The RowScope receiver means this can only fill slots that supply a Row scope, such as button
   * content or top-bar actions.
   */
  internal val loginExitAction: @Composable RowScope.() -> Unit = { NoteExitButton() }

  /**
   * The white tint assumes this icon sits on a dark or colored background.
   */
  internal val exitIcon: @Composable () -> Unit = { NoteIcon(NoteGlyph.Exit, tint = Color.White) }

  /**
   * This has the same content as the compact brand above but is a separate instance, so editing
   * one does not change the other.
   */
  internal val requestBrandTitle: @Composable () -> Unit = { NoteBrand(compact = true) }

  internal val requestExitAction: @Composable RowScope.() -> Unit = { NoteExitButton() }

  /**
   * Label text is fixed per entry. Repeated labels such as "취소" and "닫기" are separate values, so a
   * wording change must be made in each one.
   */
  internal val idOrEmailLabel: @Composable () -> Unit = { Text(text = "아이디 또는 이메일") }

  internal val passwordLabel: @Composable () -> Unit = { Text(text = "비밀번호") }

  internal val useLocalNotesOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "로컬 노트 사용") }

  internal val supabaseConnectionSettingsButton: @Composable RowScope.() -> Unit = { Text(text = "Supabase 연결 설정") }

  internal val accountCreationRequestButton: @Composable RowScope.() -> Unit = { Text(text = "아이디 생성 요청") }

  internal val passwordResetRequestButton: @Composable RowScope.() -> Unit = { Text(text = "비밀번호 재설정 요청") }

  internal val syncConnectionSaveButton: @Composable RowScope.() -> Unit = { Text(text = "저장") }

  internal val syncConnectionCancelButton: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val syncConnectionTitle: @Composable () -> Unit = { Text(text = "동기화 연결") }

  /**
   * These two labels name Supabase connection values and are not translated like the rest.
   */
  internal val projectUrlLabel: @Composable () -> Unit = { Text(text = "Project URL") }

  internal val publishableKeyLabel: @Composable () -> Unit = { Text(text = "Publishable key") }

  internal val requestBackButton: @Composable RowScope.() -> Unit = { Text(text = "뒤로가기") }

  internal val requestedIdLabel: @Composable () -> Unit = { Text(text = "요청 아이디") }

  internal val requesterNameLabel: @Composable () -> Unit = { Text(text = "요청자 이름") }

  internal val adminReplyContactLabel: @Composable () -> Unit = { Text(text = "관리자 답변 연락처") }

  internal val adminReplyContactPlaceholder: @Composable () -> Unit = { Text(text = "전화번호 / 이메일 / 메신저 등") }

  internal val messageToAdminLabel: @Composable () -> Unit = { Text(text = "관리자에게 전달할 내용(선택)") }

  internal val sendRequestButton: @Composable RowScope.() -> Unit = { Text(text = "요청 보내기") }

  internal val requestCancelOutlinedButton: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val keyboardIcon: @Composable () -> Unit = { NoteIcon(NoteGlyph.Keyboard, tint = Color.White) }

  /**
   * The BoxScope receiver limits this to Box-based slots, and its tint is a fixed color rather
   * than one taken from the theme.
   */
  internal val chatIcon: @Composable BoxScope.() -> Unit = { NoteIcon(NoteGlyph.Chat, tint = Color(0xFFE2E5E7)) }

  internal val noteMenuCloseButton: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val noteMenuOpenButton: @Composable RowScope.() -> Unit = { Text(text = "열기") }

  internal val noteMenuRenameButton: @Composable RowScope.() -> Unit = { Text(text = "이름 바꾸기") }

  internal val noteMenuMoveToFolderButton: @Composable RowScope.() -> Unit = { Text(text = "폴더로 이동") }

  internal val noteMenuColorAndStyleButton: @Composable RowScope.() -> Unit = { Text(text = "노트 색상·형식") }

  internal val noteMenuFirstLineAsTitleButton: @Composable RowScope.() -> Unit = { Text(text = "본문 첫 줄을 제목으로") }

  internal val noteMenuExportButton: @Composable RowScope.() -> Unit = { Text(text = "메모·첨부 내보내기") }

  internal val folderPickerCloseButton: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val folderMenuNewNoteButton: @Composable RowScope.() -> Unit = { Text(text = "새 메모") }

  internal val folderMenuCreateSubfolderButton: @Composable RowScope.() -> Unit = { Text(text = "하위 폴더 만들기") }

  internal val folderMenuRenameButton: @Composable RowScope.() -> Unit = { Text(text = "이름 바꾸기") }

  internal val folderMenuMoveToOtherFolderButton: @Composable RowScope.() -> Unit = { Text(text = "다른 폴더로 이동") }

  internal val folderMenuChangeColorButton: @Composable RowScope.() -> Unit = { Text(text = "폴더 색상 변경") }

  internal val folderMenuMoveToTrashButton: @Composable RowScope.() -> Unit = { Text(text = "폴더·메모 휴지통으로 이동") }

  internal val folderMenuCloseButton: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val folderColorDoneButton: @Composable RowScope.() -> Unit = { Text(text = "완료") }

  internal val moveToTrashConfirmButton: @Composable RowScope.() -> Unit = { Text(text = "휴지통으로 이동") }

  internal val moveToTrashCancelButton: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val noteSaveButton: @Composable RowScope.() -> Unit = { Text(text = "저장") }

  internal val noteAppearanceCancelButton: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val settingsCloseButton: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  /**
   * weight(1f) makes the label take all the width left after the icon and the 10 dp spacer, which
   * pushes anything added after it to the row's end. weight is only available because of the
   * RowScope receiver.
   */
  internal val settingsTrashButton: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Trash)
      Spacer(Modifier.width(10.dp))
      Text(text = "휴지통", modifier = Modifier.weight(1f))
  }

  internal val settingsDeviceRegistrationCodeButton: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Settings)
      Spacer(Modifier.width(10.dp))
      Text(text = "기기 등록·수신 코드", modifier = Modifier.weight(1f))
  }

  internal val settingsAdminAccountsButton: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Settings)
      Spacer(Modifier.width(10.dp))
      Text(text = "관리자 계정 관리", modifier = Modifier.weight(1f))
  }

  internal val settingsImportLocalNotesButton: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Notebook)
      Spacer(Modifier.width(10.dp))
      Text(text = "로컬 노트 가져오기", modifier = Modifier.weight(1f))
  }

  internal val trashDialogCloseButton: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  /**
   * These rows use a 12 dp gap instead of 10 dp, so they do not line up with the menu rows above
   * if both are shown together.
   */
  internal val attachImageGalleryButton: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Photos)
      Spacer(Modifier.width(12.dp))
      Text(text = "이미지 · 갤러리", modifier = Modifier.weight(1f))
  }

  internal val attachMyFilesButton: @Composable RowScope.() -> Unit = {
      NoteIcon(NoteGlyph.Folder)
      Spacer(Modifier.width(12.dp))
      Text(text = "내 폴더 · 파일", modifier = Modifier.weight(1f))
  }

  internal val attachMenuDoneButton: @Composable RowScope.() -> Unit = { Text(text = "완료") }

  internal val exportNoteAndAttachmentsButton: @Composable RowScope.() -> Unit = { Text(text = "메모·첨부 내보내기") }

  internal val closeButton: @Composable RowScope.() -> Unit = { Text(text = "닫기") }

  internal val folderPickerNewFolderButton: @Composable RowScope.() -> Unit = { Text(text = "＋ 새 폴더") }

  internal val newFolderCreateButton: @Composable RowScope.() -> Unit = { Text(text = "만들기") }

  internal val newFolderCancelButton: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  internal val importLocalNotesConfirmButton: @Composable RowScope.() -> Unit = { Text(text = "가져오기") }

  internal val importLocalNotesCancelButton: @Composable RowScope.() -> Unit = { Text(text = "취소") }

  /**
   * This text tells the user that attachments stay local, so it must stay in step with what the
   * import actually copies.
   */
  internal val importLocalNotesText: @Composable () -> Unit = { Text(text = "이 단말기의 로컬 일반노트를 현재 계정으로 복사합니다. 첨부파일은 로컬에 유지됩니다.") }
}
