/*
 * Drives four chat scenarios through MainActivity under Robolectric, with alice signed in through
 * the app while the admin side acts through AdminChat RPCs. Each test makes its own room, or uses
 * alice's self room, and launches MainActivity with a chat_room_id extra. It then acts on the
 * screen only after waiting for compose semantics nodes, or for the chat's own TextViews, which
 * sit outside semantics. The setup must run before every test because it signs alice in and names
 * the device so the app skips that step. After a scenario closes, Admin pages the room on the
 * server to check what persisted.
 */
package com.norredex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.chat.ChatRepository
import com.norredex.app.chat.DeviceMessages
import com.norredex.app.chat.chatDayLabel
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Chat jobs C1–C4 through MainActivity against the stand-in: alice uses the app (opened on a room the way a
 * notification's chat_room_id opens it); admin, the other seed user, acts on the stand-in directly.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    /**
     * An empty rule launches no activity itself; each test starts MainActivity through open() and
     * closes it with use.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val alice = "a0000000-0000-4000-8000-000000000002"
    /**
     * Eight characters of a random UUID, fresh for each test instance, are appended to every room
     * name and body so text matchers only hit this test's nodes.
     */
    private val tag = UUID.randomUUID().toString().take(8)

    @Before
    fun signInAlice() {
        // Connecting comes first, ahead of the sign-in below that goes through
        // SupabaseProvider.client.
        StandIn.connect(context)
        runBlocking {
            // Asserting here makes a failed sign-in fail in setup instead of surfacing later as a
            // 20-second wait timeout.
            assertTrue(MemoRepository(SupabaseProvider.client, context).signIn(StandIn.USER, StandIn.USER_PASSWORD))
            // This phone's receiving name is already set, so the app does not ask for it over the chat.
            DeviceMessages.register(context, alice)
            DeviceMessages.rename(context, alice, "채팅 시험 폰")
        }
    }

    @Test
    fun c1InboxAndRoomFollowBothUsers() {
        val room = AdminChat.room("목록 $tag")
        // The server's created_at of the first message is kept so the day separator can be checked
        // against chatDayLabel of that same timestamp.
        val first = AdminChat.send(room, "안녕하세요 $tag")["created_at"]!!.jsonPrimitive.content
        open(room).use { scenario ->
            waitForMessage(scenario, "안녕하세요 $tag")
            waitForText(chatDayLabel(first))
            // Realtime: admin writes while the room is open, once the chat's channel listens.
            compose.waitUntil(20_000) { StandIn.listening("norredex-chat:") }
            AdminChat.send(room, "두 번째 $tag")
            waitForMessage(scenario, "두 번째 $tag")
            // Alice's own message counts admin as a reader until admin reads it.
            compose.onNode(composer).performTextInput("읽어 주세요 $tag")
            compose.onNodeWithText("전송").performClick()
            waitForMessage(scenario, "읽어 주세요 $tag")
            // With admin as the one other reader, the unread label reads 1 until Admin.read marks
            // the latest message read, after which the label must vanish.
            waitForText("안 읽음 1")
            Admin.read(room)
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("안 읽음 1")).fetchSemanticsNodes().isEmpty() }

            compose.onNodeWithContentDescription("뒤로").performClick()
            waitForText("목록 $tag")
            // A message for a room that is not open: the list counts it and the banner offers the room.
            AdminChat.send(room, "새 소식 $tag")
            // Back in the list, the new message text must show for a room that is not open, and
            // the banner button then reopens that room.
            waitForText("새 소식 $tag")
            compose.onNodeWithText("대화 보기").performClick()
            waitForMessage(scenario, "새 소식 $tag")
        }
    }

    @Test
    fun c2SendsTextAndPhotoAndRefusesAnEmptyMessage() {
        val room = AdminChat.room("사진 $tag")
        AdminChat.send(room, "사진 보내 주세요 $tag")
        open(room).use { scenario ->
            waitForMessage(scenario, "사진 보내 주세요 $tag")
            // Pressing send with an empty composer and no photo must show the validation text
            // instead of sending.
            compose.onNodeWithText("전송").performClick()
            waitForText("메시지 또는 사진을 입력해 주세요.")

            compose.onNode(composer).performTextInput("바다 사진 $tag")
            compose.onNodeWithContentDescription("사진 선택").performClick()
            compose.waitForIdle()
            // Robolectric records the picker launch. The test registers a content Uri built from
            // the tag that streams the generated JPEG, then returns RESULT_OK with that Uri to the
            // recorded intent, all on the main thread inside onActivity.
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$tag")
                shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(jpeg()) }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            // Sending waits for the "보낼 사진" preview, so the photo is attached before the send
            // button is pressed.
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("보낼 사진")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("전송").performClick()
            waitForMessage(scenario, "바다 사진 $tag")
            // The photo comes back from the chat bucket through the repository's cache and opens full size.
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("사진")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("사진").performClick()
            waitForText("닫기")
            // Several nodes can read "닫기"; requiring a sibling described "사진 크게 보기" picks the
            // close button of the full-size view.
            compose.onNode(hasText("닫기") and hasAnySibling(hasContentDescription("사진 크게 보기"))).performClick()
            // The downloaded photo must have left a .jpg file under the cache directory
            // chat-<alice id>.
            assertTrue(context.cacheDir.resolve("chat-$alice").listFiles().orEmpty().any { it.name.endsWith(".jpg") })
        }
        // On the server the message must carry the body and a photo path, the third field of
        // Admin.page.
        assertTrue(Admin.page(room).any { it.second == "바다 사진 $tag" && it.third })
    }

    @Test
    fun c3RetractsPinsRenamesAndDeletesARoom() {
        val room = AdminChat.room("관리 $tag")
        AdminChat.send(room, "공지할 내용 $tag")
        open(room).use { scenario ->
            waitForMessage(scenario, "공지할 내용 $tag")
            // The text selection menu's 공지 item pins the message.
            scenario.onActivity { activity ->
                val view = messageView(activity, "공지할 내용 $tag")!!
                // Robolectric shows no real selection toolbar, so a PopupMenu's empty menu and a
                // SelectionMode wrapper are handed to the view's own callback. onCreateActionMode
                // fills the menu, the item titled "공지" is found, and it is clicked through the
                // same callback; first throws if the callback added no such item.
                val menu = PopupMenu(activity, view).menu
                val mode = SelectionMode(menu)
                view.customSelectionActionModeCallback.onCreateActionMode(mode, menu)
                val notice = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == "공지" }
                view.customSelectionActionModeCallback.onActionItemClicked(mode, notice)
            }
            waitForText("공지")
            waitForText("공지할 내용 $tag")

            compose.onNode(composer).performTextInput("잘못 보낸 글 $tag")
            compose.onNodeWithText("전송").performClick()
            waitForMessage(scenario, "잘못 보낸 글 $tag")
            // Long press → 선택 삭제 → 모두에게 삭제.
            scenario.onActivity { activity -> messageView(activity, "잘못 보낸 글 $tag")!!.performLongClick() }
            // This triggers the item with id 3 of the most recent popup menu, the one the long
            // press just opened. The "1개 선택" bar then confirms selection mode holds exactly one
            // message.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(3, 0)
            waitForText("1개 선택")
            compose.onNodeWithText("모두에게 삭제").performClick()
            // Deletion for everyone is checked on the view tree: no TextView may still show the
            // retracted body.
            compose.waitUntil(20_000) { messageView(scenario, "잘못 보낸 글 $tag") == null }

            compose.onNodeWithContentDescription("연결 정보").performClick()
            waitForText("이 대화의 연결")
            compose.onNodeWithContentDescription("대화방 메뉴").performClick()
            compose.onNodeWithText("대화 이름 바꾸기").performClick()
            compose.onNode(hasText("대화 이름") and hasSetTextAction()).performTextReplacement("바꾼 이름 $tag")
            compose.onNode(hasText("저장") and hasAnyAncestor(isDialog())).performClick()
            // The new name must appear as plain text, not only inside the still-editable name
            // field.
            waitFor(hasText("바꾼 이름 $tag") and !hasSetTextAction())

            compose.onNodeWithContentDescription("뒤로").performClick()
            // The list's row, not the room's title on its way out; pressed again if a reload of the list closed its menu.
            val row = hasText("바꾼 이름 $tag") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
            waitFor(row)
            compose.waitUntil(20_000) {
                // runCatching swallows a failed long click while the row is briefly gone during a
                // list reload, and the wait keeps retrying until the delete item appears.
                runCatching { compose.onNode(row).performTouchInput { longClick() } }
                compose.onAllNodes(hasText("대화방 삭제")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("대화방 삭제").performClick()
            compose.onNode(hasText("삭제") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("바꾼 이름 $tag")).fetchSemanticsNodes().isEmpty() }
        }
        // Alice deleted the room from her list, yet Admin.page still returns its messages. So the
        // retracted message must be gone there while the pinned one remains.
        val left = Admin.page(room).map { it.second }
        assertFalse("잘못 보낸 글 $tag" in left)
        assertTrue("공지할 내용 $tag" in left)
    }

    @Test
    fun c4AcceptsAContactStartsAChatAndOpensTheSelfRoom() {
        // Removing alice as admin's contact first resets the state, so admin's request by the
        // username "alice" is a fresh pending request on every run.
        AdminChat.rpc("chat_contact_remove", """{"p_user":"$alice"}""")
        AdminChat.rpc("chat_contact_request", """{"p_username":"alice"}""")
        // The self room id is fetched straight from ChatRepository as alice, since no admin-made
        // room fits this scenario.
        val self = runBlocking { ChatRepository(context, alice).selfRoom() }
        open(self).use { scenario ->
            waitForText("나에게")
            compose.onNodeWithContentDescription("뒤로").performClick()
            compose.onNodeWithContentDescription("사용자 추가·관리").performClick()
            // A mistyped id is refused by the server; the admin's request waits for an answer.
            compose.onNode(hasText("상대 아이디") and hasSetTextAction()).performTextInput("nobody-$tag")
            compose.onNodeWithText("사용자 추가").performClick()
            waitForText("요청을 처리하지 못했습니다.")
            waitForText("받은 요청")
            compose.onNodeWithText("수락").performClick()
            waitForText("사용자를 추가했습니다.")
            waitForText("대화 가능")
            compose.onNode(hasText("닫기") and hasAnyAncestor(isDialog())).performClick()

            compose.onNodeWithContentDescription("새 대화").performClick()
            // onNode needs exactly one match; the one toggleable node is expected to be the newly
            // accepted contact in the new-chat picker.
            compose.onNode(isToggleable()).performClick()
            compose.onNode(hasText("대화 이름 · 선택") and hasSetTextAction()).performTextInput("새 대화 $tag")
            compose.onNodeWithText("대화 시작").performClick()
            waitFor(composer)
            compose.onNode(composer).performTextInput("첫 인사 $tag")
            compose.onNodeWithText("전송").performClick()
            waitForMessage(scenario, "첫 인사 $tag")

            compose.onNodeWithContentDescription("뒤로").performClick()
            // Requiring the Button role singles out the self-room list entry among nodes that also
            // read "나에게".
            compose.onNode(hasText("나에게") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
            // The self room's header must report a single participant.
            waitForText("참여자 1명")
        }
        // The raw JSON of the contact list is searched as text for an accepted entry, so no
        // parsing is done.
        assertTrue(AdminChat.rpc("chat_contact_list", "{}").contains("\"state\":\"accepted\""))
    }

    /**
     * The placeholder text alone would also match a hint elsewhere; requiring a SetText action
     * selects the editable composer.
     */
    private val composer = hasText("메시지를 입력하세요") and hasSetTextAction()

    /**
     * Each call launches a new MainActivity, opened on the given room as a notification's extra
     * would open it.
     */
    private fun open(room: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("chat_room_id", room))

    private fun waitForText(text: String) = waitFor(hasText(text))

    /**
     * On timeout, the AssertionError lists every text on screen so a failure shows what was
     * displayed instead.
     */
    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("'${matcher.description}' not shown; the screen shows ${screenTexts()}", timeout)
    }

    /**
     * A matcher that accepts every node gathers all Text values. Editable field contents are held
     * under a different property and do not appear here.
     */
    private fun screenTexts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Message bodies are drawn by the chat's own TextView, outside the compose semantics. */
    private fun waitForMessage(scenario: ActivityScenario<MainActivity>, body: String) = try {
        // Polls the view tree on each wait tick, since compose semantics cannot see these
        // TextViews.
        compose.waitUntil(20_000) { messageView(scenario, body) != null }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        var shown = emptyList<String>()
        // onActivity runs on the main thread, so the view texts are copied into a local before
        // building the error.
        scenario.onActivity { activity -> shown = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList() }
        throw AssertionError("message '$body' not shown; the screen shows ${screenTexts()} views $shown", timeout)
    }

    private fun messageView(scenario: ActivityScenario<MainActivity>, body: String): TextView? {
        var found: TextView? = null
        // Runs the view search on the main thread and hands the result out through a captured
        // variable.
        scenario.onActivity { found = messageView(it, body) }
        return found
    }

    /**
     * Matches the whole text exactly and returns the first hit in depth-first order, or null when
     * no view shows it.
     */
    private fun messageView(activity: Activity, body: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == body }

    /**
     * A lazy pre-order walk: the view itself, then each child subtree in child order.
     */
    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) yieldAll(views(view.getChildAt(index)))
    }

    /**
     * A 1600×1200 bitmap filled with one colour, compressed at JPEG quality 90, so the content
     * resolver has real image bytes to return.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(android.graphics.Color.rgb(24, 116, 92)) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
    }.toByteArray()

    /** The system's text-selection action mode, as far as the app's callback uses it. */
    private class SelectionMode(private val menu: Menu) : ActionMode() {
        // Every setter does nothing and every getter returns null, except getMenu and
        // getMenuInflater.
        override fun setTitle(title: CharSequence?) = Unit
        override fun setTitle(resId: Int) = Unit
        override fun setSubtitle(subtitle: CharSequence?) = Unit
        override fun setSubtitle(resId: Int) = Unit
        override fun setCustomView(view: View?) = Unit
        override fun invalidate() = Unit
        override fun finish() = Unit
        override fun getMenu(): Menu = menu
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): View? = null
        // The inflater comes from the application context because this class holds no activity.
        override fun getMenuInflater(): MenuInflater = MenuInflater(ApplicationProvider.getApplicationContext())
    }

    /** The other seed user reading on the stand-in directly: the app holds alice's session. */
    private object Admin {
        fun read(room: String) {
            // The latest message is the last of the oldest-first page. An empty room makes last()
            // throw, and that message id is passed to chat_read as admin.
            val latest = page(room).last().first
            AdminChat.rpc("chat_read", """{"p_room":"$room","p_message":"$latest"}""")
        }

        /** id, body and whether it carries a photo, oldest first. */
        fun page(room: String): List<Triple<String, String, Boolean>> =
            Json.parseToJsonElement(AdminChat.rpc("chat_page", """{"p_room":"$room"}""")).jsonArray.map {
                // A JSON null photo_path has the content "null", so both a missing key and an
                // explicit null count as no photo, while {"photo_path":"a.jpg"} counts as one.
                val row = it.jsonObject
                Triple(
                    row["id"]!!.jsonPrimitive.content,
                    row["body"]!!.jsonPrimitive.content,
                    row["photo_path"]?.jsonPrimitive?.content.let { path -> path != null && path != "null" },
                )
            }
    }
}
