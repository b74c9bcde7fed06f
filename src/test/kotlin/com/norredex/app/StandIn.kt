package com.norredex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking

/**
 * Test support: connects the app to the stand-in of stubs/ (started by stubs/with-stand-in.sh) the way its
 * connection settings do, and forgets the session an earlier test left in the process-wide client (and the
 * foreground flag an earlier test's activity left set: a new process starts in the background).
 */
object StandIn {
    const val URL = "https://demo.supabase.co"
    const val KEY = "sb_publishable_demo"
    const val ADMIN = "admin"
    const val ADMIN_PASSWORD = "admin-pass-1"
    const val USER = "alice"
    const val USER_PASSWORD = "alice-pass-1"

    fun connect(context: Context = ApplicationProvider.getApplicationContext()) {
        runBlocking {
            SupabaseProvider.configure(context, URL, KEY)
            context.getSharedPreferences("norredex-settings", Context.MODE_PRIVATE).edit()
                .putString("url", URL).putString("key", KEY).commit()
            SupabaseProvider.initialize(context)
            SupabaseProvider.client.auth.clearSession()
        }
        ChatNotifications.foreground = false
    }
}
