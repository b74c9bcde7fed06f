/*
 * Holds fixed composable lambdas, each drawing one label, icon or block of text for the work list
 * screen and its dialogs, so a caller can pass the same lambda instance on every recomposition
 * instead of building a new one. Each value is created once, on first access to the object, and
 * takes no parameters, so nothing here reads or changes screen state. Lambdas with a RowScope
 * receiver fit slots whose content is laid out in a row, such as button contents, while the plain
 * ones fit title, label or text slots.
 */
package com.norredex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared static composable contents (labels, icons) used by the work list screen.
internal object ComposableSingletonsWorkListScreen {
  /**
   * Draws the back glyph in white, so the caller must place it on a background dark enough for
   * white to show.
   */
  internal val backIcon: @Composable () -> Unit = {
    NoteIcon(NoteGlyph.Back, tint = Color.White)
  }

  /**
   * This and the toolbar labels down to helpButton set fontSize to 12.sp, which makes them smaller
   * than the default Text style.
   */
  internal val addRowButton: @Composable RowScope.() -> Unit = {
    Text("＋ 행", fontSize = 12.sp)
  }

  internal val pasteExcelButton: @Composable RowScope.() -> Unit = {
    Text("Excel 붙여넣기", fontSize = 12.sp)
  }

  internal val importButton: @Composable RowScope.() -> Unit = {
    Text("가져오기", fontSize = 12.sp)
  }

  internal val exportExcelButton: @Composable RowScope.() -> Unit = {
    Text("Excel 내보내기", fontSize = 12.sp)
  }

  internal val refreshButton: @Composable RowScope.() -> Unit = {
    Text("새로고침", fontSize = 12.sp)
  }

  internal val createRowColumnGroupButton: @Composable RowScope.() -> Unit = {
    Text("행·열 그룹 만들기", fontSize = 12.sp)
  }

  internal val helpButton: @Composable RowScope.() -> Unit = {
    Text("안내", fontSize = 12.sp)
  }

  /**
   * From here on no label sets a fontSize, so each one takes its size from the text style of the
   * component or theme around it.
   */
  internal val closeXButton: @Composable RowScope.() -> Unit = {
    Text("×")
  }

  internal val viewLatestButton: @Composable RowScope.() -> Unit = {
    Text("최신 보기")
  }

  /**
   * Create and cancel labels for the group dialog; groupNameLabel below is the label for its name
   * field.
   */
  internal val groupDialogCreateButton: @Composable RowScope.() -> Unit = {
    Text("만들기")
  }

  internal val groupDialogCancelButton: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  internal val groupNameLabel: @Composable () -> Unit = {
    Text("그룹 이름")
  }

  internal val pasteDialogPasteButton: @Composable RowScope.() -> Unit = {
    Text("붙여넣기")
  }

  /**
   * The string is identical to groupDialogCancelButton's, but this is a separate instance, so
   * editing one label leaves the other call site untouched.
   */
  internal val pasteDialogCancelButton: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  internal val pasteExcelTitle: @Composable () -> Unit = {
    Text("Excel 붙여넣기")
  }

  internal val startRowLabel: @Composable () -> Unit = {
    Text("시작 행")
  }

  internal val startColumnNumberLabel: @Composable () -> Unit = {
    Text("시작 열 번호")
  }

  internal val columnEditorDoneButton: @Composable RowScope.() -> Unit = {
    Text("완료")
  }

  internal val editWorkValueColumnTitle: @Composable () -> Unit = {
    Text("작업값 열 편집")
  }

  internal val columnNameLabel: @Composable () -> Unit = {
    Text("열 이름 · 제목부터 붙여넣기")
  }

  internal val pasteColumnTitlesButton: @Composable RowScope.() -> Unit = {
    Text("열 제목부터 붙여넣기")
  }

  internal val replaceWithLatestButton: @Composable RowScope.() -> Unit = {
    Text("최신 내용으로 변경")
  }

  internal val continueEditingButton: @Composable RowScope.() -> Unit = {
    Text("계속 작성")
  }

  internal val loadLatestWorkValuesTitle: @Composable () -> Unit = {
    Text("최신 작업값 가져오기")
  }

  /**
   * Body text for the dialog that asks whether to drop unsaved changes and load the latest content
   * saved on another device.
   */
  internal val discardAndLoadLatestText: @Composable () -> Unit = {
    Text("저장하지 않은 변경사항을 취소하고 다른 기기에서 저장한 최신 내용으로 바꾸시겠습니까?")
  }

  internal val closeButton: @Composable RowScope.() -> Unit = {
    Text("닫기")
  }

  internal val workListGuideTitle: @Composable () -> Unit = {
    Text("작업목록 안내")
  }

  internal val helpDialogOkButton: @Composable RowScope.() -> Unit = {
    Text("확인")
  }

  internal val workListUsageGuideTitle: @Composable () -> Unit = {
    Text("작업목록 사용 안내")
  }

  /**
   * The height is capped at 380.dp and verticalScroll makes the rest of the guide reachable, while
   * rememberScrollState keeps the scroll position across recompositions. heightIn must come before
   * verticalScroll, or the cap would apply to the content inside the scroll instead of to the
   * visible area, and the text would be cut off.
   */
  internal val workListUsageGuideText: @Composable () -> Unit = {
    Text(text = "셀을 두 번 누르면 목록에서 바로 편집합니다. 길게 누르면 전체 값을 복사하며, 주소 항목은 같은 행의 주소를 합쳐 복사합니다. 번호를 누르면 행이 선택됩니다. 번호의 배경색은 대기·진행 중·완료·실패 상태를 나타냅니다.\n\n마우스로 드래그하면 범위를 선택하고, Shift+클릭·드래그는 기준 위치부터 확장합니다. Ctrl+클릭은 항목을 추가·해제하고 Ctrl+드래그는 기존 선택에 범위를 추가합니다. Shift+방향키는 선택을 확장하며 Ctrl+방향키는 연속된 값의 끝 또는 다음 값으로 이동합니다. Ctrl+Shift+방향키는 그 위치까지 범위를 확장합니다. 휴대폰에서는 상단 다중선택을 켜고 항목을 누르세요. 번호·열 제목을 길게 누르거나 마우스로 우클릭하면 복사·값 비우기·삭제 등의 선택 메뉴가 열립니다. 선택한 셀은 다중선택 상태에서 길게 눌러 메뉴를 엽니다.\n\nExcel 붙여넣기에서 시작 행·열을 지정하세요. 열 제목부터 복사했다면 첫 행을 열 제목으로 사용을 체크하세요. 가로로 밀면 나머지 열이 보입니다. 제목 모서리를 끌면 너비를 조절하고 두 번 누르면 내용에 맞춥니다.\n\n저장한 목록은 MacroFlow 목록 탭에서 같은 계정으로 연결합니다. 실행취소·다시실행은 현재 노트의 편집 내용을 되돌리며, 변경사항은 저장해야 계정에 반영됩니다.",
      modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())
    )
  }

  /**
   * This is a third copy of the same string as groupDialogCancelButton and
   * pasteDialogCancelButton, owned by its own call site.
   */
  internal val sheetDialogCancelButton: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  /**
   * Title for the dialog where the user picks the sheet to import.
   */
  internal val sheetToImportTitle: @Composable () -> Unit = {
    Text("가져올 시트")
  }
}
