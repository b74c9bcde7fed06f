/*
 * Drives the notes screens of MainActivity end to end under Robolectric, signed in as
 * StandIn.USER. Each test calls signInAlice, which also builds a separate MemoRepository on the
 * process-wide client. The test uses that repository to seed notes and folders, to change them
 * from outside the UI, and to read back what the UI stored. launch starts the activity and, on a
 * first start, dismisses the device-name prompt. The helpers find rows by scrolling the lazy tree
 * through its scroll-to-index action, and they poll up to 30 seconds for each expected text,
 * because saves and realtime updates arrive asynchronously.
 */
package com.norredex.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Notes jobs N1–N7 and N10 through MainActivity: alice against the stand-in (the test's own repository, on
 * the same session, plays her second device).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesJobsTest {
    /**
     * The rule starts no activity itself: each test launches MainActivity through
     * ActivityScenario, and the rule only finds, waits on and acts on the nodes of whatever is
     * showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Eight characters of a random UUID go into every note title and folder name, keeping this
     * test's rows apart from those other tests and runs leave on the shared server.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    /**
     * Set only by signInAlice, so a test that touches it before signing in throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var device: MemoRepository

    private fun signInAlice() {
        // connect has to run first: it configures SupabaseProvider and clears any earlier session,
        // and the repository below is built on the client it leaves.
        StandIn.connect(context)
        device = MemoRepository(SupabaseProvider.client, context)
        // Signing in here signs in the shared client, so the activity launched afterwards starts
        // signed in; assertTrue fails the test if signIn returns false.
        runBlocking { assertTrue(device.signIn(StandIn.USER, StandIn.USER_PASSWORD)) }
    }

    /** Robolectric's own window sizes again for the next test (see n1). */
    @After
    fun windowsOfAnySize() {
        // System properties last for the whole JVM, so without this the setting made in n1 would
        // also apply to every later test in the process.
        System.clearProperty("robolectric.windowManager.useRequestedSize")
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun n1BrowsesTabsFoldersPinnedFirstAndLiveNotes() {
        // On a phone the name prompt (328dp) is wider than the 320dp Android measures a dialog at first. A device gives
        // its window the size it then asks for; Robolectric gives it the whole screen unless told otherwise, so every
        // pass measures the prompt at 320dp and again at the screen's width and its text field never lets Compose idle.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        signInAlice()
        val folder = "목록$tag"
        // Both notes go in the same subfolder and only this one is pinned; its id forms the list
        // key scrolled to below.
        val pinned = runBlocking { device.createNote("고정 $tag", "a", "$folder/2024", pinned = true) }
        runBlocking { device.createNote("최근 $tag", "b", "$folder/2024") }
        // use closes the scenario, ending the activity, when the block returns or throws.
        launch().use {
            openFolder(folder)
            // The parent must be expanded first, since the subfolder's row only exists in the tree
            // once its parent is open.
            openFolder("$folder/2024")
            // Scrolled to the top of the list, the pinned note has the other one below it.
            compose.onNode(hasScrollToIndexAction()).performScrollToKey("note:${pinned.id}")
            // Root y grows downward, so a smaller centre y means the pinned row is drawn above the
            // other note.
            assertTrue(center(noteRow("고정 $tag")).y < center(noteRow("최근 $tag")).y)
            // Another device adds a note: it arrives by realtime.
            compose.waitUntil(20_000) { StandIn.listening(":notes:") }
            runBlocking { device.createNote("실시간 $tag", "c", "$folder/2024") }
            show("실시간 $tag")
            // The 작업노트 tab lists work lists only.
            tab("작업노트").performClick()
            // The tab has switched once no node carries the plain note's title.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("고정 $tag")).fetchSemanticsNodes().isEmpty() }
            tab("일반노트").performClick()
            show("고정 $tag")
            // A folder kept by another part of the app (no realtime for it) shows after a manual refresh.
            device.rememberFolder("$folder/빈 폴더")
            // The refresh button is found by its content description; showFolder then polls until
            // the new folder row appears.
            compose.onNodeWithContentDescription("새로").performClick()
            showFolder("$folder/빈 폴더")
        }
    }

    @Test
    fun n2CreatesANoteWithUndoRedoAndAnAutomaticTitle() {
        signInAlice()
        launch().use {
            compose.onNodeWithText("새 노트").performClick()
            body().performTextInput("첫 줄 $tag\n둘째 줄")
            // Undo removes the typed text; the wait passes once no node contains the first line
            // even as a substring.
            compose.onNodeWithContentDescription("실행취소").performClick()
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("첫 줄 $tag", substring = true)).fetchSemanticsNodes().isEmpty() }
            // The substring match is needed because the body field holds both lines in one text.
            compose.onNodeWithContentDescription("다시실행").performClick()
            waitForText("첫 줄 $tag", substring = true)
            // The test waits for the save confirmation before going back, so the row shown in the
            // list is the stored note.
            compose.onNodeWithText("저장").performClick()
            waitForText("저장했습니다.")
            compose.onNodeWithContentDescription("뒤로").performClick()
            show("첫 줄 $tag")
        }
        // No title was ever typed, so the title "첫 줄 <tag>" comes from the first line of the body
        // "첫 줄 <tag>\n둘째 줄"; single fails if zero or several notes carry it.
        val saved = runBlocking { device.loadNotes() }.single { it.title == "첫 줄 $tag" }
        assertEquals("첫 줄 $tag\n둘째 줄", saved.content)
    }

    @Test
    fun n3PinsANoteAndSetsItsColourAndPaper() {
        signInAlice()
        val note = runBlocking { device.createNote("색 $tag", "본문", "색$tag") }
        launch().use {
            openFolder("색$tag")
            menu("색 $tag")
            compose.onNodeWithText("맨 위에 고정").performClick()
            waitForText("노트를 고정했습니다.")
            // The repository is polled because the server write may still be in flight when the
            // message shows.
            compose.waitUntil(30_000) { runBlocking { device.getNote(note.id) }.pinned }
            menu("색 $tag")
            compose.onNodeWithText("노트 색상·형식").performClick()
            compose.onNodeWithText("노랑").performClick()
            compose.onNodeWithText("줄 노트").performClick()
            compose.onNodeWithText("저장").performClick()
            waitForText("노트 색상·형식을 변경했습니다.")
        }
        val changed = runBlocking { device.getNote(note.id) }
        assertTrue(changed.pinned)
        // The asserted pair shows that the UI choices 노랑 and 줄 노트 are stored as "yellow" and
        // "ruled".
        assertEquals("yellow" to "ruled", changed.color to changed.paperStyle)
    }

    @Test
    fun n4RenamesInlineRefusesAnEmptyTitleAndTakesTheFirstLine() {
        signInAlice()
        runBlocking { device.createNote("옛 이름 $tag", "본문 첫 줄 $tag\n나머지", "이름$tag") }
        launch().use {
            openFolder("이름$tag")
            menu("옛 이름 $tag")
            compose.onNodeWithText("이름 바꾸기").performClick()
            // An empty title is submitted first; the error appears and the field stays open, so
            // renameField still finds it for the second try.
            renameField().performTextReplacement("")
            button("✓").performClick()
            waitForText("제목은 1~200자로 입력해 주세요.")
            renameField().performTextReplacement("새 이름 $tag")
            button("✓").performClick()
            // The rename has ended once no editable field remains in the tree.
            renameClosed()
            show("새 이름 $tag")
            menu("새 이름 $tag")
            // The title is taken from the body "본문 첫 줄 <tag>\n나머지" and becomes its first line, "본문
            // 첫 줄 <tag>".
            compose.onNodeWithText("본문 첫 줄을 제목으로").performClick()
            show("본문 첫 줄 $tag")
        }
    }

    @Test
    fun n5CreatesRenamesColoursDragsAndTrashesFolders() {
        signInAlice()
        launch().use {
            // Each pass opens the folder dialog, types into it and waits for the confirmation
            // before making the next folder.
            listOf("$tag 가", "$tag 다").forEach { name ->
                compose.onNodeWithText("폴더").performClick()
                // onNode needs exactly one match, so the dialog's field must be the only editable
                // node on screen.
                compose.onNode(hasSetTextAction()).performTextInput(name)
                compose.onNodeWithText("만들기").performClick()
                waitForText("폴더를 만들었습니다.")
            }
            folderMenu("$tag 가")
            compose.onNodeWithText("하위 폴더 만들기").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("하위")
            compose.onNodeWithText("만들기").performClick()
            // Subfolder paths join their parts with '/', so the new row is described by "<tag>
            // 가/하위".
            showFolder("$tag 가/하위")
            folderMenu("$tag 가")
            compose.onNodeWithText("이름 바꾸기").performClick()
            renameField().performTextReplacement("$tag 나")
            button("✓").performClick()
            renameClosed()
            // Renaming the parent carries its subtree along, so the child is now found under the
            // new path.
            showFolder("$tag 나/하위")
            folderMenu("$tag 나")
            compose.onNodeWithText("폴더 색상 변경").performClick()
            compose.onNodeWithText("파랑").performClick()
            compose.onNodeWithText("완료").performClick()
            // The test expects the picked colour to be stored as 2 right after 완료, read without
            // any wait.
            assertEquals(2, device.folderColor("$tag 나"))
            // Drag 하위, with a note in it, from 나 onto 다.
            runBlocking { device.createNote("안쪽 $tag", "본문", "$tag 나/하위") }
            // The target row must be composed before its centre can be read for the drag.
            showFolder("$tag 다")
            drag(folderRow("$tag 나/하위"), center(folderRow("$tag 다")))
            waitForText("폴더를 이동했습니다.")
            folderMenu("$tag 다")
            compose.onNodeWithText("폴더·메모 휴지통으로 이동").performClick()
            // The second click confirms the dialog opened by the menu item.
            compose.onNodeWithText("휴지통으로 이동").performClick()
            waitForText("폴더와 메모를 휴지통으로 이동했습니다.")
        }
        val inner = runBlocking { device.loadNotes() }.single { it.title == "안쪽 $tag" }
        assertEquals("$tag 다/하위", inner.folder)
        // The note moved with its folder and was trashed with it: deletedAt is set, yet loadNotes
        // still returns it.
        assertNotNull(inner.deletedAt)
    }

    @Test
    fun n6MovesANoteByMenuAndByDrag() {
        signInAlice()
        val note = runBlocking { device.createNote("이동 $tag", "본문", "$tag 출발") }
        // Both folders are remembered so that their rows exist even though 도착 holds no note yet.
        device.rememberFolder("$tag 출발")
        device.rememberFolder("$tag 도착")
        launch().use {
            openFolder("$tag 출발")
            menu("이동 $tag")
            compose.onNodeWithText("폴더로 이동").performClick()
            // The match is limited to the dialog because the tree behind it also shows a row with
            // this content description.
            compose.onNode(hasContentDescription("$tag 도착") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            waitForText("폴더를 이동했습니다.")
            compose.waitUntil(30_000) { runBlocking { device.getNote(note.id) }.folder == "$tag 도착" }
            show("이동 $tag")
            // Dropping the note row onto the source folder's row moves it back, and the server row
            // is polled for the change.
            drag(noteRow("이동 $tag"), center(folderRow("$tag 출발")))
            compose.waitUntil(30_000) { runBlocking { device.getNote(note.id) }.folder == "$tag 출발" }
        }
    }

    @Test
    fun n7TrashesANoteAndRestoresIt() {
        signInAlice()
        val note = runBlocking { device.createNote("버릴 메모 $tag", "본문", "휴지$tag") }
        launch().use {
            openFolder("휴지$tag")
            show("버릴 메모 $tag").performClick()
            compose.onNodeWithContentDescription("삭제").performClick()
            compose.onNodeWithText("휴지통으로 이동").performClick()
            waitForText("메모를 휴지통으로 이동했습니다.")
            // Read from the server straight after the message, with no retry.
            assertNotNull(runBlocking { device.getNote(note.id) }.deletedAt)
            compose.onNodeWithContentDescription("설정").performClick()
            // The trash is reached through the settings screen.
            compose.onNodeWithText("휴지통").performClick()
            waitForText("버릴 메모 $tag")
            // The 복원 button on the row of this note (the trash holds other tests' notes too).
            val row = compose.onNodeWithText("버릴 메모 $tag").fetchSemanticsNode().boundsInRoot
            // Picks the first 복원 whose centre lies within the title's vertical span; for example,
            // a title spanning y 400..440 takes a button centred at 420. If none matches,
            // indexOfFirst gives -1 and no button can be clicked.
            compose.onAllNodes(hasText("복원")).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
                .let { compose.onAllNodes(hasText("복원"))[it].performClick() }
            waitForText("메모를 복원했습니다.")
            compose.onNodeWithText("닫기").performClick()
            show("버릴 메모 $tag")
        }
        // Restoring clears deletedAt on the server row.
        assertNull(runBlocking { device.getNote(note.id) }.deletedAt)
    }

    @Test
    fun n10OpensTheWidgetsNoteNewNoteAndFolder() {
        signInAlice()
        val note = runBlocking { device.createNote("위젯 메모 $tag", "위젯 본문 $tag", "위젯$tag") }
        // An intent with note_id opens that note directly; its body text showing proves the editor
        // is open.
        launch(Intent(context, MainActivity::class.java).putExtra("note_id", note.id)).use {
            waitForText("위젯 본문 $tag")
        }
        // firstStart is false because the device name was already set during this test's first
        // launch, so no prompt is awaited.
        launch(Intent(context, MainActivity::class.java).putExtra("new_note", true).putExtra("note_folder", "위젯$tag"), false).use {
            // The editor for a new note shows the folder passed in note_folder.
            waitForText("위젯$tag")
            body().performTextInput("위젯에서 새로 $tag")
            // Going back with unsaved text still stores the note: its row appears, and the
            // repository finds it in the given folder.
            compose.onNodeWithContentDescription("뒤로").performClick()
            show("위젯에서 새로 $tag")
        }
        assertEquals("위젯$tag", runBlocking { device.loadNotes() }.single { it.title == "위젯에서 새로 $tag" }.folder)
        // With only note_folder, the list opens at that folder and shows its existing note.
        launch(Intent(context, MainActivity::class.java).putExtra("note_folder", "위젯$tag"), false).use {
            show("위젯 메모 $tag")
        }
    }

    @Test
    fun aStaleEditorShowsTheConflictAndKeepsTheText() {
        signInAlice()
        val note = runBlocking { device.createNote("충돌 $tag", "처음", "충돌$tag") }
        launch().use {
            openFolder("충돌$tag")
            show("충돌 $tag").performClick()
            body().performTextInput(" 이 기기 $tag")
            compose.waitUntil(20_000) { StandIn.listening(":notes:") }
            // The update is made with the version the note was created with, the same version the
            // open editor loaded.
            runBlocking { device.updateNote(note.id, "충돌 $tag", "다른 기기", note.folder, note.color, false, note.version, "plain") }
            compose.onNodeWithText("저장").performClick()
            waitForText("다른 기기에서 메모가 변경되었습니다. 입력 내용을 보관한 뒤 최신 메모를 다시 열어 주세요.")
            waitForText(" 이 기기 $tag", substring = true)
            // Every save of this text fails now, so back leaves it unsaved: reopened, the note is the other device's.
            compose.onNodeWithContentDescription("뒤로").performClick()
            show("충돌 $tag").performClick()
            waitForText("다른 기기")
        }
        // The server keeps the other device's content.
        assertEquals("다른 기기", runBlocking { device.getNote(note.id) }.content)
    }

    /**
     * Launches signed in. On its first start (a device new to the server) the app asks in chat's prompt for
     * this device's name: the user keeps the name it offers.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java), firstStart: Boolean = true) =
        ActivityScenario.launch<MainActivity>(intent).also {
            // The prompt is awaited only when firstStart is true; later launches in the same test
            // pass false.
            if (firstStart) {
                val prompt = hasText("받는 기기 이름 설정")
                compose.waitUntil(30_000) { compose.onAllNodes(prompt).fetchSemanticsNodes().isNotEmpty() }
                // Only the 저장 sharing an ancestor with the prompt title is clicked, so a 저장 button
                // elsewhere on screen is not taken.
                compose.onNode(hasText("저장") and hasAnyAncestor(hasAnyDescendant(prompt))).performClick()
                // Waiting for the prompt to close lets the next helper act on the screen beneath
                // it.
                compose.waitUntil(30_000) { compose.onAllNodes(prompt).fetchSemanticsNodes().isEmpty() }
            }
        }

    /**
     * hasText matches whole texts unless substring is true, which is needed for text inside the
     * editor body.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun body() = compose.onNodeWithContentDescription("본문")

    /**
     * Assumes exactly one editable node on screen, which holds while the inline rename field is
     * open.
     */
    private fun renameField() = compose.onNode(hasSetTextAction())

    private fun renameClosed() = compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    /**
     * Requiring Role.Button excludes nodes with the same description but another role.
     */
    private fun button(description: String) =
        compose.onNode(hasContentDescription(description) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Requiring Role.Tab keeps the same label shown elsewhere from matching.
     */
    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Scrolls the tree to the note row titled [text], waiting for it to arrive. */
    private fun show(text: String): SemanticsNodeInteraction {
        compose.waitUntil(30_000) {
            // performScrollToNode throws while no item matches, and runCatching turns each failure
            // into another poll until the 30-second limit.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        // noteRow matches the clickable node that has the title anywhere beneath it, so the whole
        // row is returned rather than its text.
        return noteRow(text)
    }

    private fun showFolder(path: String): SemanticsNodeInteraction {
        compose.waitUntil(30_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(path)) }.isSuccess
        }
        return folderRow(path)
    }

    /**
     * The folder's full path is its content description, and requiring a click action picks the
     * row itself.
     */
    private fun folderRow(path: String) = compose.onNode(hasContentDescription(path) and hasClickAction())

    private fun noteRow(title: String) = compose.onNode(hasClickAction() and hasAnyDescendant(hasText(title)))

    private fun openFolder(path: String) {
        showFolder(path).performClick()
        // A click toggles the folder, so the wait passes only once a row with this path reports
        // the state description 펼쳐짐.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(path) and hasClickAction()).fetchSemanticsNodes().any { node ->
            node.config.getOrNull(SemanticsProperties.StateDescription) == "펼쳐짐"
        } }
    }

    /** Long-presses the row until its menu opens: the tree takes no press while a change is being saved. */
    private fun menu(title: String) = compose.waitUntil(30_000) {
        // Each poll long-presses again, and the wait ends once a 닫기 button shows that the menu is
        // open.
        show(title).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onAllNodes(hasText("닫기")).fetchSemanticsNodes().isNotEmpty()
    }

    private fun folderMenu(path: String) {
        // Unlike menu, this presses once and then only waits.
        showFolder(path).performSemanticsAction(SemanticsActions.OnLongClick)
        waitForText("닫기")
    }

    /**
     * Root coordinates let the rows be compared with each other and used as drag targets.
     */
    private fun center(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.center

    /** Long-presses [node] and drags it to [target] (root coordinates) before letting go. */
    private fun drag(node: SemanticsNodeInteraction, target: Offset) {
        // Touch input works in the node's own coordinates, while the target is in root
        // coordinates, so the node's top-left is subtracted below.
        val start = node.fetchSemanticsNode().boundsInRoot
        node.performTouchInput {
            down(center)
            // Holding past the long-press timeout by 100 ms starts the drag before any movement.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // For example, a node whose top-left is (0, 200) and a target at (180, 500) give (180,
            // 300) in node coordinates.
            val to = target - start.topLeft
            (1..10).forEach { step -> moveTo(center + (to - center) * (step / 10f)) }
            // Releasing over the target drops the row there.
            up()
        }
    }
}
