/*
 * Hosts the Compose UI and passes launch extras for a note, a new note, a folder and a chat room
 * into it. It also flags chat notifications as foreground while the activity is visible and drives
 * AppUpdateNotice through the lifecycle. SupabaseProvider is initialized before its client is
 * handed to MemoRepository.
 */
package com.norredex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.SupabaseProvider
import com.norredex.app.ui.NorreDexApp
import com.norredex.app.updates.AppUpdateEngine

class MainActivity : ComponentActivity() {
    /**
     * Created lazily, on its first use in the resume path.
     */
    private val updates by lazy { AppUpdateNotice(this) }
    /**
     * The room id is paired with nanoTime so a repeated request for the same room still counts as
     * a new state value.
     */
    private var chatRequest by mutableStateOf<Pair<String, Long>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdateEngine.recover(this)
        SupabaseProvider.initialize(this)
        val repository = MemoRepository(SupabaseProvider.client, this)

        chatRequest = intent.getStringExtra("chat_room_id")?.let { it to System.nanoTime() }
        setContent {
            NorreDexApp(
                repository,
                intent.getStringExtra("note_id"),
                intent.getBooleanExtra("new_note", false),
                intent.getStringExtra("note_folder"),
                chatRequest,
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Stays true from onStart until onStop.
        ChatNotifications.foreground = true
    }

    override fun onStop() {
        ChatNotifications.foreground = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return the new extras.
        setIntent(intent)
        chatRequest = intent.getStringExtra("chat_room_id")?.let { it to System.nanoTime() }
    }

    override fun onResume() {
        super.onResume()
        // The check is delayed by 1,200 ms after resume, and the throttle inside check() stops
        // this call and the focus call from fetching twice.
        window.decorView.postDelayed({ updates.check() }, 1_200)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) updates.check()
    }

    override fun onDestroy() {
        // close() runs before super, so dismissing the dialog here does not snooze the version.
        updates.close()
        super.onDestroy()
    }
}
