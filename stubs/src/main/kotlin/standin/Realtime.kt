// Stand-in (test double) for Supabase Realtime of the NorreDex project: the phoenix websocket supabase-kt opens at
// /realtime/v1/websocket (vsn 2.0.0 array frames), heartbeats, phx_join with postgres_changes, access_token, phx_leave,
// and postgres_changes INSERT/UPDATE/DELETE of rows changed through the stand-in, sent only to channels whose
// user may read the row. Not part of the app.
package standin

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object Realtime {
    private class Sub(val id: Int, val config: JsonObject, val event: String, val table: Table?, val filter: Filter?)
    private class Channel(val topic: String, val joinRef: String?, @Volatile var uid: String?, val subs: List<Sub>)
    private class Conn(val ws: DefaultWebSocketServerSession) {
        val channels = ConcurrentHashMap<String, Channel>()
        private val lock = Mutex()
        suspend fun send(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) = lock.withLock {
            ws.send(Frame.Text(buildJsonArray { add(el(joinRef)); add(el(ref)); add(el(topic)); add(el(event)); add(payload) }.toString()))
        }
    }

    private val conns = ConcurrentHashMap.newKeySet<Conn>()
    private val ids = AtomicInteger(1)

    /** User ids (null = anon) of all joined channels: the readers a change is checked against. */
    fun subscribers(): Set<String?> = conns.flatMap { c -> c.channels.values.map { it.uid } }.toSet()

    suspend fun session(ws: DefaultWebSocketServerSession) {
        val conn = Conn(ws)
        conns += conn
        try {
            for (frame in ws.incoming) if (frame is Frame.Text) {
                val message = runCatching { json.parseToJsonElement(frame.readText()).jsonArray }.getOrNull() ?: continue
                runCatching { handle(conn, message) }.onFailure { println("realtime: ${it.message}") }
            }
        } finally {
            conns -= conn
        }
    }

    private fun ok(response: JsonObject) = buildJsonObject { put("status", "ok"); put("response", response) }

    private suspend fun handle(conn: Conn, message: JsonArray) {
        val joinRef = message[0].jsonPrimitive.contentOrNull
        val ref = message[1].jsonPrimitive.contentOrNull
        val topic = message[2].jsonPrimitive.content
        val payload = message[4].jsonObject
        // Only heartbeat, phx_join, access_token and phx_leave are handled. Broadcast and presence
        // messages get no reply and are never relayed to other clients, unlike Supabase Realtime,
        // which supports both.
        when (message[3].jsonPrimitive.content) {
            "heartbeat" -> conn.send(null, ref, topic, "phx_reply", ok(JsonObject(emptyMap())))
            "phx_join" -> {
                val token = payload.s("access_token")
                val uid = token?.let { Auth.verify(it).getOrNull() ?: return conn.send(joinRef, ref, topic, "phx_reply", buildJsonObject {
                    put("status", "error"); putJsonObject("response") { put("reason", "Invalid JWT") }
                }) }?.s("sub")
                val configs = payload["config"]?.jsonObject?.get("postgres_changes")?.jsonArray.orEmpty().map { it.jsonObject }
                val subs = try {
                    synchronized(Db.lock) {
                        configs.map { c ->
                            if (c.s("schema") != "norredex") throw pgError(400, "schema", "Unable to subscribe to changes with given parameters")
                            val table = c.s("table")?.takeIf { it != "*" }?.let { Db.tables[it] ?: throw pgError(400, "table", "Unable to subscribe to changes with given parameters") }
                            val filter = c.s("filter")?.let { f -> Filter.parse(table!!, f.substringBefore('='), f.substringAfter('=')) }
                            Sub(ids.getAndIncrement(), c, c.s("event") ?: "*", table, filter)
                        }
                    }
                } catch (e: Exception) {
                    return conn.send(joinRef, ref, topic, "phx_reply", buildJsonObject {
                        put("status", "error"); putJsonObject("response") { put("reason", e.message ?: "Unable to subscribe to changes with given parameters") }
                    })
                }
                conn.channels[topic] = Channel(topic, joinRef, uid, subs)
                conn.send(joinRef, ref, topic, "phx_reply", ok(buildJsonObject {
                    put("postgres_changes", JsonArray(subs.map { JsonObject(it.config + ("id" to JsonPrimitive(it.id))) }))
                }))
            }
            "access_token" -> {
                val claims = payload.s("access_token")?.let { Auth.verify(it).getOrNull() } ?: return
                conn.channels[topic]?.uid = claims.s("sub")
            }
            "phx_leave" -> {
                conn.channels.remove(topic)
                conn.send(joinRef, ref, topic, "phx_reply", ok(JsonObject(emptyMap())))
            }
        }
    }

    suspend fun publish(changes: List<Change>) {
        for (change in changes) {
            val row = change.record ?: change.old!!
            val data = buildJsonObject {
                put("schema", "norredex"); put("table", change.table.name); put("commit_timestamp", change.at); put("type", change.type)
                put("columns", JsonArray(change.table.cols.values.map { buildJsonObject { put("name", it.name); put("type", it.type) } }))
                put("record", change.record ?: JsonObject(emptyMap())); put("old_record", change.old ?: JsonObject(emptyMap())); put("errors", JsonNull)
            }
            for (conn in conns) for (channel in conn.channels.values) {
                if (channel.uid !in change.readers) continue
                val matching = channel.subs.filter { s ->
                    (s.event == "*" || s.event == change.type) && (s.table == null || s.table == change.table) && (s.filter?.test(row) ?: true)
                }
                if (matching.isEmpty()) continue
                runCatching {
                    conn.send(channel.joinRef, null, channel.topic, "postgres_changes", buildJsonObject {
                        put("ids", JsonArray(matching.map { JsonPrimitive(it.id) })); put("data", data)
                    })
                }
            }
        }
    }
}
