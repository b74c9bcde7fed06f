/*
 * Exercises chat's background paths for alice under Robolectric: push token registration and push
 * notifications in ChatMessagingService, the catch-up JobService, notification copy actions
 * through ChatCopyActivity, device settings and the encrypted outbox in MainActivity, the web link
 * and the loopback bridge, message retraction, and per-room notification settings. Before each
 * test alice is signed in and her device registered through DeviceMessages; after each test
 * DeviceMessages.stop ends receiving and the overlay permission is reset. Results are read back
 * from system services (notifications, clipboard, jobs, windows) and from server tables queried on
 * the shared Supabase client. The waitFor helper keeps idling the main looper while it polls, so
 * work the app posts there can run.
 */
package com.norredex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.service.notification.StatusBarNotification
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.norredex.app.chat.ChatCopyActivity
import com.norredex.app.chat.ChatMessage
import com.norredex.app.chat.ChatMessagingService
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.chat.DeviceMessageConnection
import com.norredex.app.chat.DeviceMessageOutbox
import com.norredex.app.chat.DeviceMessageSyncJob
import com.norredex.app.chat.DeviceMessages
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import java.net.Socket
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Instant
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Chat in the background, jobs C5–C12, against the stand-in: alice is signed in on this device the way the
 * app signs in (owner stored, device connection and jobs started); admin, the other seed user, writes to her
 * through the stand-in directly. Pushes and tokens are handed to ChatMessagingService and jobs are run the
 * way the system does it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatBackgroundJobsTest {
    /**
     * An empty rule: the tests launch MainActivity themselves, and the rule then finds its compose
     * hierarchy.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Alice's user id: it goes into push data, preference keys and every DeviceMessages call.
     */
    private val alice = "a0000000-0000-4000-8000-000000000002"
    /**
     * Eight random characters, put into room, device and message texts so lookups match only this
     * run.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    /**
     * A getter, so every read asks the context for the manager again.
     */
    private val notifications get() = context.getSystemService(NotificationManager::class.java)

    @Before
    fun signInAlice() {
        StandIn.connect(context)
        // Without the POST_NOTIFICATIONS grant the app may not post, and every notification check
        // would come up empty.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            assertTrue(MemoRepository(SupabaseProvider.client, context).signIn(StandIn.USER, StandIn.USER_PASSWORD))
            // As the device connection does right after sign-in.
            DeviceMessages.register(context, alice)
        }
    }

    @After
    fun stopReceiving() {
        // Ends receiving so a connection or job from this test does not deliver into the next one.
        DeviceMessages.stop(context)
        // Resets the overlay permission that c11 turns on.
        ShadowSettings.setCanDrawOverlays(false)
    }

    @Test
    fun c5NewTokenIsRegisteredAndAPushBecomesANotification() {
        // Built and created as the system would, but its callbacks are then called by hand on a
        // worker thread.
        val service = Robolectric.buildService(ChatMessagingService::class.java).create().get()
        onWorker { service.onNewToken("token-$tag") }
        // Alice's row for this device is found by the id DeviceMessages gives it; the boolean
        // column reads back as the text true.
        val device = myDevices().single { it["id"]!!.jsonPrimitive.content == DeviceMessages.id(context, alice) }
        assertEquals("token-$tag", device["push_token"]!!.jsonPrimitive.content)
        assertEquals("true", device["push_enabled"]!!.jsonPrimitive.content)

        // The push names a message the server does not show yet, so its own data is shown.
        val room = AdminChat.room("푸시 $tag")
        val id = UUID.randomUUID().toString()
        // The message id is random, so the server holds no such message yet and the push's own
        // data is what is shown.
        val push = RemoteMessage.Builder("norredex@fcm").setData(mapOf(
            "user_id" to alice, "message_id" to id, "room_id" to room, "created_at" to Instant.now().toString(),
            "body" to "택배가 도착했습니다 $tag", "sender" to "Auto SMS", "message_kind" to "sms",
        )).build()
        onWorker { service.onMessageReceived(push) }
        // Found by tag null and id = message id's hashCode, see notification().
        val shown = notification(id)!!.notification
        assertEquals("Auto SMS · do.note", shown.extras.getString("android.title"))
        // Two actions, in this order: copy first, then open the conversation.
        assertEquals(listOf("내용 복사", "대화 보기"), shown.actions.map { it.title.toString() })
        // The open action's PendingIntent must carry the room id under chat_room_id.
        val open = shadowOf(shown.actions[1].actionIntent).savedIntent
        assertEquals(room, open.getStringExtra("chat_room_id"))
        // A push for another account is dropped.
        val foreign = UUID.randomUUID().toString()
        // Same room and fields, but a random user_id that is not alice's.
        onWorker { service.onMessageReceived(RemoteMessage.Builder("norredex@fcm").setData(mapOf(
            "user_id" to UUID.randomUUID().toString(), "message_id" to foreign, "room_id" to room, "body" to "남의 알림",
        )).build()) }
        assertNull(notification(foreign))
    }

    @Test
    fun c6CatchUpJobsAreScheduledAndDeliverWhatWasMissed() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Job 402 was scheduled at setup and repeats every 900,000 ms, that is 15 minutes.
        assertEquals(900_000L, scheduler.getPendingJob(402)!!.intervalMillis)
        // The process lost its connection; a push asks for the one-shot catch-up.
        DeviceMessageConnection.stop()
        val room = AdminChat.room("보충 $tag")
        val missed = AdminChat.send(room, "놓친 메시지 $tag")["id"]!!.jsonPrimitive.content
        // Schedules the one-shot job 403 with a minimum latency of 3,000 ms.
        DeviceMessages.requestCatchup(context)
        assertEquals(3_000L, scheduler.getPendingJob(403)!!.minLatencyMillis)

        // The job service is run by hand instead of waiting for the scheduler to start it.
        val job = Robolectric.buildService(DeviceMessageSyncJob::class.java).create().get()
        // JobParameters carrying job id 403 and empty extras, built through its full constructor
        // since the test must supply the instance the system would otherwise pass.
        val params = JobParameters(null, null, 403, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // true means the work goes on asynchronously; the test then waits up to 30 s for
        // jobFinished.
        assertTrue(job.onStartJob(params))
        waitFor(30_000) { shadowOf(job).isJobFinished }
        // No reschedule was requested, so the run counts as having succeeded.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        // The missed message is shown with its body as the notification text.
        assertEquals("놓친 메시지 $tag", notification(missed)!!.notification.extras.getCharSequence("android.text").toString())
        // Acknowledged: the next run has nothing left for this device.
        assertTrue(runBlocking { DeviceMessages.pending(context) }.none { it.id == missed })
    }

    @Test
    fun c7CopiesFromTheNotificationAndRefusesAnExpiredMessage() {
        val room = AdminChat.room("복사 $tag")
        // Expires 600 s from now, well past the copy below.
        val fresh = sms(room, "주소 서울시 중구 세종대로 110 $tag", Instant.now().plusSeconds(600))
        // deliver must report true for each message these checks rely on.
        assertTrue(runBlocking { DeviceMessages.deliver(context, fresh, alice) })
        tap(notification(fresh.id)!!, "내용 복사")
        assertEquals(fresh.body, clipboard())
        assertEquals("복사되었습니다.", ShadowToast.getTextOfLatestToast())
        // Copying also removes the message's notification.
        assertNull(notification(fresh.id))

        // Expires 2 s from now.
        val late = sms(room, "곧 만료되는 문자 $tag", Instant.now().plusSeconds(2))
        assertTrue(runBlocking { DeviceMessages.deliver(context, late, alice) })
        // The 2.5 s sleep puts the tap half a second past expiresAt.
        Thread.sleep(2_500)
        tap(notification(late.id)!!, "내용 복사")
        assertEquals("전달 유효시간이 지난 문자입니다.", ShadowToast.getTextOfLatestToast())
        // The clipboard still holds the first body, so the expired message copied nothing.
        assertEquals(fresh.body, clipboard())

        // A verification code gets the one slot of the user, with its own layout and copy buttons.
        val code = sms(room, "[인증] 인증번호: 482913 $tag", Instant.now().plusSeconds(600))
        assertTrue(runBlocking { DeviceMessages.deliver(context, code, alice) })
        // Verification codes go to one notification tagged per user with the fixed id 403, not to
        // the hashCode id that notification() looks for.
        val slot = notifications.activeNotifications.single { it.tag == "norredex-verification:$alice" }
        assertEquals(403, slot.id)
        // The slot uses its own content view layout, not the standard one.
        assertEquals(R.layout.notification_verification_copy, slot.notification.contentView.layoutId)
    }

    @Test
    fun c8DeviceSettingsRenameTestRemoveAndLinkCode() {
        val other = UUID.randomUUID().toString()
        // Registers a second confirmed, enabled app device for alice, so the settings list has a
        // row to remove.
        rpcAsAlice("message_device_register", buildJsonObject {
            put("p_device", other); put("p_name", "태블릿 $tag"); put("p_kind", "app"); put("p_confirmed", true); put("p_enabled", true)
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            // A new device is named first; the prompt cannot be dismissed.
            waitForText("받는 기기 이름 설정")
            // The name prompt's text field, found by its label, gets this phone's name; the prompt
            // is gone only once it is saved.
            compose.onNode(hasText("기기 이름") and hasSetTextAction()).performTextReplacement("폰 $tag")
            compose.onNodeWithText("저장").performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("받는 기기 이름 설정")).fetchSemanticsNodes().isEmpty() }

            compose.onNodeWithContentDescription("설정").performClick()
            waitForText("기기 등록·수신 코드")
            compose.onNodeWithText("기기 등록·수신 코드").performClick()
            waitForText("기기·계정 연결")
            // Opens the registered devices section, where this phone's name appears as an editable
            // field.
            compose.onNodeWithText("등록한 기기").performClick()
            // This phone's field is found by its current value; 수신 등록 then saves the new name.
            compose.onNode(hasText("폰 $tag") and hasSetTextAction()).performTextReplacement("새 이름 $tag")
            compose.onNodeWithText("수신 등록").performClick()
            waitForText("기기 이름을 변경했습니다.")
            // The rename must reach the server row of this device.
            assertEquals("새 이름 $tag", myDevice(DeviceMessages.id(context, alice))["name"]!!.jsonPrimitive.content)

            compose.onNodeWithText("테스트").performClick()
            // The test button sends a fixed message from this device; its row must appear with
            // this device as the source.
            waitFor { sentBy(DeviceMessages.id(context, alice)).any { it["body"]!!.jsonPrimitive.content == "테스트 메시지입니다." } }

            waitForText("태블릿 $tag")
            // The remove button is chosen by its position level with the tablet's row, then
            // scrolled into view.
            removeButtonBeside("태블릿 $tag").performScrollTo().performClick()
            // The confirmation names the device and says that all three of its registrations are
            // removed together.
            waitForText("태블릿 ${tag}의 APP·Web·PC 수신 등록을 함께 해제합니다.")
            compose.onNodeWithText("확인").performClick()
            waitForText("태블릿 $tag 수신 등록을 제거했습니다.")
            // The row stays on the server, with enabled set to false.
            assertEquals("false", myDevice(other)["enabled"]!!.jsonPrimitive.content)

            compose.onNodeWithText("계정 연결 코드 만들기").performScrollTo().performClick()
            compose.onNodeWithText("계정 연결 코드 생성").performScrollTo().performClick()
            waitForText("Auto SMS에 이 코드를 입력하면 현재 do.note 계정으로 연결됩니다.")
            compose.onNodeWithText("MacroFlow에서 전송 기기 설정").performScrollTo().performClick()
            waitForText("계정 연결 코드를 복사했습니다.")
            // The copied code must be shown on screen as the very same text.
            compose.onNodeWithText(clipboard()).assertExists()
        }
    }

    @Test
    fun c9DeviceRoomSendsToThePickedDeviceThroughTheEncryptedOutbox() {
        // Installed before the app's outbox code first asks for the AndroidKeyStore provider.
        FakeAndroidKeyStore.install()
        // Fresh device id for the target, so the menu entry and the sent row are this run's only.
        val target = UUID.randomUUID().toString()
        rpcAsAlice("message_device_register", buildJsonObject {
            put("p_device", target); put("p_name", "노트북 $tag"); put("p_kind", "app"); put("p_confirmed", true); put("p_enabled", true)
        })
        // A second register call returns the device room, which the launch intent below opens
        // directly.
        val deviceRoom = runBlocking { DeviceMessages.register(context, alice) }
        // With the name already set, the naming prompt does not cover the screen.
        named()
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("chat_room_id", deviceRoom)).use {
            waitForText("받는 기기 · 다른 모든 기기")
            // Nothing typed, nothing to queue.
            compose.onNodeWithText("전송").assertIsNotEnabled()
            compose.onNodeWithText("받는 기기 · 다른 모든 기기").performClick()
            // The menu lists alice's devices once they have loaded, those other tests left too, so it is scrolled to this one.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("노트북 $tag", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Scrolled into view first, since the list may hold other runs' devices ahead of this
            // one.
            compose.onNodeWithText("노트북 $tag", substring = true).performScrollTo().performClick()
            waitForText("받는 기기 · 노트북 $tag")
            compose.onNode(composer).performTextInput("노트북으로 $tag")
            compose.onNodeWithText("전송").performClick()
            waitFor { sentBy(DeviceMessages.id(context, alice)).any { it["body"]!!.jsonPrimitive.content == "노트북으로 $tag" } }
            // Exactly one row from this device carries this body.
            val sent = sentBy(DeviceMessages.id(context, alice)).single { it["body"]!!.jsonPrimitive.content == "노트북으로 $tag" }
            // The message must be addressed to the picked device, not to all of them.
            assertEquals(target, sent["target_device_id"]!!.jsonPrimitive.content)
            // Taken out of the outbox once the server has answered.
            waitFor { DeviceMessageOutbox.items(context, alice).isEmpty() }

            // The picked device is gone from the server: the message stays queued, encrypted, its failed attempt counted.
            rpcAsAlice("message_device_unregister", buildJsonObject { put("p_device", target) })
            compose.onNode(composer).performTextInput("없어진 기기로 $tag")
            compose.onNodeWithText("전송").performClick()
            // Waits for exactly one queued item, with one failed attempt recorded.
            waitFor { DeviceMessageOutbox.items(context, alice).singleOrNull()?.getInt("attempts") == 1 }
            assertEquals("전송 대기", DeviceMessageOutbox.items(context, alice).single().getString("state"))
            // Alice's outbox as stored in preferences must not contain the typed text, which shows
            // the queued message is encrypted.
            val stored = ChatNotifications.preferences(context).getString("outbox:$alice", null)!!
            assertFalse(stored.contains("없어진 기기로"))
        }
    }

    @Test
    fun c10WebLinkAndTheLoopbackBridgeAnswerOnlyTheWebClient() {
        named()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("새 노트")
            compose.onNodeWithContentDescription("설정").performClick()
            waitForText("기기 등록·수신 코드")
            compose.onNodeWithText("기기 등록·수신 코드").performClick()
            waitForText("등록한 기기")
            compose.onNodeWithText("등록한 기기").performClick()
            compose.onNodeWithText("Web에서 열기").performScrollTo().performClick()
            var opened: Intent? = null
            // Polls the next started activity until it is a VIEW intent.
            waitFor { scenario.onActivity { opened = shadowOf(it).peekNextStartedActivity() }; opened?.action == Intent.ACTION_VIEW }
            // The link carries the code the stand-in made for this device.
            assertTrue(Regex("^https://workspace-link\\.example/#device-link=[A-Z0-9]+$").matches(opened!!.dataString!!))
        }

        // map is eager, so each of the three ports 43871–43873 gets a request; the first answer
        // with status 200 is kept together with its port.
        val (port, answer) = (43871..43873).map { it to bridge(it, "https://web-client.example") }
            .first { it.second.startsWith("HTTP/1.1 200 OK") }
        // The reply must allow exactly the web client's origin.
        assertTrue(answer.contains("Access-Control-Allow-Origin: https://web-client.example"))
        // The body at the end of the reply is a JSON object holding the code.
        assertTrue(Regex("\\{\"code\":\"[A-Z0-9]+\"\\}$").containsMatchIn(answer))
        // The same port asked from another origin gives "", the value bridge returns for a
        // refusal.
        assertEquals("", bridge(port, "https://other.example"))
    }

    @Test
    fun c11ARetractionRemovesTheNotificationAndTheOverlay() {
        // Lets the app draw overlays; stopReceiving turns this off again.
        ShadowSettings.setCanDrawOverlays(true)
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        // Window count before the message, so one more marks the overlay.
        val windows = overlays.views.size
        val room = AdminChat.room("회수 $tag")
        // Sent once the background connection's device channel listens: realtime pushes no earlier rows.
        waitFor { StandIn.listening("norredex-device:") }
        val message = AdminChat.send(room, "회수할 메시지 $tag")["id"]!!.jsonPrimitive.content
        // The background connection delivers it: a notification and the overlay over other apps.
        waitFor { notification(message) != null && overlays.views.size == windows + 1 }
        assertEquals("norredex-messages-overlay", notification(message)!!.notification.channelId)

        // Retracts the message through the rpc; the notification and the overlay must both go.
        AdminChat.rpc("chat_messages_retract", """{"p_room":"$room","p_messages":["$message"]}""")
        waitFor { notification(message) == null && overlays.views.size == windows }
        // Receiving turned off under the running connection: it leaves the device channel by itself.
        ChatNotifications.preferences(context).edit().putBoolean("background:$alice", false).commit()
        waitFor { !StandIn.listening("norredex-device:") }
    }

    @Test
    fun c12RoomAndAccountNotificationSettingsFromTheRoomMenu() {
        named()
        val room = AdminChat.room("알림 $tag")
        val other = AdminChat.room("다른 알림 $tag")
        val service = Robolectric.buildService(ChatMessagingService::class.java).create().get()
        // Sends a push for the given room on a worker thread and returns its random message id.
        val push = { target: String ->
            UUID.randomUUID().toString().also { id ->
                onWorker { service.onMessageReceived(RemoteMessage.Builder("norredex@fcm").setData(mapOf(
                    "user_id" to alice, "message_id" to id, "room_id" to target, "body" to "알림 $tag", "sender" to "admin",
                )).build()) }
            }
        }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("chat_room_id", room)).use { scenario ->
            waitFor { compose.onAllNodes(hasText("알림 $tag")).fetchSemanticsNodes().isNotEmpty() }
            // Back to the room list, where the room menu is reached by a long click.
            compose.onNodeWithContentDescription("뒤로").performClick()
            // The room list, scrolled to this room among those other tests left; pressed again if a reload closed its menu.
            val row = hasText("알림 $tag") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
            // The list is the scrollable node with a row whose long-click label is 대화방 메뉴, so
            // other scrollable nodes are not picked.
            val rooms = hasScrollToIndexAction() and hasAnyDescendant(SemanticsMatcher("a room") {
                it.config.getOrElseNullable(SemanticsActions.OnLongClick) { null }?.label == "대화방 메뉴"
            })
            compose.waitUntil(20_000) {
                // A failed scroll or long click is swallowed; the loop retries until the settings
                // item shows, or 20 s pass.
                runCatching { compose.onNode(rooms).performScrollToNode(row); compose.onNode(row).performTouchInput { longClick() } }
                compose.onAllNodes(hasText("이 대화 알림 설정")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("이 대화 알림 설정").performClick()
            waitForText("알림 설정")
            // The switches in order: this room's notification and overlay, then the account's notification,
            // overlay and background receiving; the first slider is this room's seconds.
            val switches = compose.onAllNodes(isToggleable())
            // The first switch turns this room's notifications off.
            switches[0].performClick()
            // The first slider is set to 12 through its semantics action rather than by dragging.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
            waitForText("알림 표시 시간 12초")
            // Background receiving off stops the device connection's jobs, on starts them again.
            switches[4].performScrollTo().performClick()
            // Turning background receiving off cancels job 402; turning it back on schedules it
            // again.
            waitFor { context.getSystemService(JobScheduler::class.java).getPendingJob(402) == null }
            switches[4].performClick()
            waitFor { context.getSystemService(JobScheduler::class.java).getPendingJob(402) != null }

            // The activity leaves the resumed state before the pushes, so they arrive with the app
            // not in front.
            scenario.moveToState(Lifecycle.State.CREATED)
            // This room's notifications are off, so its push shows nothing.
            assertNull(notification(push(room)))
            assertEquals(12, ChatNotifications.seconds(context, alice, room))
            // The other room keeps 5 seconds, so the setting changed this room only.
            assertEquals(5, ChatNotifications.seconds(context, alice, other))
            assertTrue(notification(push(other)) != null)

            scenario.moveToState(Lifecycle.State.RESUMED)
            // The third switch turns off the account's notifications.
            switches[2].performScrollTo().performClick()
            scenario.moveToState(Lifecycle.State.CREATED)
            // With the account switched off, even the other room's push shows nothing.
            assertNull(notification(push(other)))
        }
    }

    /**
     * A message as the SMS forwarder sends it, with the given expiry; id and created time are
     * fresh for each call.
     */
    private fun sms(room: String, body: String, expires: Instant) = ChatMessage(
        id = UUID.randomUUID().toString(), roomId = room, body = body, createdAt = Instant.now().toString(),
        sourceDeviceName = "Auto SMS", messageKind = "sms", expiresAt = expires.toString(),
    )

    private fun notification(messageId: String): StatusBarNotification? =
        notifications.activeNotifications.firstOrNull { it.tag == null && it.id == messageId.hashCode() }

    /** Taps a notification action the way the system does: its PendingIntent starts ChatCopyActivity. */
    private fun tap(shown: StatusBarNotification, action: String) {
        // Takes the single action with this title and runs its saved intent through
        // ChatCopyActivity's setup, which creates, starts and resumes it.
        val intent = shadowOf(shown.notification.actions.single { it.title.toString() == action }.actionIntent).savedIntent
        Robolectric.buildActivity(ChatCopyActivity::class.java, intent).setup()
    }

    private fun clipboard(): String =
        context.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    /** The "삭제" button in the row of [name] in the settings dialog: the one level with it. */
    private fun removeButtonBeside(name: String): SemanticsNodeInteraction {
        // Vertical span of the named row, from its top to its bottom in root coordinates.
        val row = compose.onNodeWithText(name).fetchSemanticsNode().let { it.positionInRoot.y..it.positionInRoot.y + it.size.height }
        val buttons = compose.onAllNodes(hasText("삭제") and hasAnyAncestor(isDialog()))
        // A button counts when its span overlaps the row's, e.g. row 100..148 and button top 110,
        // height 30: 110 < 148 and 140 > 100, so it matches.
        val index = buttons.fetchSemanticsNodes().indexOfFirst {
            it.positionInRoot.y < row.endInclusive && it.positionInRoot.y + it.size.height > row.start
        }
        // If no button overlaps, index is -1 and this lookup fails the test.
        return buttons[index]
    }

    /** One request to the loopback bridge as a browser on [origin] sends it; "" when it is refused. */
    private fun bridge(port: Int, origin: String): String = runCatching {
        // One raw HTTP/1.1 GET with an Origin header, read until the server closes or 10 s pass; a
        // refused connection, a timeout or an empty reply all give "".
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(
                "GET /norredex/device?owner=$alice HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nOrigin: $origin\r\n\r\n".toByteArray(),
            )
            socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        }
    }.getOrDefault("")

    /**
     * Queried on the client signed in as alice, so it returns the device rows her session can
     * read.
     */
    private fun myDevices(): List<JsonObject> = runBlocking { SupabaseProvider.client.from("message_devices").select().decodeList() }

    private fun myDevice(id: String) = myDevices().single { it["id"]!!.jsonPrimitive.content == id }

    private fun sentBy(device: String): List<JsonObject> = runBlocking {
        // Messages sent from one device, found by source_device_id.
        SupabaseProvider.client.from("chat_messages").select { filter { eq("source_device_id", device) } }.decodeList()
    }

    /** This phone's receiving name is already set, so the app does not ask for it over the screen. */
    private fun named() = runBlocking { DeviceMessages.rename(context, alice, "폰 $tag") }

    /**
     * The message field, matched by its placeholder and its text-setting action.
     */
    private val composer = hasText("메시지를 입력하세요") and hasSetTextAction()

    private fun rpcAsAlice(name: String, parameters: JsonObject) {
        // Runs on the client signed in at setup, so each rpc acts as alice.
        runBlocking { SupabaseProvider.client.postgrest.rpc(name, parameters) }
    }

    /** Runs [block] on a worker thread, as the messaging host does, while the main looper keeps going. */
    private fun onWorker(block: () -> Unit) {
        val failure = AtomicReference<Throwable?>()
        // Any exception is kept, so it can be rethrown on the test thread instead of being lost on
        // the worker.
        val worker = thread { runCatching(block).onFailure { failure.set(it) } }
        // Waits up to 30 s while idling the main looper, so anything the worker hands to the main
        // thread can finish.
        waitFor(30_000) { !worker.isAlive }
        failure.get()?.let { throw it }
    }

    private fun waitFor(timeout: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        // Checks the condition before the deadline, so it is always tried at least once, and fails
        // with "timed out" when the time is up.
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    private fun waitForText(text: String) {
        // Exact text match only, waiting up to 20 s.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Robolectric has no Android keystore: this provider stands in for it with software AES keys kept in
     * memory under their alias, so the outbox's own cipher code runs unchanged.
     */
    private object FakeAndroidKeyStore {
        /**
         * Shared by the generator and the store and keyed by alias; an object, so keys outlive
         * each test within the process.
         */
        private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

        fun install() {
            // Adding the provider only once keeps repeated calls from different tests from
            // registering it twice.
            if (Security.getProvider("AndroidKeyStore") != null) return
            Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test stand-in for the Android keystore") {
                init {
                    // The services registered: a KeyStore named AndroidKeyStore and an AES
                    // KeyGenerator.
                    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?) = Store()
                    })
                    putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?) = Generator()
                    })
                }
            })
        }

        class Generator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) = Unit
            override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
            /**
             * Only this init sets the alias; the keysize and random-only inits are ignored.
             */
            override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
                alias = (params as android.security.keystore.KeyGenParameterSpec).keystoreAlias
            }
            override fun engineGenerateKey(): SecretKey =
                KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { keys[alias] = it }
        }

        class Store : KeyStoreSpi() {
            /**
             * Returns the generated or stored key, or null for an unknown alias; no password is
             * checked.
             */
            override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
            override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String?): Certificate? = null
            override fun engineGetCreationDate(alias: String?): Date? = null
            /**
             * Keeps any key passed in under its alias; the password and certificate chain are
             * ignored.
             */
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
            override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
            override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
            override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
            override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
            override fun engineSize() = keys.size
            override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
            override fun engineIsCertificateEntry(alias: String?) = false
            override fun engineGetCertificateAlias(cert: Certificate?): String? = null
            /**
             * Load and store do nothing, so keys exist only in the in-memory map.
             */
            override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
            override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        }
    }
}
