package com.norredex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.data.userMessage
import java.util.UUID
import com.norredex.app.data.NoteDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer against the stand-in: sign-in through norredex-login and a note arriving by realtime. */
@RunWith(RobolectricTestRunner::class)
class RepositoryStandInTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repository: MemoRepository

    @Before
    fun connect() {
        StandIn.connect(context)
        repository = MemoRepository(SupabaseProvider.client, context)
    }

    @Test
    fun signInAcceptsTheSeedUserAndRefusesAWrongPassword() = runBlocking {
        val refused = runCatching { repository.signIn(StandIn.USER, "wrong-password") }.exceptionOrNull()
        assertEquals(
            "아이디 또는 이메일과 비밀번호를 확인해 주세요.",
            refused?.userMessage("로그인하지 못했습니다."),
        )
        assertTrue(repository.signIn(" Alice ", StandIn.USER_PASSWORD))
        assertEquals("a0000000-0000-4000-8000-000000000002", repository.currentUserId())
    }

    @Test
    fun aCreatedNoteArrivesThroughTheRealtimeNotesFlow() = runBlocking {
        assertTrue(repository.signIn(StandIn.USER, StandIn.USER_PASSWORD))
        val title = "realtime-${UUID.randomUUID()}"
        val emissions = Channel<List<NoteDto>>(Channel.UNLIMITED)
        val collecting = launch(Dispatchers.IO) { repository.notesFlow().collect { emissions.send(it) } }
        withTimeout(20_000) {
            emissions.receive()
            // Realtime pushes only what changes after the flow's channel is subscribed.
            while (!StandIn.listening(":notes:")) delay(50)
            repository.createNote(title, "본문", "")
            while (emissions.receive().none { it.title == title }) Unit
        }
        collecting.cancel()
    }
}
