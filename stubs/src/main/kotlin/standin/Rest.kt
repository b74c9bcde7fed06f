// Stand-in (test double) for the PostgREST API of the NorreDex Supabase project (/rest/v1, schema `norredex`):
// select/insert/update with filters, order, limit/offset, select columns, Prefer return=representation and
// the single-object Accept, under the tables' row access rules. RPCs are in Rpc.kt. Not part of the app.
package standin

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object Rest {
    private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

    fun schemaOf(call: ApplicationCall) {
        val read = call.request.httpMethod == HttpMethod.Get || call.request.httpMethod == HttpMethod.Head
        // With no profile header the schema counts as public and is refused with 406. PostgREST
        // instead falls back to the first schema it exposes.
        val schema = call.request.headers[if (read) "Accept-Profile" else "Content-Profile"] ?: "public"
        if (schema != "norredex") throw pgError(406, "PGRST106", "Invalid schema: $schema", hint = "Only the following schemas are exposed: norredex")
    }

    suspend fun body(call: ApplicationCall): JsonElement =
        runCatching { json.parseToJsonElement(call.receiveText()) }.getOrElse { throw pgError(400, "PGRST102", "Empty or invalid json") }

    suspend fun table(call: ApplicationCall, name: String) {
        val caller = Auth.caller(call)
        val uid = caller?.uid
        schemaOf(call)
        val table = Db.tables[name]?.takeIf { it.rest } ?: throw pgError(404, "PGRST205", "Could not find the table 'norredex.$name' in the schema cache")
        val params = call.request.queryParameters
        val filters = params.entries().filter { it.key !in reserved }.flatMap { (k, values) -> values.map { Filter.parse(table, k, it) } }
        val select = params["select"]
        project(table, select, JsonObject(table.cols.mapValues { JsonNull })) // validates the column list
        val prefer = call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }
        val representation = "return=representation" in prefer
        val single = call.request.headers["Accept"]?.contains("vnd.pgrst.object") == true
        fun visible(row: JsonObject) = table.read(uid, row) && filters.all { it.test(row) }

        val rows: List<JsonObject> = when (call.request.httpMethod) {
            HttpMethod.Get -> {
                val offset = params["offset"]?.toIntOrNull() ?: 0
                val limit = params["limit"]?.toIntOrNull()
                val found = Db.tx { orderRows(table, table.rows.filter(::visible), params["order"]) }.drop(offset).let { if (limit != null) it.take(limit) else it }
                // Paging comes only from the limit and offset parameters, not from a Range request
                // header. Prefer count=exact, planned or estimated is ignored, so the total after
                // the slash is always *, where PostgREST would report a count.
                call.response.header("Content-Range", if (found.isEmpty()) "*/*" else "$offset-${offset + found.size - 1}/*")
                return respond(call, 200, found.map { project(table, select, it) }, single)
            }
            HttpMethod.Post -> {
                val columns = params["columns"]?.split(',')?.map { it.trim() }
                val input = when (val b = body(call)) { is JsonArray -> b.map { it as JsonObject }; is JsonObject -> listOf(b); else -> throw pgError(400, "PGRST102", "Empty or invalid json") }
                    .map { o -> if (columns == null) o else JsonObject(columns.mapNotNull { c -> if (c in o) c to o.getValue(c) else if ("missing=default" in prefer) null else c to JsonNull }.toMap()) }
                // Every POST is a plain insert: on_conflict and Prefer resolution=merge-duplicates
                // or ignore-duplicates have no effect here, so no upsert happens, unlike
                // PostgREST.
                Db.tx {
                    val built = input.map { table.newRow(it) }
                    if (built.map { it.s("id") }.toSet().size != built.size) throw pgError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
                    built.forEach { if (!table.write(uid, it)) throw pgError(if (uid == null) 401 else 403, "42501", "new row violates row-level security policy for table \"$name\"") }
                    built.map { Db.insert(table, it) }
                }
            }
            HttpMethod.Patch -> {
                val set = body(call) as? JsonObject ?: throw pgError(400, "PGRST102", "Empty or invalid json")
                Db.tx {
                    val targets = table.rows.filter { visible(it) && table.write(uid, it) }
                    val changed = targets.map { it to table.changedRow(it, set) }
                    changed.forEach { (_, row) -> if (!table.write(uid, row)) throw pgError(403, "42501", "new row violates row-level security policy for table \"$name\"") }
                    changed.map { (old, row) -> Db.replace(table, old, row) }
                }
            }
            else -> throw pgError(405, "PGRST117", "Unsupported HTTP method")
        }
        val created = call.request.httpMethod == HttpMethod.Post
        if (!representation) return Http.empty(call, if (created) 201 else 204)
        respond(call, if (created) 201 else 200, rows.map { project(table, select, it) }, single)
    }

    private suspend fun respond(call: ApplicationCall, status: Int, rows: List<JsonObject>, single: Boolean) {
        if (!single) return Http.json(call, status, JsonArray(rows))
        if (rows.size != 1) throw pgError(406, "PGRST116", "Cannot coerce the result to a single JSON object", "The result contains ${rows.size} rows")
        Http.json(call, status, rows.single())
    }
}
