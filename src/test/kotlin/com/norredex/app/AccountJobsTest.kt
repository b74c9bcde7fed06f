package com.norredex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Account jobs A2–A10 through MainActivity against the stand-in (A1 is MainActivityTest). The seed admin acts
 * on the stand-in directly where another person would (creating a user, deactivating one); its device for
 * the admin screen is verified once per stand-in run, so the daily e-mail limit is not used up.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tag = UUID.randomUUID().toString().replace("-", "").take(10)

    @Before
    fun connect() = StandIn.connect(context)

    @Test
    fun a2ConnectionSettingsRefuseABadUrlAndSaveAGoodOne() {
        context.getSharedPreferences("norredex-settings", Context.MODE_PRIVATE).edit().clear().commit()
        SupabaseProvider.initialize(context)
        launch().use { scenario ->
            waitForText("Supabase 연결 설정")
            compose.onNodeWithText("Supabase 연결 설정").performClick()
            waitForText("동기화 연결")
            field("Project URL").performTextReplacement("https://demo.example.com")
            field("Publishable key").performTextReplacement(StandIn.KEY)
            compose.onNodeWithText("저장").performClick()
            waitForText("Project URL을 확인해 주세요.")

            var before: MainActivity? = null
            scenario.onActivity { before = it }
            field("Project URL").performTextReplacement(StandIn.URL)
            compose.onNodeWithText("저장").performClick()
            compose.waitUntil(20_000) { activity(scenario) !== before }
            assertNotSame(before, activity(scenario))
            val settings = context.getSharedPreferences("norredex-settings", Context.MODE_PRIVATE)
            assertEquals(StandIn.URL, settings.getString("url", null))
            assertEquals(StandIn.KEY, settings.getString("key", null))
            waitForText("아이디 또는 이메일")
            assertTrue(compose.onAllNodes(hasText("동기화 연결")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun a3SignInRefusesAWrongPasswordThenOpensTheNotes() {
        launch().use {
            signIn(StandIn.USER, "wrong-password")
            waitForText("아이디 또는 이메일과 비밀번호를 확인해 주세요.")
            field("비밀번호").performTextReplacement(StandIn.USER_PASSWORD)
            compose.onNodeWithText("로그인").performClick()
            waitForNotes()
        }
    }

    @Test
    fun a3SignInAsksForAnEmptyPassword() {
        launch().use {
            signIn(StandIn.USER, "")
            waitForText("아이디 또는 이메일과 비밀번호를 입력해 주세요.")
        }
    }

    @Test
    fun a3RepeatedFailuresStartTheCountdown() {
        launch().use {
            signIn("limit-$tag", "wrong-password")
            repeat(5) {
                compose.waitUntil(20_000) { compose.onAllNodes(hasText("로그인") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("로그인").performClick()
            }
            waitForText("로그인 요청이 많아 잠시 제한되었습니다.")
            waitForText("후 다시 요청할 수 있습니다.", substring = true)
            compose.onNode(hasText("로그인") and isNotEnabled()).assertExists()
        }
    }

    @Test
    fun a4LocalNotesAreKeptInLocalNotesJson() {
        launch().use {
            waitForText("로컬 노트 사용")
            compose.onNodeWithText("로컬 노트 사용").performClick()
            waitForText("새 노트")
            compose.onNodeWithText("새 노트").performClick()
            compose.onNode(hasContentDescription("본문")).performTextInput("로컬 메모 $tag")
            compose.onNodeWithText("저장").performClick()
            val file = File(context.filesDir, "local-notes.json")
            compose.waitUntil(10_000) { file.exists() && "로컬 메모 $tag" in file.readText() }
        }
    }

    @Test
    fun a5AccountRequestReachesTheAdmin() {
        launch().use {
            waitForText("아이디 생성 요청")
            compose.onNodeWithText("아이디 생성 요청").performScrollTo().performClick()
            field("요청 아이디").performTextInput("req-$tag")
            field("요청자 이름").performTextInput("홍길동")
            field("관리자 답변 연락처").performTextInput("010-1234-5678")
            field("관리자에게 전달할 내용(선택)").performTextInput("부탁드립니다")
            compose.onNodeWithText("요청 보내기").performScrollTo().performClick()
            waitForText("관리자에게 요청이 접수되었습니다.")
            waitForText("아이디 또는 이메일")
        }
        val requests = Admin.action("""{"action":"dashboard"}""")["requests"].toString()
        assertTrue(requests, "\"requested_username\":\"req-$tag\"" in requests)
    }

    @Test
    fun a5RequestWithoutAContactIsRefused() {
        launch().use {
            waitForText("비밀번호 재설정 요청")
            compose.onNodeWithText("비밀번호 재설정 요청").performScrollTo().performClick()
            field("요청 아이디").performTextInput("req-$tag")
            compose.onNodeWithText("요청 보내기").performScrollTo().performClick()
            waitForText("관리자가 답변할 연락 방법을 입력해 주세요.")
        }
    }

    @Test
    fun a6AdminVerifiesAFreshDeviceByEmail() {
        launch().use {
            signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD)
            waitForText("1단계 · 인증메일 받기")
            waitForText("admin@norredex.test")
            val mark = StandInLog.length()
            compose.onNodeWithText("인증메일 보내기").performClick()
            waitForText("2단계 · 인증번호 확인")
            val code = StandInLog.code("admin@norredex.test", mark)
            field("메일의 인증번호").performTextInput(if (code == "000000") "111111" else "000000")
            compose.onNodeWithText("이 단말기 인증").performClick()
            waitForText("인증번호가 올바르지 않습니다.")
            field("메일의 인증번호").performTextReplacement(code)
            compose.onNodeWithText("이 단말기 인증").performClick()
            waitForNotes()
        }
    }

    @Test
    fun a7SignOutFromTheSettingsSheet() {
        launch().use {
            signIn(StandIn.USER, StandIn.USER_PASSWORD)
            waitForNotes()
            compose.onNode(hasContentDescription("설정")).performClick()
            compose.onNodeWithText("로그아웃").performClick()
            waitForText("아이디 또는 이메일")
        }
        assertNull(SupabaseProvider.client.auth.currentSessionOrNull())
        assertNull(context.getSharedPreferences("norredex-device", Context.MODE_PRIVATE).getString("validated-user", null))
    }

    @Test
    fun a8DeactivationIsShownWhileSignedIn() {
        val user = Admin.createUser("watch-$tag", "watch-pass-1")
        launch().use {
            signIn("watch-$tag", "watch-pass-1")
            waitForNotes()
            // The watch starts listening as the notes show; a change made before its channel listens is not pushed,
            // so the admin repeats the deactivation until the message shows.
            var sent = 0L
            compose.waitUntil(20_000) {
                if (System.currentTimeMillis() - sent > 3_000) {
                    Admin.action("""{"action":"set_active","userId":"$user","isActive":false}""")
                    sent = System.currentTimeMillis()
                }
                compose.onAllNodes(hasText("계정 사용 권한이 변경되었습니다. 관리자에게 확인해 주세요.")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun a9LocalNotesAreCopiedIntoTheAccount() {
        runBlocking { MemoRepository(SupabaseProvider.client, context).apply { useLocal() }.createNote("가져올 메모 $tag", "로컬 본문") }
        launch().use {
            signIn(StandIn.USER, StandIn.USER_PASSWORD)
            waitForNotes()
            compose.onNode(hasContentDescription("설정")).performClick()
            compose.onNodeWithText("로컬 노트 가져오기").performClick()
            compose.onNodeWithText("가져오기").performClick()
            waitForText("1개 노트를 가져왔습니다.")
            compose.waitUntil(20_000) {
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("가져올 메모 $tag")) }.isSuccess
            }
        }
    }

    @Test
    fun a10AdminCreatesAUserAndHandlesRequests() {
        Admin.request("acct-$tag")
        Admin.request("rejt-$tag")
        openAdminScreen().use {
            field("사용자명").performTextInput("made-$tag")
            field("임시 비밀번호").performTextInput("made-pass-1")
            compose.onNodeWithText("계정 생성").performScrollTo().performClick()
            waitForText("처리되었습니다.")
            waitFor(userCard("made-$tag", "사용 중"))

            compose.onNode(hasText("승인") and hasAnySibling(hasText("acct-$tag"))).performScrollTo().performClick()
            waitForText("위 계정 생성란에서 초기 비밀번호를 지정해 주세요.")
            field("임시 비밀번호").performScrollTo().performTextInput("acct-pass-1")
            compose.onNodeWithText("계정 생성").performScrollTo().performClick()
            waitForText("처리되었습니다.")
            waitFor(userCard("acct-$tag", "사용 중"))

            compose.onNode(hasText("반려") and hasAnySibling(hasText("rejt-$tag"))).performScrollTo().performClick()
            waitForText("요청을 반려했습니다.")
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("rejt-$tag")).fetchSemanticsNodes().isEmpty() }
        }
        StandIn.login("acct-$tag", "acct-pass-1")
        assertTrue("\"requested_username\":\"acct-$tag\"" !in Admin.action("""{"action":"dashboard"}""")["requests"].toString())
    }

    @Test
    fun a10AdminSuspendsAUserAndResetsAPassword() {
        Admin.createUser("stop-$tag", "stop-pass-1")
        Admin.createUser("reset-$tag", "reset-pass-1")
        openAdminScreen().use {
            waitFor(userCard("stop-$tag", "사용 중지"))
            compose.onNode(hasText("사용 중지") and hasAnySibling(hasText("stop-$tag"))).performScrollTo().performClick()
            waitForText("사용 상태를 변경했습니다.")
            waitFor(userCard("stop-$tag", "비활성"))

            compose.onNode(hasText("비밀번호 재설정") and hasAnySibling(hasText("reset-$tag"))).performScrollTo().performClick()
            waitForText("위 입력란에서 새 비밀번호를 지정해 주세요.")
            field("임시 비밀번호").performScrollTo().performTextInput("reset-pass-2")
            compose.onNodeWithText("비밀번호 변경").performScrollTo().performClick()
            waitForText("처리되었습니다.")
        }
        StandIn.login("reset-$tag", "reset-pass-2")
        val refused = runCatching { StandIn.login("stop-$tag", "stop-pass-1") }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty(), refused?.message.orEmpty().contains("account_disabled"))
    }

    /** Signs the seed admin in on a device this test class verified once, then opens 관리자 계정 관리. */
    private fun openAdminScreen(): ActivityScenario<MainActivity> {
        val device = MessageDigest.getInstance("SHA-256").digest("AccountJobsTest admin device".toByteArray())
            .joinToString("") { "%02x".format(it) }
        Admin.verifyDevice(device)
        context.getSharedPreferences("norredex-device", Context.MODE_PRIVATE).edit()
            .putString("key:${StandIn.URL}", device).commit()
        val scenario = launch()
        signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD)
        waitForNotes()
        compose.onNode(hasContentDescription("설정")).performClick()
        compose.onNodeWithText("관리자 계정 관리").performClick()
        waitForText("사용자 초대")
        // Its buttons stay disabled until the first load of users and requests is done.
        waitFor(hasText("새로고침") and isEnabled())
        return scenario
    }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun activity(scenario: ActivityScenario<MainActivity>): MainActivity? {
        var current: MainActivity? = null
        scenario.onActivity { current = it }
        return current
    }

    private fun signIn(identifier: String, password: String) {
        waitForText("아이디 또는 이메일")
        field("아이디 또는 이메일").performTextInput(identifier)
        if (password.isNotEmpty()) field("비밀번호").performTextInput(password)
        compose.onNodeWithText("로그인").performClick()
    }

    private fun waitForNotes() = waitFor(hasContentDescription("설정"))

    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun userCard(username: String, state: String) = hasText(state) and hasAnySibling(hasText(username))

    private fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring), text)

    private fun waitFor(matcher: SemanticsMatcher, what: String = matcher.description) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("'$what' not shown; the screen shows ${screenTexts()}", timeout)
    }

    private fun screenTexts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The stand-in's log, where it "mails" device codes as `device-code <email> <code>`. */
    private object StandInLog {
        private val file = File("target/stand-in/stand-in.log")

        fun length(): Long = file.length()

        /** The first code for [email] logged after [mark]. */
        fun code(email: String, mark: Long): String {
            val pattern = Regex("^device-code ${Regex.escape(email)} (\\d+)$")
            repeat(100) {
                val added = file.inputStream().use { it.skip(mark); it.readBytes() }.toString(Charsets.UTF_8)
                added.lineSequence().firstNotNullOfOrNull { pattern.find(it.trim())?.groupValues?.get(1) }?.let { return it }
                Thread.sleep(100)
            }
            throw AssertionError("no device code for $email in $file")
        }
    }

    /** The seed admin acting on the stand-in directly, the way another person's app would. */
    private object Admin {
        private val token by lazy { StandIn.login(StandIn.ADMIN, StandIn.ADMIN_PASSWORD) }

        fun action(body: String): JsonObject =
            Json.parseToJsonElement(StandIn.post("/functions/v1/norredex-admin-users", body, token)).jsonObject

        /** Returns the new user's id. */
        fun createUser(username: String, password: String): String =
            action("""{"action":"create_user","username":"$username","password":"$password"}""")["user"]!!
                .jsonObject["id"]!!.jsonPrimitive.content

        fun request(username: String) {
            StandIn.post(
                "/functions/v1/norredex-account-request",
                """{"requestType":"account","username":"$username","requesterName":"요청자","contact":"010-0000-0000","message":"","website":""}""",
                null,
            )
        }

        fun verifyDevice(device: String) {
            val status = device("""{"action":"status","deviceKey":"$device"}""")
            if (status["allowed"]!!.jsonPrimitive.boolean) return
            val mark = StandInLog.length()
            device("""{"action":"send_code","deviceKey":"$device","email":"admin@norredex.test"}""")
            val code = StandInLog.code("admin@norredex.test", mark)
            device("""{"action":"verify_code","deviceKey":"$device","code":"$code"}""")
        }

        private fun device(body: String): JsonObject =
            Json.parseToJsonElement(StandIn.post("/functions/v1/norredex-device-auth", body, token)).jsonObject
    }
}
