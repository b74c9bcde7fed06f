// Stand-in (test double) for the database functions of the NorreDex Supabase project that the app calls through
// POST /rest/v1/rpc/<name>: norredex_current_session_allowed and the chat_* / message_* functions, each working on
// the stand-in's stored rows (rooms, members, messages, deletions, retractions, contacts, devices, deliveries,
// connectors, browser links). Not part of the app.
package standin

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object Rpc {
    private class Args(val fn: String, val o: JsonObject) {
        private fun missing(): Nothing = throw pgError(404, "PGRST202", "Could not find the function norredex.$fn(${o.keys.joinToString(", ")}) in the schema cache")
        fun strOrNull(key: String): String? = if (key !in o) missing() else (o[key] as? JsonPrimitive)?.contentOrNull
        fun str(key: String): String = strOrNull(key) ?: throw raise("$key 값이 필요합니다.")
        fun id(key: String): String = str(key).also { if (!isUuid(it)) throw pgError(400, "22P02", "invalid input syntax for type uuid: \"$it\"") }
        fun bool(key: String): Boolean = (o[key] as? JsonPrimitive)?.booleanOrNull ?: missing()
        fun ids(key: String): List<String> = ((o[key] ?: missing()) as? JsonArray)?.strings()?.onEach { if (!isUuid(it)) throw pgError(400, "22P02", "invalid input syntax for type uuid: \"$it\"") } ?: missing()
    }

    suspend fun invoke(call: ApplicationCall, fn: String) {
        val caller = Auth.caller(call)
        Rest.schemaOf(call)
        val text = call.receiveText()
        // Arguments come only from a JSON object in a POST body, since only POST is routed for
        // RPC. PostgREST also lets read-only functions be called with GET and query-string
        // arguments.
        val params = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text) as? JsonObject ?: throw pgError(400, "PGRST102", "Empty or invalid json")
        val result = Db.tx { run(fn, caller, Args(fn, params)) }
        if (result == null) Http.empty(call, 204) else Http.json(call, 200, result)
    }

    private fun run(fn: String, caller: Caller?, a: Args): JsonElement? {
        if (fn !in names) throw pgError(404, "PGRST202", "Could not find the function norredex.$fn without parameters in the schema cache")
        val me = caller?.uid ?: throw pgError(401, "42501", "permission denied for function $fn")
        return when (fn) {
            "norredex_current_session_allowed" -> {
                val profile = Db.profile(me)
                val notBefore = profile?.s("session_not_before")?.let { parseTs(it).epochSecond } ?: 0
                val iat = caller.claims.s("iat")?.toLong() ?: 0
                JsonPrimitive(a.str("p_app") == "norredex" && profile?.b("is_active") == true && iat >= notBefore &&
                    Auth.sessions[caller.claims.s("session_id")]?.revoked == false)
            }
            "chat_users" -> {
                val ids = setOf(me) + rooms(me).flatMap { r -> members(r.s("id")).map { it.s("user_id") } } + Db.rows("chat_contacts").filter { it.s("user_id") == me }.map { it.s("contact_id") }
                JsonArray(ids.mapNotNull { Db.profile(it) }.sortedBy { it.s("username") }.map { p -> buildJsonObject { put("id", p.s("id")); put("username", p.s("username")) } })
            }
            "chat_inbox" -> JsonArray(rooms(me).map { room ->
                val id = room.s("id")
                val mine = membership(id, me)!!
                val messages = visible(id, me)
                buildJsonObject {
                    put("id", id); put("title", room.s("title")); put("category", room.s("category"))
                    put("device_room_owner", room.s("device_room_owner")); put("display_title", mine.s("display_title"))
                    put("members", JsonArray(members(id).map { m -> buildJsonObject { put("room_id", id); put("user_id", m.s("user_id")); put("last_read_at", m.s("last_read_at")) } }))
                    put("unread", messages.count { it.s("sender_id") != me && after(it, mine.s("last_read_at")) })
                    put("latest", messages.lastOrNull() ?: JsonNull)
                }
            }.sortedByDescending { (it["latest"] as? JsonObject)?.s("created_at")?.let(::parseTs) ?: Instant.EPOCH })
            "chat_room_details" -> {
                val room = room(a.id("p_room"), me)
                val id = room.s("id")
                val notice = room.s("notice_message_id")?.let { Db.row("chat_messages", it) }?.takeIf { Db.t("chat_messages").read(me, it) }
                val devices = Db.rows("message_devices").filter { d -> d.b("enabled") && members(id).any { it.s("user_id") == d.s("user_id") } }
                val links = if (room.s("device_room_owner") != null) {
                    Db.rows("message_connectors").filter { it.s("user_id") == room.s("device_room_owner") }.map { c ->
                        link(c.s("source")!!, c.s("label"), c.s("kind")!!, c.s("target")?.takeIf { it.isNotEmpty() }, c.b("enabled"))
                    }
                } else {
                    visible(id, me).takeLast(20).filter { it.s("source_device_id") != null }.distinctBy { it.s("source_device_id") to it.s("target_device_id") }.map {
                        link(it.s("source_device_id")!!, it.s("source_device_name"), it.s("message_kind")!!, it.s("target_device_id"),
                            Db.row("message_devices", it.s("source_device_id"))?.b("enabled") == true)
                    }
                }
                buildJsonObject { put("notice", notice ?: JsonNull); put("devices", JsonArray(devices)); put("links", JsonArray(links)) }
            }
            "chat_room_edit" -> {
                val room = room(a.id("p_room"), me)
                val mine = membership(room.s("id"), me)!!
                if ((a.o["p_delete"] as? JsonPrimitive)?.booleanOrNull == true) Db.delete(Db.t("chat_members"), mine)
                else Db.update("chat_members", mine, "display_title" to a.strOrNull("p_title")?.trim()?.take(80).orEmpty())
                null
            }
            "chat_messages_delete" -> {
                val room = room(a.id("p_room"), me).s("id")
                val ids = a.ids("p_messages").toSet().also { if (it.isEmpty() || it.size > 500) throw raise("한 번에 1~500개의 메시지를 선택해 주세요.") }
                visible(room, me).filter { it.s("id") in ids }.forEach {
                    Db.insert("chat_message_deletions", "message_id" to it.s("id"), "room_id" to room, "user_id" to me)
                }
                null
            }
            "chat_messages_retract" -> {
                val room = room(a.id("p_room"), me)
                val ids = a.ids("p_messages").toSet().also { if (it.isEmpty() || it.size > 500) throw raise("한 번에 1~500개의 메시지를 선택해 주세요.") }
                val targets = Db.rows("chat_messages").filter { it.s("id") in ids && it.s("room_id") == room.s("id") }
                if (targets.any { it.s("sender_id") != me }) throw raise("내가 보낸 메시지만 모두에게서 삭제할 수 있습니다.", 403)
                if (room.s("notice_message_id") in ids) Db.update("chat_rooms", room, "notice_message_id" to null)
                targets.forEach {
                    Db.insert("chat_message_retractions", "message_id" to it.s("id"), "room_id" to room.s("id"))
                    Db.delete(Db.t("chat_messages"), it)
                }
                null
            }
            "chat_notice_set" -> {
                val room = room(a.id("p_room"), me)
                val message = a.strOrNull("p_message")
                if (message != null && visible(room.s("id"), me).none { it.s("id") == message }) throw raise("메시지를 찾을 수 없습니다.", 404)
                Db.update("chat_rooms", room, "notice_message_id" to message)
                null
            }
            "chat_page" -> {
                val room = room(a.id("p_room"), me).s("id")
                val before = if ("p_before" in a.o) a.strOrNull("p_before")?.let(::parseTs) else null
                val beforeId = if ("p_before_id" in a.o) a.strOrNull("p_before_id") else null
                JsonArray(visible(room, me).filter { m ->
                    before == null || parseTs(m.s("created_at")!!).let { it < before || (it == before && beforeId != null && m.s("id")!! < beforeId) }
                }.takeLast(50))
            }
            "chat_contact_list" -> JsonArray(Db.rows("chat_contacts").filter { it.s("user_id") == me }.mapNotNull { c ->
                Db.profile(c.s("contact_id"))?.let { p -> buildJsonObject { put("id", p.s("id")); put("username", p.s("username")); put("state", c.s("state")) } }
            })
            "chat_contact_request" -> {
                val username = a.str("p_username").trim().lowercase()
                val other = Db.rows("user_profiles").firstOrNull { it.s("username") == username && it.b("is_active") } ?: throw raise("사용자를 찾을 수 없습니다.", 404)
                val them = other.s("id")!!
                if (them == me) throw raise("자기 자신은 추가할 수 없습니다.")
                val mine = contact(me, them)
                when (mine?.s("state")) {
                    "accepted", "outgoing" -> Unit
                    "incoming" -> { Db.update("chat_contacts", mine, "state" to "accepted"); contact(them, me)?.let { Db.update("chat_contacts", it, "state" to "accepted") } }
                    else -> {
                        Db.insert("chat_contacts", "user_id" to me, "contact_id" to them, "state" to "outgoing")
                        contact(them, me)?.let { Db.delete(Db.t("chat_contacts"), it) }
                        Db.insert("chat_contacts", "user_id" to them, "contact_id" to me, "state" to "incoming")
                    }
                }
                null
            }
            "chat_contact_respond" -> {
                val them = a.id("p_user")
                val mine = contact(me, them)?.takeIf { it.s("state") == "incoming" } ?: throw raise("받은 요청이 없습니다.", 404)
                if (a.bool("p_accept")) {
                    Db.update("chat_contacts", mine, "state" to "accepted")
                    contact(them, me)?.let { Db.update("chat_contacts", it, "state" to "accepted") }
                } else removeContact(me, them)
                null
            }
            "chat_contact_remove" -> { removeContact(me, a.id("p_user")); null }
            "chat_create" -> {
                val others = a.ids("p_users").toSet() - me
                if (others.isEmpty()) throw raise("대화 상대를 선택해 주세요.")
                others.forEach { if (Db.profile(it)?.b("is_active") != true) throw raise("사용자를 찾을 수 없습니다.", 404) }
                val title = a.strOrNull("p_title")?.trim()?.take(80).orEmpty()
                val existing = if (others.size == 1 && title.isEmpty()) rooms(me).firstOrNull { r ->
                    r.s("category") == "chat" && r.s("device_room_owner") == null && r.s("self_owner") == null &&
                        members(r.s("id")).map { it.s("user_id") }.toSet() == others + me
                } else null
                JsonPrimitive(existing?.s("id") ?: newRoom(me, others + me, "title" to title))
            }
            "chat_self_room" -> {
                val room = Db.rows("chat_rooms").firstOrNull { it.s("self_owner") == me }
                if (room != null && membership(room.s("id"), me) == null) Db.insert("chat_members", "room_id" to room.s("id"), "user_id" to me)
                JsonPrimitive(room?.s("id") ?: newRoom(me, setOf(me), "title" to "나에게", "self_owner" to me))
            }
            "chat_read", "chat_room_read" -> {
                val room = room(a.id("p_room"), me).s("id")
                if (fn == "chat_room_read") device(a.str("p_device"), me)
                val message = visible(room, me).firstOrNull { it.s("id") == a.id("p_message") } ?: throw raise("메시지를 찾을 수 없습니다.", 404)
                markRead(room, me, message)
                null
            }
            "chat_register_device" -> {
                val id = a.str("p_device")
                val token = a.strOrNull("p_token")
                val existing = Db.row("message_devices", id)
                if (existing != null && existing.s("user_id") != me) throw raise("다른 계정에 등록된 기기입니다.", 403)
                val device = existing ?: Db.insert("message_devices", "id" to id, "user_id" to me, "username" to Db.profile(me)?.s("username"), "name" to "APP")
                if (token != null) Db.rows("message_devices").filter { it.s("push_token") == token && it.s("id") != id }.forEach { Db.update("message_devices", it, "push_token" to null, "push_enabled" to false) }
                Db.update("message_devices", device, "push_token" to token, "push_enabled" to a.bool("p_enabled"))
                null
            }
            "chat_send" -> {
                val id = a.id("p_id")
                val room = room(a.id("p_room"), me).s("id")!!
                val source = a.strOrNull("p_source")
                val body = a.str("p_body")
                val photo = a.strOrNull("p_photo")
                Db.row("chat_messages", id)?.let { if (it.s("sender_id") == me && it.s("room_id") == room) return it else throw pgError(409, "23505", "duplicate key value violates unique constraint \"chat_messages_pkey\"") }
                if (body.length > 4000 || (body.isBlank() && photo == null)) throw raise("메시지 또는 사진을 입력해 주세요.")
                if (photo != null && (!photo.startsWith("$room/$me/") || !Storage.exists("norredex-chat", photo))) throw raise("사진을 찾을 수 없습니다.")
                val device = source?.let { Db.row("message_devices", it) }?.takeIf { it.s("user_id") == me }
                val message = Db.insert("chat_messages", "id" to id, "room_id" to room, "sender_id" to me, "body" to body, "photo_path" to photo,
                    "source_device_id" to source, "source_device_name" to device?.s("name"))
                markRead(room, me, message)
                message
            }
            "message_device_register" -> {
                val id = a.str("p_device")
                val name = a.str("p_name").trim().take(80).ifEmpty { "APP" }
                val existing = Db.row("message_devices", id)
                if (existing != null && existing.s("user_id") != me) throw raise("다른 계정에 등록된 기기입니다.", 403)
                if (existing == null) Db.insert("message_devices", "id" to id, "user_id" to me, "username" to Db.profile(me)?.s("username"), "name" to name,
                    "client_kind" to a.str("p_kind"), "name_confirmed" to a.bool("p_confirmed"), "enabled" to a.bool("p_enabled"))
                else Db.update("message_devices", existing, "name" to if (existing.b("name_confirmed")) existing.s("name") else name,
                    "client_kind" to a.str("p_kind"), "name_confirmed" to (existing.b("name_confirmed") || a.bool("p_confirmed")),
                    "enabled" to a.bool("p_enabled"), "last_seen_at" to now())
                JsonPrimitive(deviceRoom(me))
            }
            "message_native_group" -> {
                val device = device(a.str("p_device"), me)
                val key = a.str("p_key")
                if (!Regex("^[a-f0-9]{64}$").matches(key)) throw raise("기기 식별값을 확인해 주세요.")
                Db.update("message_devices", device, "native_key" to key)
                null
            }
            "message_unread" -> {
                device(a.str("p_device"), me)
                JsonObject(rooms(me).associate { r ->
                    val mine = membership(r.s("id"), me)!!
                    r.s("id")!! to JsonPrimitive(visible(r.s("id"), me).count { it.s("sender_id") != me && after(it, mine.s("last_read_at")) })
                }.filterValues { it.content != "0" })
            }
            "message_forwarding_list" -> {
                val devices = Db.rows("message_devices").filter { it.s("user_id") == me && it.b("enabled") && it.s("platform") in setOf("android", "web") }
                JsonArray(Db.rows("message_connectors").filter { it.s("user_id") == me }.map { c ->
                    val targets = devices.filter { c.s("target").isNullOrEmpty() || it.s("id") == c.s("target") }
                    buildJsonObject {
                        put("id", c.s("id")); put("name", c.s("label")); put("kind", c.s("kind")); put("enabled", c.b("enabled")); put("updatedAt", c.s("created_at"))
                        put("targets", JsonArray(targets.map { d -> buildJsonObject { put("id", d.s("id")); put("name", d.s("name")); put("kind", d.s("client_kind")); put("parent", d.s("parent_device_id")) } }))
                    }
                })
            }
            "message_device_rename" -> {
                val device = device(a.str("p_device"), me)
                val name = a.str("p_name").trim()
                if (name.length !in 1..80) throw raise("기기 이름을 1~80자로 입력해 주세요.")
                Db.update("message_devices", device, "name" to name, "name_confirmed" to true)
                null
            }
            "message_browser_link_create" -> {
                val device = device(a.str("p_device"), me)
                val code = Auth.token(5).uppercase()
                Db.insert("message_browser_links", "user_id" to me, "device_id" to device.s("id"), "code" to code, "expires_at" to ts(Instant.now().plusSeconds(600)))
                JsonPrimitive(code)
            }
            "message_recipient_devices" -> JsonArray(Db.rows("message_devices").filter { it.s("user_id") == me && it.b("enabled") && it.s("platform") in setOf("android", "web") })
            "message_pending" -> {
                val device = device(a.str("p_device"), me)
                val id = device.s("id")
                val since = parseTs(device.s("created_at")!!)
                val acked = Db.rows("message_deliveries").filter { it.s("device_id") == id }.map { it.s("message_id") }.toSet()
                JsonArray(rooms(me).flatMap { visible(it.s("id"), me) }.filter { m ->
                    m.s("id") !in acked && m.s("source_device_id") != id && (m.s("target_device_id") == null || m.s("target_device_id") == id) &&
                        !parseTs(m.s("created_at")!!).isBefore(since) && m.s("expires_at")?.let { parseTs(it).isBefore(Instant.now()) } != true
                }.sortedBy { parseTs(it.s("created_at")!!) }.take(100))
            }
            "message_ack" -> {
                val device = device(a.str("p_device"), me)
                val read = a.bool("p_read")
                val message = Db.row("chat_messages", a.id("p_message"))?.takeIf { Db.t("chat_messages").read(me, it) } ?: return null
                val delivery = Db.rows("message_deliveries").firstOrNull { it.s("device_id") == device.s("id") && it.s("message_id") == message.s("id") }
                if (delivery == null) Db.insert("message_deliveries", "device_id" to device.s("id"), "message_id" to message.s("id"), "user_id" to me, "read" to read)
                else if (read && !delivery.b("read")) Db.update("message_deliveries", delivery, "read" to true)
                val forThisDevice = message.s("source_device_id").let { it != null && it != device.s("id") } && message.s("target_device_id").let { it == null || it == device.s("id") }
                val state = if (read) "읽음" else "전달됨"
                if (forThisDevice && message.s("delivery_state") != state && message.s("delivery_state") != "읽음") Db.update("chat_messages", message, "delivery_state" to state)
                if (read) markRead(message.s("room_id"), me, message)
                null
            }
            "message_send" -> {
                val event = a.str("p_event")
                val source = device(a.str("p_source"), me)
                val target = a.strOrNull("p_target")?.let { t -> Db.row("message_devices", t)?.takeIf { it.s("user_id") == me && it.b("enabled") } ?: throw raise("받는 기기를 찾을 수 없습니다.", 404) }
                val body = a.str("p_body")
                Db.rows("chat_messages").firstOrNull { it.s("event_id") == event && it.s("sender_id") == me }?.let { return it }
                if (body.isBlank() || body.length > 4000) throw raise("메시지를 입력해 주세요.")
                Db.insert("chat_messages", "room_id" to deviceRoom(me), "sender_id" to me, "body" to body, "source_device_id" to source.s("id"),
                    "source_device_name" to source.s("name"), "target_device_id" to target?.s("id"), "target_device_name" to target?.s("name"), "event_id" to event)
            }
            "message_connector_create" -> {
                val kind = a.str("p_kind")
                if (kind != "sms" && kind != "macroflow") throw raise("연결 종류를 확인해 주세요.")
                val label = a.str("p_label").trim().take(80)
                val target = a.strOrNull("p_target")?.let { device(it, me) }
                val source = Db.insert("message_devices", "id" to uuid(), "user_id" to me, "username" to Db.profile(me)?.s("username"),
                    "name" to if (kind == "sms") "Auto SMS" else "MacroFlow", "platform" to kind, "client_kind" to kind)
                val connector = Db.insert("message_connectors", "user_id" to me, "token" to Auth.token(12), "kind" to kind, "label" to label,
                    "source" to source.s("id"), "target" to target?.s("id"))
                buildJsonObject { put("id", connector.s("id")); put("token", connector.s("token")); put("source", source.s("id")); put("target", target?.s("id").orEmpty()) }
            }
            "message_device_unregister" -> {
                val device = device(a.str("p_device"), me)
                (listOf(device) + Db.rows("message_devices").filter { it.s("parent_device_id") == device.s("id") && it.s("user_id") == me }).forEach {
                    Db.update("message_devices", it, "enabled" to false, "push_enabled" to false)
                }
                null
            }
            else -> error("unreachable")
        }
    }

    private val names = setOf(
        "norredex_current_session_allowed", "chat_users", "chat_inbox", "chat_room_details", "chat_room_edit", "chat_messages_delete",
        "chat_messages_retract", "chat_notice_set", "chat_page", "chat_contact_list", "chat_contact_request", "chat_contact_respond",
        "chat_contact_remove", "chat_create", "chat_self_room", "chat_read", "chat_room_read", "chat_register_device", "chat_send",
        "message_device_register", "message_native_group", "message_unread", "message_forwarding_list", "message_device_rename",
        "message_browser_link_create", "message_recipient_devices", "message_pending", "message_ack", "message_send",
        "message_connector_create", "message_device_unregister",
    )

    private fun members(room: String?) = Db.rows("chat_members").filter { it.s("room_id") == room }
    private fun membership(room: String?, uid: String) = members(room).firstOrNull { it.s("user_id") == uid }
    private fun rooms(uid: String) = Db.rows("chat_rooms").filter { Db.member(it.s("id"), uid) }
    private fun room(id: String, uid: String) = Db.row("chat_rooms", id)?.takeIf { Db.member(id, uid) } ?: throw raise("대화방을 찾을 수 없습니다.", 404)
    private fun visible(room: String?, uid: String) = Db.rows("chat_messages").filter { it.s("room_id") == room && !Db.deletedFor(it.s("id"), uid) }
        .sortedWith(compareBy({ parseTs(it.s("created_at")!!) }, { it.s("id") }))
    private fun after(message: JsonObject, readAt: String?) = readAt == null || parseTs(message.s("created_at")!!).isAfter(parseTs(readAt))
    private fun contact(uid: String, other: String) = Db.rows("chat_contacts").firstOrNull { it.s("user_id") == uid && it.s("contact_id") == other }
    private fun removeContact(me: String, them: String) {
        listOfNotNull(contact(me, them), contact(them, me)).forEach { Db.delete(Db.t("chat_contacts"), it) }
    }
    private fun device(id: String, uid: String) = Db.row("message_devices", id)?.takeIf { it.s("user_id") == uid } ?: throw raise("등록되지 않은 기기입니다.", 404)

    private fun markRead(room: String?, uid: String, message: JsonObject) {
        val mine = membership(room, uid) ?: return
        if (after(message, mine.s("last_read_at"))) Db.update("chat_members", mine, "last_read_at" to message.s("created_at"))
    }

    private fun newRoom(creator: String, users: Set<String>, vararg values: Pair<String, Any?>): String {
        val room = Db.insert("chat_rooms", "created_by" to creator, *values)
        users.forEach { Db.insert("chat_members", "room_id" to room.s("id"), "user_id" to it) }
        return room.s("id")!!
    }

    /** The account's automatic-forwarding room (category automation), created on first use. */
    private fun deviceRoom(uid: String): String =
        Db.rows("chat_rooms").firstOrNull { it.s("device_room_owner") == uid }?.s("id")
            ?: newRoom(uid, setOf(uid), "category" to "automation", "device_room_owner" to uid)

    private fun link(source: String, sourceName: String?, kind: String, target: String?, enabled: Boolean) = buildJsonObject {
        put("source_id", source); put("source_name", sourceName); put("kind", kind); put("target_id", target)
        put("target_name", target?.let { Db.row("message_devices", it)?.s("name") }); put("enabled", enabled)
    }
}
