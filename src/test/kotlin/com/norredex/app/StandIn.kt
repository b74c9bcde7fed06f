package com.norredex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norredex.app.chat.ChatNotifications
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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

    /**
     * Whether the app's realtime channel whose topic holds [topic] is subscribed: realtime pushes only changes made
     * after that, so a test's change from "another device" waits for it.
     */
    fun listening(topic: String): Boolean = SupabaseProvider.client.realtime.subscriptions.values
        .any { topic in it.topic && it.status.value == RealtimeChannel.Status.SUBSCRIBED }

    /** Signs in on the stand-in directly, the way another person's app would; returns the access token. */
    fun login(identifier: String, password: String): String {
        val session = post("/functions/v1/norredex-login", """{"identifier":"$identifier","password":"$password"}""", null)
        return Json.parseToJsonElement(session).jsonObject["session"]!!.jsonObject["access_token"]!!.jsonPrimitive.content
    }

    /** POSTs [body] to the stand-in outside the app (RPCs in the app's schema); fails on an error status. */
    fun post(path: String, body: String, bearer: String?): String {
        val connection = URL(URL + path).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("apikey", KEY)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Content-Profile", "norredex")
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        check(status < 400) { "$path: $status $text" }
        return text
    }
}

/** The seed admin writing to alice through the stand-in, as another user on another device would. */
object AdminChat {
    private val token by lazy { StandIn.login(StandIn.ADMIN, StandIn.ADMIN_PASSWORD) }

    fun room(title: String): String =
        rpc("chat_create", """{"p_users":["a0000000-0000-4000-8000-000000000002"],"p_title":"$title"}""").trim('"')

    /** Returns the stored message row. */
    fun send(room: String, body: String): JsonObject = Json.parseToJsonElement(
        rpc("chat_send", """{"p_id":"${UUID.randomUUID()}","p_room":"$room","p_source":null,"p_body":"$body","p_photo":null}"""),
    ).jsonObject

    fun rpc(name: String, body: String): String = StandIn.post("/rest/v1/rpc/$name", body, token)
}
