package com.norredex.app

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.widgets.CompactNoteWidget
import com.norredex.app.widgets.DrawNoteWidget
import com.norredex.app.widgets.ListNoteWidget
import com.norredex.app.widgets.MemoNoteWidget
import com.norredex.app.widgets.NoteWidgetCache
import com.norredex.app.widgets.NoteWidgetConfigureActivity
import com.norredex.app.widgets.NoteWidgetSettings
import com.norredex.app.widgets.QuickNoteWidget
import com.norredex.app.widgets.StackNoteWidget
import com.norredex.app.widgets.WidgetSketchActivity
import com.norredex.app.widgets.WidgetSketchView
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Widget jobs G1–G5: widgets placed on Robolectric's AppWidgetManager and updated by the system's broadcast,
 * drawn from the cache the app's note sync fills for alice against the stand-in; taps read as the intents
 * they start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tag = UUID.randomUUID().toString().take(8)
    private val folder = "위젯$tag"
    private val manager get() = AppWidgetManager.getInstance(context)
    private lateinit var device: MemoRepository
    private lateinit var alice: String
    private var nextId = 1

    @Before
    fun signInAlice() {
        StandIn.connect(context)
        device = MemoRepository(SupabaseProvider.client, context)
        runBlocking { assertTrue(device.signIn(StandIn.USER, StandIn.USER_PASSWORD)) }
        alice = device.currentUserId()!!
        // Each update builds the widget's views anew: Robolectric's re-apply has no widget host frame
        // around them and drops a new inline list.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
    }

    @Test
    fun g1ListAndCompactWidgetsShowTheFolderAndOpenNoteNewFolderAndSettings() {
        val notes = notes()
        val list = place(ListNoteWidget::class.java, NoteWidgetSettings(alice, folder, includeChildren = true, sort = "pinned"))
        val compact = place(CompactNoteWidget::class.java, NoteWidgetSettings(alice, folder))
        sync()
        assertEquals(folder, text(list, R.id.widget_title))
        // Pinned first, then the newest; the subfolder's note is in, the look-alike folder's is not.
        assertEquals(listOf("★ 나 $tag", "라 $tag", "다 $tag", "가 $tag"), rowTexts(list))
        assertEquals(listOf("다 $tag", "★ 나 $tag", "가 $tag"), rowTexts(compact))
        val icons = listOf("★ 나 $tag", "다 $tag").map { shadowOf(row(list, it).part<ImageView>(R.id.widget_item_icon).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.widget_note_icon, R.drawable.widget_attachment_icon), icons)
        val note = tap(row(list, "★ 나 $tag"))
        assertEquals(Triple(MainActivity::class.java.name, notes.getValue("나").id, folder), Triple(note.component?.className, note.getStringExtra("note_id"), note.getStringExtra("note_folder")))
        val add = tap(compact, R.id.widget_add)
        assertEquals(true to folder, add.getBooleanExtra("new_note", false) to add.getStringExtra("note_folder"))
        val open = tap(list, R.id.widget_title)
        assertEquals(folder to null, open.getStringExtra("note_folder") to open.getStringExtra("note_id"))
        val settings = tap(list, R.id.widget_settings)
        assertEquals(NoteWidgetConfigureActivity::class.java.name to list, settings.component?.className to settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun g2MemoStackQuickAndDrawWidgetsRenderAndOpen() {
        val notes = notes()
        val memo = place(MemoNoteWidget::class.java, NoteWidgetSettings(alice, folder, notes.getValue("다").id))
        val stack = place(StackNoteWidget::class.java, NoteWidgetSettings(alice, folder))
        val quick = place(QuickNoteWidget::class.java, NoteWidgetSettings(alice, folder))
        val draw = place(DrawNoteWidget::class.java, NoteWidgetSettings(alice, folder))
        sync()
        // The memo shows its note line by line, long lines in 800-character pieces, then the date.
        assertEquals("다 $tag", text(memo, R.id.widget_title))
        val lines = rowTexts(memo)
        assertEquals(listOf("첫 줄", " ", "x".repeat(800), "x".repeat(800), "x".repeat(400)), lines.dropLast(1))
        assertTrue(lines.last(), Regex("""\d{4}\. \d{1,2}\. \d{1,2}\.""").matches(lines.last()))
        assertEquals(notes.getValue("다").id, tap(row(memo, "첫 줄")).getStringExtra("note_id"))
        // The stack shows one card per note with its body.
        assertEquals(listOf("다 $tag", "★ 나 $tag", "가 $tag"), rowTexts(stack))
        assertEquals("나 본문", row(stack, "★ 나 $tag").part<TextView>(R.id.widget_item_body).text.toString())
        // Each card is opaque, so the cards beneath don't show through it.
        assertEquals(listOf(255, 255, 255), rowTexts(stack).map { (row(stack, it).part<View>(R.id.widget_item).background as ColorDrawable).alpha })
        assertEquals(notes.getValue("가").id, tap(row(stack, "가 $tag")).getStringExtra("note_id"))
        // Quick writes a new note in the folder; draw opens the sketch screen for it.
        val quickTap = tap(quick, R.id.widget_add)
        assertEquals(Triple(MainActivity::class.java.name, true, folder), Triple(quickTap.component?.className, quickTap.getBooleanExtra("new_note", false), quickTap.getStringExtra("note_folder")))
        val drawTap = tap(draw, R.id.widget_add)
        assertEquals(WidgetSketchActivity::class.java.name to folder, drawTap.component?.className to drawTap.getStringExtra("note_folder"))
    }

    @Test
    fun g3CacheFollowsTheSyncedNotesAndIsClearedOnSignOut() {
        runBlocking { device.createNote("가 $tag", "본문", folder) }
        val list = place(ListNoteWidget::class.java, NoteWidgetSettings(alice, folder))
        assertEquals("do.note에 로그인한 뒤 위젯 설정에서 폴더를 선택해 주세요.", text(list, R.id.widget_empty))
        ActivityScenario.launch(MainActivity::class.java).use {
            answerDeviceNamePrompt()
            compose.waitUntil(30_000) { rowTexts(list) == listOf("가 $tag") }
            // A note written on another device reaches the widget through the app's live notes.
            compose.waitUntil(20_000) { StandIn.listening(":notes:") }
            runBlocking { device.createNote("나 $tag", "본문", folder) }
            compose.waitUntil(30_000) { rowTexts(list) == listOf("나 $tag", "가 $tag") }
            compose.onNodeWithContentDescription("설정").performClick()
            compose.onNodeWithText("로그아웃").performClick()
            compose.waitUntil(30_000) { rowTexts(list).isEmpty() }
        }
        assertEquals("do.note에 로그인한 뒤 위젯 설정에서 폴더를 선택해 주세요.", text(list, R.id.widget_empty))
        assertEquals("" to false, NoteWidgetCache.owner(context) to File(context.filesDir, "widget-notes.json").exists())
    }

    @Test
    fun g4ConfiguresFolderSubfoldersNoteColoursTransparencyFontAndSort() {
        val notes = notes()
        val list = place(ListNoteWidget::class.java)
        // Nothing synced yet: the screen says why and 적용 stays off; leaving cancels the placement.
        configure(list).use { scenario ->
            compose.onNodeWithText("do.note에서 로그인하거나 로컬 노트를 연 뒤 다시 설정해 주세요.").performScrollTo()
            compose.onNode(hasText("적용") and isNotEnabled()).assertExists()
            compose.onNodeWithText("취소").performClick()
            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        }
        sync()
        configure(list).use { scenario ->
            pickInDialog("표시할 폴더", folder)
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("배경 색상").performScrollTo().performClick()
            compose.onNodeWithContentDescription("배경 HEX 색상, 6자리").performTextReplacement("1a2b3c")
            compose.onNode(hasText("확인") and hasAnyAncestor(isDialog())).performClick()
            // The colour chips scroll sideways; the list is first scrolled down to the row after them.
            compose.onNodeWithText("배경 투명도").performScrollTo()
            compose.onNodeWithContentDescription("글자 색상 · 흰색").performClick()
            compose.onNodeWithContentDescription("배경 투명도").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
            compose.onNodeWithContentDescription("글자 크기").performSemanticsAction(SemanticsActions.SetProgress) { it(18f) }
            pickInDialog("목록 순서", "제목순")
            compose.onNodeWithText("적용").performClick()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals(list, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
        assertEquals(NoteWidgetSettings(alice, folder, "", 0xFF1A2B3C.toInt(), 0xFFFFFFFF.toInt(), 30, 18f, true, "title"), NoteWidgetSettings.read(context, list))
        assertEquals(listOf("가 $tag", "★ 나 $tag", "다 $tag", "라 $tag"), rowTexts(list))
        assertEquals(0xFFFFFFFF.toInt(), view(list).findViewById<TextView>(R.id.widget_title).currentTextColor)
        // A memo widget shows the note picked for it.
        val memo = place(MemoNoteWidget::class.java)
        configure(memo).use {
            pickInDialog("표시할 폴더", folder)
            pickInDialog("표시할 메모", "가 $tag")
            compose.onNodeWithText("적용").performClick()
        }
        assertEquals(notes.getValue("가").id, NoteWidgetSettings.read(context, memo).noteId)
        assertEquals("가 $tag", text(memo, R.id.widget_title))
    }

    @Test
    fun g5SketchIsSavedWithItsPngKeptAsADraftAndDiscardedOnCancel() {
        sync()
        val draw = tap(place(DrawNoteWidget::class.java, NoteWidgetSettings(alice, folder)), R.id.widget_add)
        val saved = ActivityScenario.launch<WidgetSketchActivity>(draw).use { scenario ->
            scenario.onActivity { activity ->
                // Saving with nothing drawn is refused; undo and clear take strokes away.
                stroke(sketch(activity))
                button(activity, "되돌리기").performClick()
                button(activity, "저장").performClick()
                assertEquals("손그림을 그린 뒤 저장해 주세요.", dialogMessage())
                stroke(sketch(activity))
                button(activity, "지우기").performClick()
                confirm()
                assertFalse(sketch(activity).hasDrawing())
                stroke(sketch(activity))
            }
            // The drawing survives the screen being recreated.
            scenario.recreate()
            scenario.onActivity { activity ->
                assertTrue(sketch(activity).hasDrawing())
                activity.views<EditText>().single().setText("그림 $tag")
                button(activity, "저장").performClick()
            }
            val app = shadowOf(context as Application)
            // The upload runs off the main thread and comes back to it to open the note (up to 30 s).
            repeat(600) { if (app.peekNextStartedActivity() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
            app.nextStartedActivity.getStringExtra("note_id")!!
        }
        val note = runBlocking { device.getNote(saved) }
        assertEquals(Triple("그림 $tag", "손그림 메모", folder), Triple(note.title, note.content, note.folder))
        val attachment = runBlocking { device.listAttachments(saved) }.single()
        assertEquals("손그림.png" to "image/png", attachment.fileName to attachment.mimeType)
        val png = runBlocking { device.downloadAttachment(attachment) }
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertTrue(image.getPixel(image.width / 2, image.height / 2) != android.graphics.Color.WHITE)
        // A cancelled sketch leaves no note and no draft.
        ActivityScenario.launch<WidgetSketchActivity>(draw).use { scenario ->
            scenario.onActivity { activity ->
                stroke(sketch(activity))
                button(activity, "취소").performClick()
                assertEquals("저장하지 않은 손그림을 취소하시겠습니까?", dialogMessage())
                confirm()
                assertTrue(activity.isFinishing)
            }
        }
        assertEquals(listOf(saved), runBlocking { device.loadNotes() }.filter { it.folder == folder }.map { it.id })
        assertEquals(emptyList<String>(), context.cacheDir.list().orEmpty().filter { it.startsWith("widget-sketch-") })
    }

    /** In [folder]: 가, 나 (pinned), 다 (a long body and an attachment); 라 in a subfolder; 마 in a look-alike folder. */
    private fun notes(): Map<String, NoteDto> = runBlocking {
        val made = listOf(
            device.createNote("가 $tag", "가 본문", folder),
            device.createNote("나 $tag", "나 본문", folder, pinned = true),
            device.createNote("다 $tag", "첫 줄\n\n" + "x".repeat(2000), folder),
            device.createNote("라 $tag", "라 본문", "$folder/하위"),
            device.createNote("마 $tag", "마 본문", "${folder}샵"),
        )
        device.uploadAttachment(made[2].id, "사진.png", "image/png", byteArrayOf(1, 2, 3))
        made.associateBy { it.title.substringBefore(' ') }
    }

    /** The app's own note sync, which writes the widget cache and refreshes the widgets. */
    private fun sync() = runBlocking { device.notesFlow().first() }

    /** A launcher binds a new widget id to [receiver], the configure step stores [settings], the system sends the first update. */
    private fun place(receiver: Class<out AppWidgetProvider>, settings: NoteWidgetSettings? = null): Int {
        val id = nextId++
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        shadowOf(manager).addBoundWidget(id, info)
        settings?.save(context, id)
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
        context.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    private fun configure(id: Int) = ActivityScenario.launchActivityForResult<NoteWidgetConfigureActivity>(
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, NoteWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    )

    private fun pickInDialog(setting: String, choice: String) {
        compose.onNodeWithText(setting).performScrollTo().performClick()
        val item = hasText(choice) and hasAnyAncestor(isDialog())
        // Folder and note choices are a lazy list, long with the other tests' folders.
        val list = hasScrollToIndexAction() and hasAnyAncestor(isDialog())
        if (compose.onAllNodes(list).fetchSemanticsNodes().isNotEmpty()) compose.onNode(list).performScrollToNode(item)
        compose.onNode(item).performClick()
    }

    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    private fun text(id: Int, view: Int) = view(id).findViewById<TextView>(view).text.toString()

    private fun collection(id: Int) = view(id).findViewById<AdapterView<*>>(R.id.widget_collection)

    /** The collection's row titles (body lines for a memo) in the adapter's order. */
    private fun rowTexts(id: Int) = collection(id).let { list ->
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.widget_item_title).text.toString() }
    }

    /** The row titled [title] as the host lays the collection out. */
    private fun row(id: Int, title: String): View {
        val list = collection(id)
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Twice: a StackView adds its cards in the pass after it learns its size.
        repeat(2) { list.measure(exactly(480), exactly(20_000)); list.layout(0, 0, 480, 20_000) }
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.tree().any { part -> part.id == R.id.widget_item_title && (part as TextView).text.toString() == title } }
    }

    private fun tap(id: Int, part: Int) = tap(view(id).findViewById(part))

    /** Taps [view], a button or a row of the collection, and returns the intent the tap starts. */
    private fun tap(view: View): Intent {
        (view.parent as? AdapterView<*>)?.performItemClick(view, 0, 0) ?: view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(context as Application).nextStartedActivity
    }

    private fun answerDeviceNamePrompt() {
        val prompt = hasText("받는 기기 이름 설정")
        compose.waitUntil(30_000) { compose.onAllNodes(prompt).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("저장") and hasAnyAncestor(hasAnyDescendant(prompt))).performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(prompt).fetchSemanticsNodes().isEmpty() }
    }

    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } }.orEmpty())

    /** Like findViewById, but also inside a stack card's own widget root. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> View.part(id: Int) = tree().first { it.id == id } as T

    private inline fun <reified T : View> Activity.views() = window.decorView.tree().filterIsInstance<T>()

    private fun sketch(activity: Activity) = activity.views<WidgetSketchView>().single()

    private fun button(activity: Activity, label: String) = activity.views<Button>().single { it.text == label }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** A finger drawn across the middle of the canvas. */
    private fun stroke(canvas: View) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0.2f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.8f)
            .forEach { (action, x) -> canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, action, canvas.width * x, canvas.height / 2f, 0)) }
    }
}
