// Stand-in (test double) for the NorreDex Supabase database, schema `norredex`: the tables live in memory,
// with column types, defaults, row access rules like the project's RLS, PostgREST-style filters/order/select,
// and a change log that the realtime stand-in pushes. Not part of the app.
package standin

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

val json = Json { ignoreUnknownKeys = true }

class ApiError(val status: Int, val body: JsonObject, val headers: Map<String, String> = emptyMap()) : Exception(body.toString())

fun pgError(status: Int, code: String, message: String, details: String? = null, hint: String? = null) =
    ApiError(status, buildJsonObject { put("code", code); put("details", details); put("hint", hint); put("message", message) })

/** An error raised inside a database function (PL/pgSQL `raise exception`). */
fun raise(message: String, status: Int = 400) = pgError(status, "P0001", message)

/**
 * Timestamps are always written with six fractional digits, such as .500000. PostgreSQL's JSON
 * output of timestamptz drops trailing zeros of the fraction and gives .5.
 */
private val tsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")
fun ts(instant: Instant): String = tsFormat.format(instant.atOffset(ZoneOffset.UTC))
fun now(): String = ts(Instant.now())
fun parseTs(value: String): Instant = runCatching { OffsetDateTime.parse(value).toInstant() }
    .recoverCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC) }.getOrThrow()
fun uuid(): String = UUID.randomUUID().toString()
/**
 * Only the hyphenated 8-4-4-4-12 form passes here. PostgreSQL's uuid input also accepts a value
 * wrapped in braces or written without hyphens, and this stub rejects both with 22P02.
 */
fun isUuid(value: String) = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matches(value)

fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.b(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.associate { (k, v) -> k to el(v) })
fun el(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> error("unsupported $value")
}

class Col(val name: String, val type: String, val nullable: Boolean, val default: (() -> JsonElement)?)

class Table(
    val name: String,
    val rest: Boolean,
    val read: (String?, JsonObject) -> Boolean,
    val write: (String?, JsonObject) -> Boolean,
) {
    val cols = LinkedHashMap<String, Col>()
    val rows = mutableListOf<JsonObject>()

    fun col(name: String, type: String, nullable: Boolean = false, default: (() -> Any?)? = null) {
        cols[name] = Col(name, type, nullable, default?.let { d -> { el(d()) } })
    }

    fun column(name: String): Col = cols[name] ?: throw pgError(400, "42703", "column ${this.name}.$name does not exist")

    fun coerce(col: Col, value: JsonElement): JsonElement {
        if (value is JsonNull) {
            if (!col.nullable) throw pgError(400, "23502", "null value in column \"${col.name}\" of relation \"$name\" violates not-null constraint")
            return JsonNull
        }
        val text = (value as? JsonPrimitive)?.takeIf { it.isString || col.type != "text" }?.content ?: value.toString()
        fun bad(type: String): Nothing = throw pgError(400, "22P02", "invalid input syntax for type $type: \"$text\"")
        return when (col.type) {
            "uuid" -> if (value is JsonPrimitive && isUuid(text)) JsonPrimitive(text.lowercase()) else bad("uuid")
            "int4", "int8" -> JsonPrimitive(text.toLongOrNull() ?: bad("integer"))
            "bool" -> JsonPrimitive((value as? JsonPrimitive)?.booleanOrNull ?: bad("boolean"))
            "timestamptz" -> JsonPrimitive(ts(runCatching { parseTs(text) }.getOrElse { throw pgError(400, "22007", "invalid input syntax for type timestamp with time zone: \"$text\"") }))
            "jsonb" -> value
            else -> JsonPrimitive(text)
        }
    }

    /** Builds a full row from [input] (column defaults, types, not-null and primary key checks); no access check. */
    fun newRow(input: JsonObject): JsonObject {
        input.keys.forEach { if (it !in cols) throw pgError(400, "PGRST204", "Could not find the '$it' column of '$name' in the schema cache") }
        val row = JsonObject(cols.values.associate { c ->
            c.name to when {
                c.name in input -> coerce(c, input.getValue(c.name))
                c.default != null -> c.default.invoke()
                c.nullable -> JsonNull
                else -> throw pgError(400, "23502", "null value in column \"${c.name}\" of relation \"$name\" violates not-null constraint")
            }
        })
        if (rows.any { it.s("id") == row.s("id") }) throw pgError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"", "Key (id)=(${row.s("id")}) already exists.")
        return row
    }

    /** The row after SET [changes], with the update trigger (version + 1, updated_at = now()). */
    fun changedRow(old: JsonObject, changes: JsonObject): JsonObject {
        changes.keys.forEach { if (it !in cols) throw pgError(400, "PGRST204", "Could not find the '$it' column of '$name' in the schema cache") }
        val set = changes.mapValues { (k, v) -> coerce(cols.getValue(k), v) }.toMutableMap()
        if ("version" in cols) set["version"] = JsonPrimitive((old.s("version")?.toLong() ?: 0L) + 1)
        if ("updated_at" in cols) set["updated_at"] = JsonPrimitive(now())
        return JsonObject(old + set)
    }
}

data class Change(val table: Table, val type: String, val record: JsonObject?, val old: JsonObject?, val at: String, val readers: Set<String?>)

object Db {
    val lock = Any()
    val tables = LinkedHashMap<String, Table>()
    private val pending = mutableListOf<Change>()

    fun t(name: String) = tables.getValue(name)

    /** Runs [block] under the database lock, then pushes the row changes it made to realtime subscribers. */
    suspend fun <T> tx(block: () -> T): T {
        // If the block throws, nothing is rolled back: rows it already changed stay in the tables,
        // and the changes it logged are still published. In PostgreSQL, an error inside a
        // transaction discards both.
        val (result, changes) = synchronized(lock) {
            val r = runCatching(block)
            r to pending.toList().also { pending.clear() }
        }
        if (changes.isNotEmpty()) Realtime.publish(changes)
        return result.getOrThrow()
    }

    private fun log(table: Table, type: String, record: JsonObject?, old: JsonObject?) {
        val row = record ?: old!!
        pending += Change(table, type, record, old, now(), Realtime.subscribers().filter { table.read(it, row) }.toSet())
    }

    fun insert(table: Table, input: JsonObject): JsonObject {
        val row = table.newRow(input)
        table.rows += row
        log(table, "INSERT", row, null)
        return row
    }

    fun update(table: Table, old: JsonObject, changes: JsonObject): JsonObject = replace(table, old, table.changedRow(old, changes))

    fun replace(table: Table, old: JsonObject, row: JsonObject): JsonObject {
        table.rows[table.rows.indexOfFirst { it.s("id") == old.s("id") }] = row
        log(table, "UPDATE", row, old)
        return row
    }

    fun delete(table: Table, row: JsonObject) {
        log(table, "DELETE", null, row)
        table.rows.removeAll { it.s("id") == row.s("id") }
    }

    fun insert(table: String, vararg values: Pair<String, Any?>) = insert(t(table), JsonObject(values.associate { (k, v) -> k to el(v) }))
    fun update(table: String, old: JsonObject, vararg values: Pair<String, Any?>) = update(t(table), old, JsonObject(values.associate { (k, v) -> k to el(v) }))
    fun rows(table: String) = t(table).rows.toList()
    fun row(table: String, id: String?) = t(table).rows.firstOrNull { it.s("id") == id }

    fun profile(uid: String?) = row("user_profiles", uid)
    fun isAdmin(uid: String?) = profile(uid)?.let { it.s("role") == "admin" && it.b("is_active") } == true
    fun member(room: String?, uid: String?) = uid != null && t("chat_members").rows.any { it.s("room_id") == room && it.s("user_id") == uid }
    fun noteOwner(note: String?) = row("notes", note)?.s("user_id")
    fun deletedFor(message: String?, uid: String?) = t("chat_message_deletions").rows.any { it.s("message_id") == message && it.s("user_id") == uid }

    private fun table(name: String, rest: Boolean, read: (String?, JsonObject) -> Boolean, write: (String?, JsonObject) -> Boolean = { _, _ -> false }, cols: Table.() -> Unit) {
        tables[name] = Table(name, rest, read, write).apply {
            col("id", "uuid", default = ::uuid)
            cols()
        }
    }

    private val own: (String?, JsonObject) -> Boolean = { uid, row -> uid != null && row.s("user_id") == uid }

    init {
        table("user_profiles", rest = true, read = { uid, row -> uid != null && (row.s("id") == uid || isAdmin(uid)) }) {
            col("username", "text"); col("role", "text") { "user" }; col("email", "text", nullable = true)
            col("is_active", "bool") { true }; col("session_not_before", "timestamptz", default = ::now)
            col("created_at", "timestamptz", default = ::now); col("updated_at", "timestamptz", default = ::now)
        }
        table("notes", rest = true, read = own, write = own) {
            col("user_id", "uuid"); col("title", "text") { "" }; col("content", "text") { "" }; col("folder", "text") { "" }
            col("color", "text") { "default" }; col("pinned", "bool") { false }; col("paper_style", "text") { "plain" }
            col("kind", "text") { "note" }; col("work_data", "jsonb", nullable = true); col("encrypted", "bool") { false }
            col("body", "text") { "" }; col("version", "int4") { 1 }; col("deleted_at", "timestamptz", nullable = true)
            col("created_at", "timestamptz", default = ::now); col("updated_at", "timestamptz", default = ::now)
        }
        table("attachments", rest = true, read = own, write = { uid, row -> own(uid, row) && noteOwner(row.s("note_id")) == uid }) {
            col("note_id", "uuid"); col("user_id", "uuid"); col("file_name", "text"); col("mime_type", "text")
            col("file_size", "int8"); col("storage_path", "text"); col("created_at", "timestamptz", default = ::now)
        }
        val noteRead: (String?, JsonObject) -> Boolean = { uid, row -> uid != null && noteOwner(row.s("note_id")) == uid }
        table("work_progress", rest = true, read = noteRead, write = noteRead) {
            col("note_id", "uuid"); col("user_id", "uuid", nullable = true); col("item_id", "text"); col("source_version", "int4")
            col("state", "text"); col("step", "text") { "" }; col("remark", "text") { "" }; col("message", "text") { "" }
            col("created_at", "timestamptz", default = ::now); col("updated_at", "timestamptz", default = ::now)
        }
        table("chat_rooms", rest = false, read = { uid, row -> member(row.s("id"), uid) }) {
            col("title", "text") { "" }; col("category", "text") { "chat" }; col("device_room_owner", "uuid", nullable = true)
            col("self_owner", "uuid", nullable = true); col("notice_message_id", "uuid", nullable = true)
            col("created_by", "uuid", nullable = true); col("created_at", "timestamptz", default = ::now)
        }
        table("chat_members", rest = false, read = { uid, row -> row.s("user_id") == uid || member(row.s("room_id"), uid) }) {
            col("room_id", "uuid"); col("user_id", "uuid"); col("last_read_at", "timestamptz", default = ::now)
            col("display_title", "text") { "" }; col("joined_at", "timestamptz", default = ::now)
        }
        table("chat_messages", rest = true, read = { uid, row -> member(row.s("room_id"), uid) && !deletedFor(row.s("id"), uid) }) {
            col("room_id", "uuid"); col("sender_id", "uuid", nullable = true); col("body", "text") { "" }
            col("photo_path", "text", nullable = true); col("photo_expired", "bool") { false }
            col("created_at", "timestamptz", default = ::now); col("source_device_id", "text", nullable = true)
            col("source_device_name", "text", nullable = true); col("target_device_id", "text", nullable = true)
            col("target_device_name", "text", nullable = true); col("message_kind", "text") { "chat" }
            col("expires_at", "timestamptz", nullable = true); col("delivery_state", "text") { "서버 저장" }
            col("event_id", "text", nullable = true)
        }
        table("chat_message_deletions", rest = false, read = own) {
            col("message_id", "uuid"); col("room_id", "uuid"); col("user_id", "uuid"); col("created_at", "timestamptz", default = ::now)
        }
        table("chat_message_retractions", rest = false, read = { uid, row -> member(row.s("room_id"), uid) }) {
            col("message_id", "uuid"); col("room_id", "uuid"); col("created_at", "timestamptz", default = ::now)
        }
        table("chat_contacts", rest = false, read = own) {
            col("user_id", "uuid"); col("contact_id", "uuid"); col("state", "text"); col("created_at", "timestamptz", default = ::now)
        }
        table("message_devices", rest = true, read = own) {
            cols["id"] = Col("id", "text", false, null)
            col("user_id", "uuid"); col("username", "text", nullable = true); col("name", "text"); col("platform", "text") { "android" }
            col("client_kind", "text") { "app" }; col("enabled", "bool") { true }; col("name_confirmed", "bool") { false }
            col("parent_device_id", "text", nullable = true); col("native_key", "text", nullable = true)
            col("push_token", "text", nullable = true); col("push_enabled", "bool") { false }
            col("last_seen_at", "timestamptz", default = ::now); col("created_at", "timestamptz", default = ::now)
        }
        table("message_deliveries", rest = false, read = own) {
            col("device_id", "text"); col("message_id", "uuid"); col("user_id", "uuid"); col("read", "bool") { false }
            col("created_at", "timestamptz", default = ::now)
        }
        table("message_connectors", rest = false, read = own) {
            col("user_id", "uuid"); col("token", "text"); col("kind", "text"); col("label", "text"); col("source", "text")
            col("target", "text", nullable = true); col("enabled", "bool") { true }; col("created_at", "timestamptz", default = ::now)
        }
        table("message_browser_links", rest = false, read = own) {
            col("user_id", "uuid"); col("device_id", "text"); col("code", "text")
            col("created_at", "timestamptz", default = ::now); col("expires_at", "timestamptz")
        }
    }
}

/** One PostgREST horizontal filter, e.g. `version=eq.3`, `deleted_at=is.null`, `id=in.(a,b)`, `x=not.eq.1`. */
class Filter(val col: Col, val op: String, val value: String, val not: Boolean) {
    /**
     * The list is split at every comma, even one inside a double-quoted value, so "a,b" becomes
     * two items. PostgREST keeps a quoted value whole.
     */
    private val list = if (op == "in") value.removePrefix("(").removeSuffix(")").split(',').map { it.trim().removeSurrounding("\"") } else emptyList()

    init {
        // Only these operators are accepted. PostgREST also supports like, ilike, match, fts, cs,
        // cd and ov, and this stub rejects them with PGRST100.
        if (op !in setOf("eq", "neq", "gt", "gte", "lt", "lte", "in", "is")) throw pgError(400, "PGRST100", "failed to parse filter ($op.$value)")
        if (op == "is" && value.lowercase() !in setOf("null", "true", "false")) throw pgError(400, "PGRST100", "failed to parse filter (is.$value)")
        (if (op == "in") list else if (op == "is") emptyList() else listOf(value)).forEach { checkValue(it) }
    }

    private fun checkValue(v: String) {
        val bad = when (col.type) {
            "uuid" -> !isUuid(v)
            "int4", "int8" -> v.toLongOrNull() == null
            "timestamptz" -> runCatching { parseTs(v) }.isFailure
            else -> false
        }
        if (bad) throw pgError(400, "22P02", "invalid input syntax for type ${col.type}: \"$v\"")
    }

    fun test(row: JsonObject): Boolean {
        val cell = row[col.name]
        val result = when (op) {
            "is" -> when (value.lowercase()) {
                "null" -> cell == null || cell is JsonNull
                else -> (cell as? JsonPrimitive)?.booleanOrNull == value.lowercase().toBoolean()
            }
            "in" -> list.any { compare(col.type, cell, it) == 0 }
            else -> compare(col.type, cell, value)?.let {
                when (op) { "eq" -> it == 0; "neq" -> it != 0; "gt" -> it > 0; "gte" -> it >= 0; "lt" -> it < 0; else -> it <= 0 }
            } == true
        }
        return result != not
    }

    companion object {
        fun parse(table: Table, column: String, raw: String): Filter {
            val not = raw.startsWith("not.")
            val rest = raw.removePrefix("not.")
            val op = rest.substringBefore('.', "")
            return Filter(table.column(column), op, rest.substringAfter('.'), not)
        }

        /** SQL-like comparison of a stored cell with a filter value; null when the cell is null. */
        fun compare(type: String, cell: JsonElement?, value: String): Int? {
            val p = cell as? JsonPrimitive ?: return null
            if (p is JsonNull) return null
            return when (type) {
                "int4", "int8" -> p.content.toLong().compareTo(value.toLong())
                "timestamptz" -> parseTs(p.content).compareTo(parseTs(value))
                "uuid" -> p.content.compareTo(value.lowercase())
                else -> p.content.compareTo(value)
            }
        }

        fun compareCells(type: String, a: JsonElement?, b: JsonElement?): Int {
            val x = (a as? JsonPrimitive)?.takeIf { it !is JsonNull }
            val y = (b as? JsonPrimitive)?.takeIf { it !is JsonNull }
            if (x == null || y == null) return if (x == null && y == null) 0 else if (x == null) 1 else -1
            return compare(type, x, y.content) ?: 0
        }
    }
}

/** `order=col.desc.nullslast,col2.asc` */
fun orderRows(table: Table, rows: List<JsonObject>, order: String?): List<JsonObject> {
    if (order.isNullOrBlank()) return rows
    val keys = order.split(',').map { part ->
        val bits = part.trim().split('.')
        // Nulls sort last unless nullsfirst is given, whatever the direction. In PostgreSQL, desc
        // without a nulls option puts nulls first, so order=x.desc puts nulls last here and first
        // in PostgREST.
        Triple(table.column(bits[0]), bits.getOrNull(1) == "desc", bits.contains("nullsfirst"))
    }
    return rows.sortedWith { a, b ->
        keys.firstNotNullOfOrNull { (col, desc, nullsFirst) ->
            val av = a[col.name].takeIf { it !is JsonNull }
            val bv = b[col.name].takeIf { it !is JsonNull }
            val c = when {
                av == null && bv == null -> 0
                av == null -> if (nullsFirst) -1 else 1
                bv == null -> if (nullsFirst) 1 else -1
                else -> Filter.compareCells(col.type, av, bv).let { if (desc) -it else it }
            }
            c.takeIf { it != 0 }
        } ?: 0
    }
}

/** `select=*` or `select=a,b` */
fun project(table: Table, select: String?, row: JsonObject): JsonObject {
    if (select == null || select.trim() == "*") return row
    // Each entry must be a plain column name. PostgREST also accepts an alias:column rename, a
    // ::type cast and embedded resources. Here such an entry is looked up as a column name and
    // fails with 42703.
    return JsonObject(select.split(',').map { it.trim() }.filter { it.isNotEmpty() }.associateWith { row[table.column(it).name] ?: JsonNull })
}

fun JsonArray.strings(): List<String> = map { (it as JsonPrimitive).content }
