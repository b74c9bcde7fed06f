package com.norredex.app.chat

import android.content.Context
import com.norredex.app.data.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject

// Loopback HTTP endpoint that hands a browser-link code to the allowed web origin.
object LocalDeviceBridge {
    private const val origin = "https://web-client.example"
    /**
     * SupervisorJob keeps one failing handler from cancelling the accept loop or other handlers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most two requests are handled at once; tryAcquire never waits, so extra connections are
     * closed at once.
     */
    private val requests = Semaphore(2)
    /**
     * Read and written only under the object's monitor; non-null means a listener is bound.
     */
    private var server: ServerSocket? = null

    @Synchronized @Throws(IOException::class) fun start(context: Context) {
        // A second start while bound does nothing.
        if (server != null) return
        val app = context.applicationContext
        // Ports are tried in order and the first that binds wins; if all three fail, server stays
        // null.
        for (candidate in 43871..43873) {
            val socket = ServerSocket()
            try {
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), candidate), 4)
                server = socket
            } catch (_: IOException) {
                socket.close()
                continue
            }
            scope.launch {
                try {
                    while (isActive) {
                        val client = socket.accept()
                        if (!requests.tryAcquire()) client.close()
                        else launch { try { handle(app, client) } finally { requests.release() } }
                    }
                } catch (_: IOException) {
                    // Clearing only when still the same socket lets a later start bind again
                    // without wiping a newer server.
                    synchronized(LocalDeviceBridge) { if (server == socket) server = null }
                    socket.close()
                }
            }
            return
        }
    }

    private suspend fun handle(context: Context, socket: Socket) = socket.use {
        try {
            // A stalled client makes read throw after 3 seconds, which ends handling silently.
            socket.soTimeout = 3000
            val input = socket.getInputStream()
            val head = StringBuilder()
            var marker = ""
            // Read the request head up to the blank line, at most 4096 chars.
            while (head.length < 4096) {
                val next = input.read(); if (next < 0) return@use
                // marker holds the last four chars, e.g. "\n\r\n" plus "\r" becomes "\r\n\r\n"
                // when the head is complete.
                head.append(next.toChar()); marker = (marker + next.toChar()).takeLast(4)
                if (marker == "\r\n\r\n") break
            }
            if (marker != "\r\n\r\n") return@use
            val lines = head.toString().split("\r\n")
            val start = lines.first().split(' ')
            // Header names are lowercased; a repeated header keeps its last value.
            val headers = lines.drop(1).filter { ':' in it }.associate {
                it.substringBefore(':').trim().lowercase(Locale.ROOT) to it.substringAfter(':').trim()
            }
            if (
                start.size != 3 ||
                headers["origin"] != origin ||
                headers["host"] != "127.0.0.1:${socket.localPort}" ||
                !start[1].startsWith("/norredex/device?owner=")
            ) return@use
            var status = 204
            val code = if (start[0] == "GET") {
                val requested = start[1].removePrefix("/norredex/device?owner=")
                // A non-UUID owner closes the connection without any response.
                if (runCatching { UUID.fromString(requested) }.isFailure) return@use
                withTimeoutOrNull(8_000) {
                    // The user is checked again after register because sign-in state can change
                    // while it suspends.
                    if (SupabaseProvider.client.auth.currentUserOrNull()?.id != requested) return@withTimeoutOrNull null
                    DeviceMessages.register(context, requested)
                    if (SupabaseProvider.client.auth.currentUserOrNull()?.id != requested) return@withTimeoutOrNull null
                    SupabaseProvider.client.postgrest.rpc("message_browser_link_create",
                        buildJsonObject { put("p_device", DeviceMessages.id(context, requested)) }
                    ).decodeAs<String>()
                }
            } else if (start[0] == "OPTIONS") {
                // Preflight returns no code, so status stays 204 with an empty body.
                null
            } else return@use
            // A user mismatch or the 8-second timeout gives null, so 404.
            if (start[0] == "GET") status = if (code == null) 404 else 200
            val body = if (status == 204) ByteArray(0) else
                JSONObject().put("code", code ?: JSONObject.NULL).toString().toByteArray(Charsets.UTF_8)
            val response = "HTTP/1.1 $status ${if (status == 200) "OK" else if (status == 204) "No Content" else "Not Found"}\r\nAccess-Control-Allow-Origin: $origin\r\nAccess-Control-Allow-Methods: GET, OPTIONS\r\nAccess-Control-Allow-Private-Network: true\r\nVary: Origin\r\nCache-Control: no-store\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
            val output = socket.getOutputStream()
            output.write(response.toByteArray(Charsets.US_ASCII)); output.write(body); output.flush()
        } catch (e: CancellationException) {
            // Cancellation is rethrown; any other error is swallowed and use closes the socket.
            throw e
        } catch (_: Exception) {
        }
    }
}
