/*
 * Drives MainActivity under Robolectric as a signed-in user and checks its work-list screen
 * through the Compose semantics tree, the clipboard and notes read back from MemoRepository. The
 * @Before step signs in first, so workNote and progress can write rows as that user before a test
 * calls open, which launches the activity and navigates to the note. Tests then act on nodes found
 * by text or content description through the helpers at the bottom, which wait for nodes instead
 * of assuming they are already there. The per-test tag goes into titles and values, so that notes
 * left by other tests don't match. File import and export answer the started picker intent through
 * Robolectric shadows, with a content URI whose stream the test supplies or captures.
 */
package com.norredex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.withKeyDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.data.WorkColumn
import com.norredex.app.data.WorkData
import com.norredex.app.data.WorkRow
import com.norredex.app.util.XlsxReader
import io.github.jan.supabase.postgrest.from
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Work-list jobs W1–W8 through MainActivity against the stand-in: alice opens her work note; the run
 * status comes from work_progress rows written the way the runner writes them.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h900dp")
class WorkListJobsTest {
    /**
     * An empty rule launches no activity itself; each test starts MainActivity through
     * ActivityScenario in open, and compose then finds that activity's content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The first eight characters of a random UUID; JUnit 4 builds a new instance for each test
     * method, so each test gets its own tag.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    private lateinit var repository: MemoRepository

    @Before
    fun signInAlice() {
        StandIn.connect(context)
        repository = MemoRepository(SupabaseProvider.client, context)
        // Asserting here makes a failed sign-in fail at setup instead of later, as a missing note
        // or a refused insert.
        runBlocking { assertTrue(repository.signIn(StandIn.USER, StandIn.USER_PASSWORD)) }
    }

    @Test
    fun w1OpensAWorkNoteAsAGridWithRunStatus() {
        val note = workNote()
        // With these three rows, r1 is expected as done (완료), r2 as failed with its message, and
        // r3, whose source_version is one behind the note, as a result of an earlier run: shown as
        // 성공 (이전 실행) and described as 값 변경됨.
        progress(note, "r1", "done")
        progress(note, "r2", "failed", message = "주소 없음 $tag")
        progress(note, "r3", "done", version = note.version - 1)
        // ActivityScenario is Closeable, so use closes the activity when the block ends, even when
        // an assertion throws.
        open(note).use {
            // The failure message comes only from r2's progress row, so once it shows, the
            // progress rows have loaded and the checks below don't race that load.
            waitForText("주소 없음 $tag")
            listOf("A", "B", "C", "이름", "주소", "메모", "보기용", "원인", "가나", "서울", "성공", "실패", "성공 (이전 실행)").forEach {
                assertTrue(it, exists(hasText(it)))
            }
            assertTrue(exists(hasContentDescription("1행 선택 · 완료")))
            assertTrue(exists(hasContentDescription("2행 선택 · 실패")))
            assertTrue(exists(hasContentDescription("3행 선택 · 값 변경됨")))
            // Back returns to the notes screen.
            compose.onAllNodes(hasContentDescription("뒤로"), useUnmergedTree = true)[0].performClick()
            waitForText("일반노트")
            // 성공/실패 is the grid header that open waits for, so its absence shows that the grid is
            // gone.
            assertFalse(exists(hasText("성공/실패")))
            // A new list with a title and no column can't be saved: back says why, and the next back leaves it unsaved.
            compose.onAllNodes(hasText("작업노트"), useUnmergedTree = true)[0].performClick()
            clickText("새 노트")
            compose.waitUntil(20_000) { exists(hasContentDescription("제목")) }
            compose.onNode(hasContentDescription("제목")).performTextReplacement("빈 목록 $tag")
            compose.onAllNodes(hasContentDescription("뒤로"), useUnmergedTree = true)[0].performClick()
            // The first back on a list with no column stays on the editor and shows this message;
            // only the second back leaves.
            waitForText("열은 1~64개, 항목은 5,000개 이내로 작성해 주세요.")
            compose.onAllNodes(hasContentDescription("뒤로"), useUnmergedTree = true)[0].performClick()
            waitForText("일반노트")
            // The tag in the title keeps notes of this title from other runs from matching.
            assertTrue(runBlocking { repository.loadNotes() }.none { it.title == "빈 목록 $tag" })
        }
    }

    @Test
    fun w2SelectsByTapKeyboardAndMouse() {
        open(workNote()).use { scenario ->
            // A tap picks a cell; Shift+arrows stretch the range from it, Ctrl+C copies it.
            tap("가나")
            // The tap leaves the grid holding focus, so key input goes to the focused node.
            // Shift+Right and then Shift+Down stretch from 가나 (row 1, column 1) to a 2×2 block.
            compose.onNode(isFocused()).performKeyInput {
                withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionRight); pressKey(Key.DirectionDown) }
            }
            copySelection()
            // Columns are joined by tabs and rows by CRLF, with no line break after the last row.
            assertEquals("가나\t서울\r\n다라\t부산", clipboard(scenario))
            // A mouse drag from one cell to another selects the block between them.
            val (start, end) = center("마바") to center("셋째")
            mainRoot().performMouseInput {
                moveTo(start)
                press()
                moveTo(end)
                release()
            }
            copySelection()
            assertEquals("마바\t대구\t셋째", clipboard(scenario))
            // Arrows move the active cell; a plain move selects just that cell.
            compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionUp); pressKey(Key.DirectionLeft) }
            copySelection()
            assertEquals("부산", clipboard(scenario))
            // A tap on a column title takes the whole column, with its title.
            cell("주소").performClick()
            copySelection()
            // The title comes first, then each of the three values, joined by CRLF.
            assertEquals("주소\r\n서울\r\n부산\r\n대구", clipboard(scenario))
        }
    }

    @Test
    fun w3EditsACellAndSavesWithTheVersionCheck() {
        val note = workNote()
        open(note).use {
            // A double click opens the cell's editor; editor() then finds that text field by its
            // current text.
            cell("다라").performTouchInput { doubleClick() }
            editor("다라").performTextReplacement("다라 고침 $tag")
            // The IME action commits the edit to the grid before 저장 is pressed.
            editor("다라 고침 $tag").performImeAction()
            clickText("저장")
            waitForText("저장했습니다.")
            val saved = runBlocking { repository.getNote(note.id) }
            assertEquals("다라 고침 $tag", saved.workData!!.rows[1].values["c1"])
            // A save raises the stored version by one.
            assertEquals(note.version + 1, saved.version)

            // Another device saves first: the app's save is refused, and it offers the latest list.
            runBlocking {
                val list = saved.workData
                repository.saveWorkList(saved, saved.title, list.copy(rows = list.rows.map {
                    if (it.id == "r3") it.copy(values = it.values + ("c1" to "다른 기기 $tag")) else it
                }), "")
            }
            cell("가나").performTouchInput { doubleClick() }
            editor("가나").performTextReplacement("늦은 입력 $tag")
            editor("늦은 입력 $tag").performImeAction()
            clickText("저장")
            // 최신 보기 and then 최신 내용으로 변경 replace the app's copy with the stored one, which drops
            // the unsaved 늦은 입력 edit.
            clickText("최신 보기")
            clickText("최신 내용으로 변경")
            waitForText("다른 기기 $tag")
            assertFalse(exists(hasText("늦은 입력 $tag")))
        }
    }

    @Test
    fun w4RunsTheSelectionMenuActions() {
        val note = workNote()
        open(note).use {
            // Right-click on a row number: the row is selected and its menu opens.
            compose.onNode(hasContentDescription("1행 선택 · 대기")).performMouseInput { rightClick() }
            waitForText("1개 행 선택")
            clickText("선택 행 아래로")
            // Moving r1 down gives the order r2, r1, r3, so 다라's top ends up above 가나's.
            compose.waitUntil(5_000) { top("다라") < top("가나") }
            // A long press on a column title opens the column menu.
            cell("메모").performTouchInput { longClick() }
            waitForText("1개 열 선택")
            // The column becomes an input column, which the saved usage "input" confirms, and the
            // 보기용 text no longer shows.
            clickText("선택 열 입력 필요")
            compose.waitUntil(5_000) { !exists(hasText("보기용")) }
            // After the move, 3행 is still r3, so clearing empties its values and 마바 disappears.
            compose.onNode(hasContentDescription("3행 선택 · 대기")).performMouseInput { rightClick() }
            clickText("선택 비우기")
            compose.waitUntil(5_000) { !exists(hasText("마바")) }
            // 2행 is now r1. Clicking the new group's header (▾) collapses it and hides 가나.
            compose.onNode(hasContentDescription("2행 선택 · 대기")).performMouseInput { rightClick() }
            clickText("선택 행 그룹 만들기")
            editor("", label = "그룹 이름").performTextReplacement("묶음 $tag")
            clickText("만들기")
            clickText("행 묶음 $tag ▾")
            compose.waitUntil(5_000) { !exists(hasText("가나")) }
            // With r1 folded away, 1행 is r2 (다라), so the delete leaves r1 and r3.
            compose.onNode(hasContentDescription("1행 선택 · 대기")).performMouseInput { rightClick() }
            clickText("선택 행 삭제")
            compose.waitUntil(5_000) { !exists(hasText("다라")) }
            clickText("저장")
            waitForText("저장했습니다.")
            val saved = runBlocking { repository.getNote(note.id) }.workData!!
            assertEquals(listOf("r1", "r3"), saved.rows.map { it.id })
            assertEquals("input", saved.columns[2].usage)
            assertTrue(saved.rows[1].values.isEmpty())
            // Of the groups with this label, exactly one must exist; it is collapsed and holds
            // only r1.
            assertEquals(listOf("r1"), saved.rowGroups.single { it.label == "묶음 $tag" && it.collapsed }.members)
        }
    }

    @Test
    fun w5CopiesAndPastesFromExcel() {
        val note = workNote()
        open(note).use { scenario ->
            // A long press copies the cell's whole value.
            cell("서울").performTouchInput { longClick() }
            waitForText("복사했습니다.")
            assertEquals("서울", clipboard(scenario))

            // Excel's plain text (TSV) from the selected cell on: row 3 is overwritten, row 4 added.
            scenario.onActivity { it.clipboard().setPrimaryClip(ClipData.newPlainText("Excel", "엑셀1\t엑셀2\r\n엑셀3\t\"탭\t포함\"\r\n")) }
            tap("마바")
            clickText("Excel 붙여넣기")
            waitForText("2행 × 2열")
            clickText("붙여넣기")
            waitForText("엑셀3")
            assertTrue(exists(hasText("탭\t포함")))
            assertFalse(exists(hasText("마바")))

            // Excel's HTML table, its first row taken as column titles, placed after the last column.
            val html = "<table><tr><th>색 $tag</th><th>수량</th></tr><tr><td style=\"color:#ff0000\">빨강</td><td>3</td></tr></table>"
            // The clip carries both plain text and HTML; the inline color in the HTML is checked
            // against the saved cell styles below.
            scenario.onActivity { it.clipboard().setPrimaryClip(ClipData.newHtmlText("Excel", "색 $tag\t수량\n빨강\t3", html)) }
            tap("가나")
            clickText("Excel 붙여넣기")
            waitForText("시작 열 번호")
            // Start column 4 is one past the three existing columns. With the first row used as
            // titles, 색 and 수량 become new columns, and 빨강 lands in r1, the row of the tapped 가나.
            editor("1", label = "시작 열 번호").performTextReplacement("4")
            clickText("첫 행을 열 제목으로 사용")
            clickText("붙여넣기")
            waitForText("색 $tag")
            assertTrue(exists(hasText("빨강")))

            // The column editor pastes a range that starts with its titles into the edited column on.
            scenario.onActivity { it.clipboard().setPrimaryClip(ClipData.newPlainText("Excel", "제목 $tag\n값1\n값2")) }
            cell("메모").performTouchInput { longClick() }
            clickText("선택 열 수정")
            waitForText("작업값 열 편집")
            // The pasted range starts with a title, so 제목 replaces the label of the edited column
            // (메모) and 값1 and 값2 fill it from row 1 on.
            clickText("열 제목부터 붙여넣기")
            waitForText("제목 $tag")
            assertTrue(exists(hasText("값2")))
            clickText("저장")
            waitForText("저장했습니다.")
            val saved = runBlocking { repository.getNote(note.id) }.workData!!
            assertEquals(listOf("이름", "주소", "제목 $tag", "색 $tag", "수량"), saved.columns.map { it.label })
            assertEquals("엑셀3", saved.rows[3].values["c1"])
            // A row's styles map a column key to a key into cellStyles. columns[3] is the 색
            // column, whose r1 cell got the red text.
            assertEquals("#ff0000", saved.cellStyles[saved.rows[0].styles[saved.columns[3].key]]?.color)
        }
    }

    @Test
    fun w6ImportsCsvAndAnXlsxSheet() {
        open(workNote()).use { scenario ->
            pick(scenario, "이름,주소\r\n홍길동 $tag,\"서울, 중구\"\r\n,\r\n".toByteArray())
            waitForText("1개 항목을 가져왔습니다.")
            assertTrue(exists(hasText("홍길동 $tag")))
            assertTrue(exists(hasText("서울, 중구")))

            pick(scenario, twoSheetWorkbook())
            waitForText("가져올 시트")
            // With two sheets, a picker lists each sheet with its row count; 둘째 has two rows.
            clickText("둘째 · 2행")
            waitForText("서울 강남 $tag")
            assertTrue(exists(hasText("지역")))
            assertTrue(exists(hasText("12")))

            // A zip without a workbook has no sheet to offer: a message instead of an empty picker.
            pick(scenario, zip("other.txt" to "없음"))
            waitForText("읽을 수 있는 시트가 없습니다.")
            assertFalse(exists(hasText("가져올 시트")))
        }
    }

    @Test
    fun w7ExportsToXlsx() {
        val note = workNote()
        progress(note, "r1", "done")
        progress(note, "r2", "failed", message = "주소 없음 $tag")
        open(note).use { scenario ->
            waitForText("주소 없음 $tag")
            clickText("Excel 내보내기")
            // Waits until the app has started the save-document picker, which the shadow records
            // without opening it.
            compose.waitUntil(20_000) {
                var started = false
                scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }
                started
            }
            val written = ByteArrayOutputStream()
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                // The suggested file name is the note's title plus .xlsx.
                assertEquals("작업 $tag.xlsx", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
                val target = Uri.parse("content://com.android.externalstorage.documents/document/export-$tag")
                // Bytes the app writes to this URI go into written, so the file can be read back
                // below.
                shadowOf(activity.contentResolver).registerOutputStream(target, written)
                // Delivers the URI as if a file had been chosen in the picker.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
            }
            waitForText("목록을 내보냈습니다.")
            val sheet = XlsxReader.read(written.toByteArray()).sheets.single()
            // The export adds a status column and a cause column after the work columns, filled
            // from the progress rows: done as 성공, failed as 실패 with its message.
            assertEquals(listOf("이름", "주소", "메모", "성공/실패", "원인"), sheet.rows[0])
            assertEquals(listOf("가나", "서울", "첫째", "성공", ""), sheet.rows[1])
            assertEquals(listOf("다라", "부산", "둘째", "실패", "주소 없음 $tag"), sheet.rows[2])
        }
    }

    @Test
    fun w8ResizesZoomsAndScrolls() {
        val columns = (1..12).map { WorkColumn("c$it", "열 제목 $it") }
        // Every value is unique (값 row-key), so each cell can be found by its text.
        val rows = (1..40).map { r -> WorkRow("r$r", "항목 $r", values = columns.associate { it.key to "값 $r-${it.key}" }) }
        open(workNote(columns, rows)).use {
            // Dragging the grip of a column title widens the column; a double tap fits it again.
            val grip = compose.onNode(hasContentDescription("열 제목 1 열 너비 조절 · 끌어서 조절, 두 번 눌러 내용에 맞춤"))
            val before = left("값 1-c2")
            // The column is dragged 300 px in two moves; the check allows for some loss and asks
            // only for more than 250.
            grip.performTouchInput { down(center); moveBy(Offset(150f, 0f)); moveBy(Offset(150f, 0f)); up() }
            compose.waitUntil(5_000) { left("값 1-c2") > before + 250f }
            grip.performTouchInput { doubleClick() }
            // Fitting to content must bring the next column back to exactly where it started.
            compose.waitUntil(5_000) { left("값 1-c2") == before }

            // Two fingers spreading apart zoom the table in.
            val height = bounds("값 2-c2").height
            val middle = center("값 3-c3")
            mainRoot().performTouchInput {
                // The fingers start 80 px apart and end 400 px apart around the same center,
                // spreading apart.
                pinch(middle - Offset(40f, 0f), middle - Offset(200f, 0f), middle + Offset(40f, 0f), middle + Offset(200f, 0f))
            }
            compose.waitUntil(5_000) { bounds("값 2-c2").height > height * 1.5f }

            // A sideways swipe scrolls the data columns; a swipe up scrolls the rows.
            val wide = left("값 2-c2")
            // A swipe from column 4 to column 2 pulls the content left, so c2's left edge must
            // decrease.
            val (from, to) = center("값 2-c4") to center("값 2-c2")
            mainRoot().performTouchInput { swipe(from, to) }
            compose.waitUntil(5_000) { left("값 2-c2") < wide }
            val (low, high) = number(5).center to number(1).center
            // Swiping from row 5's number up to row 1's scrolls the rows until row 1's number
            // leaves the tree.
            mainRoot().performTouchInput { swipe(low, high) }
            compose.waitUntil(5_000) { !exists(hasContentDescription("1행 선택 · 대기")) }
        }
    }

    /** A work note of three items under 이름, 주소 and a view-only 메모 column, saved by the app's repository. */
    private fun workNote(
        columns: List<WorkColumn> = listOf(WorkColumn("c1", "이름"), WorkColumn("c2", "주소"), WorkColumn("c3", "메모", "display")),
        rows: List<WorkRow> = listOf(
            WorkRow("r1", "항목 1", values = mapOf("c1" to "가나", "c2" to "서울", "c3" to "첫째")),
            WorkRow("r2", "항목 2", values = mapOf("c1" to "다라", "c2" to "부산", "c3" to "둘째")),
            WorkRow("r3", "항목 3", values = mapOf("c1" to "마바", "c2" to "대구", "c3" to "셋째")),
        ),
    ): NoteDto = runBlocking { repository.saveWorkList(null, "작업 $tag", WorkData(columns = columns, rows = rows), "") }

    /** A work_progress row for [item], as the runner writes it. */
    private fun progress(note: NoteDto, item: String, state: String, version: Int = note.version, message: String = "") = runBlocking {
        // Inserted directly with the signed-in client. source_version defaults to the note's
        // current version; an older one marks the result as stale.
        SupabaseProvider.client.from("work_progress").insert(
            buildJsonObject {
                put("note_id", note.id)
                put("item_id", item)
                put("source_version", version)
                put("state", state)
                put("message", message)
            },
        )
    }

    /** Starts the app (signed in: the notes screen) and opens [note] from the 작업노트 tab. */
    private fun open(note: NoteDto): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("작업노트")
        // Several nodes carry this text, so the first match is clicked.
        compose.onAllNodes(hasText("작업노트"), useUnmergedTree = true)[0].performClick()
        // Other tests leave notes of their own, so the list is scrolled to this one once it has loaded.
        compose.waitUntil(20_000) {
            // Scrolling fails until the list holds the note, so the attempt is retried until it
            // succeeds or the 20 s run out.
            runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(note.title)) }.isSuccess
        }
        cell(note.title).performClick()
        // This header shows only on an open work grid.
        waitForText("성공/실패")
        return scenario
    }

    /** Answers the import picker with [bytes] under [mime]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        clickText("가져오기")
        // Idling first lets the picker start be recorded before the shadow takes it.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // A new random URI each call keeps the registrations of several picks apart.
            val picked = Uri.parse("content://com.android.providers.downloads.documents/document/${UUID.randomUUID()}")
            // The supplier makes a fresh stream each time, so the app can open the URI more than
            // once.
            shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
    }

    private fun twoSheetWorkbook(): ByteArray {
        val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        // Sheet 둘째 is reached through rId2. Its A1 refers to shared string 0, A2 is inline text in
        // two runs whose first keeps its trailing space, and B2 is a plain number, so the import
        // must resolve each form to show 지역, 서울 강남 and 12.
        return zip(
            "xl/workbook.xml" to """<workbook xmlns="$main" xmlns:r="$rel"><sheets><sheet name="첫째" sheetId="1" r:id="rId1"/><sheet name="둘째" sheetId="2" r:id="rId2"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="rId1" Type="$rel/worksheet" Target="worksheets/sheet1.xml"/><Relationship Id="rId2" Type="$rel/worksheet" Target="worksheets/sheet2.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst xmlns="$main"><si><t>지역</t></si></sst>""",
            "xl/worksheets/sheet1.xml" to """<worksheet xmlns="$main"><sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>다른 시트</t></is></c></row></sheetData></worksheet>""",
            "xl/worksheets/sheet2.xml" to """<worksheet xmlns="$main"><sheetData><row r="1"><c r="A1" t="s"><v>0</v></c><c r="B1" t="inlineStr"><is><t>건수</t></is></c></row><row r="2"><c r="A2" t="inlineStr"><is><r><t xml:space="preserve">서울 </t></r><r><t>강남 $tag</t></r></is></c><c r="B2"><v>12</v></c></row></sheetData></worksheet>""",
        )
    }

    /**
     * use closes the ZipOutputStream, which writes the end of the archive, before the outer
     * toByteArray reads the bytes.
     */
    private fun zip(vararg parts: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            parts.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun copySelection() {
        // Idling before and after makes sure the selection is settled and the clipboard is written
        // before the test reads it.
        compose.waitForIdle()
        compose.onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        compose.waitForIdle()
    }

    private fun Activity.clipboard(): ClipboardManager = getSystemService(ClipboardManager::class.java)!!

    private fun clipboard(scenario: ActivityScenario<MainActivity>): String {
        var text = ""
        // onActivity runs the block on the main thread before returning; an empty clipboard gives
        // an empty string.
        scenario.onActivity { text = it.clipboard().primaryClip?.getItemAt(0)?.text?.toString().orEmpty() }
        return text
    }

    /**
     * The first match in the unmerged tree; the indexing fails at once when nothing matches.
     */
    private fun cell(text: String): SemanticsNodeInteraction = compose.onAllNodes(hasText(text), useUnmergedTree = true)[0]

    private fun editor(text: String, label: String? = null): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and if (label == null) hasText(text) else hasText(label))
            .let { nodes -> compose.waitUntil(5_000) { nodes.fetchSemanticsNodes().isNotEmpty() }; nodes[0] }

    private fun bounds(text: String): Rect = cell(text).fetchSemanticsNode().boundsInRoot

    private fun center(text: String): Offset = bounds(text).center

    private fun number(row: Int): Rect =
        compose.onNode(hasContentDescription("${row}행 선택 · 대기")).fetchSemanticsNode().boundsInRoot

    /** A tap on a cell; its click waits out the double-tap time, so the clock is moved past it. */
    private fun tap(text: String) {
        cell(text).performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
    }

    private fun left(text: String): Float = bounds(text).left

    private fun top(text: String): Float = bounds(text).top

    /** The activity's own window; a dialog another part of the app opens is a second root. */
    private fun mainRoot(): SemanticsNodeInteraction = compose.onAllNodes(isRoot())[0]

    private fun clickText(text: String) {
        waitForText(text)
        // Waiting first means the click doesn't fail on a node that is not composed yet.
        cell(text).performClick()
        compose.waitForIdle()
    }

    private fun exists(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { exists(hasText(text)) }
}
