// Stand-in (test double) for Supabase Storage of the NorreDex project (/storage/v1/object): buckets norredex-files
// (`<user>/<note>/...`, owner only) and norredex-chat (`<room>/<user>/...`, room members), upload without
// overwrite (duplicate → "Duplicate"/"The resource already exists"), authenticated download and delete. Objects are
// kept in memory. Not part of the app.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/**
 * Keeps each object in one map keyed by bucket and path, and does its access checks and map
 * changes inside Db.tx. Upload, download and delete each get the caller from Auth.caller, reject
 * unknown buckets, then check rights from the path's leading segments. Every failure is thrown as
 * an ApiError with HTTP status 400, with the intended status code only in the JSON body. A read
 * the caller may not make gets the same 404 body as a missing object.
 */
object Storage {
    private class Obj(val id: String, val bytes: ByteArray, val contentType: String, val owner: String, val createdAt: String)
    private val objects = HashMap<String, Obj>()
    private val buckets = setOf("norredex-files", "norredex-chat")

    private fun fail(statusCode: Int, error: String, message: String) =
        ApiError(400, buildJsonObject { put("statusCode", statusCode); put("error", error); put("message", message) })

    fun exists(bucket: String, path: String) = "$bucket/$path" in objects

    private fun canRead(uid: String?, bucket: String, path: String): Boolean {
        val segments = path.split('/')
        return uid != null && when (bucket) {
            "norredex-files" -> segments[0] == uid
            else -> Db.member(segments[0], uid)
        }
    }

    private fun canWrite(uid: String?, bucket: String, path: String): Boolean {
        val segments = path.split('/')
        return uid != null && when (bucket) {
            "norredex-files" -> segments.size >= 2 && segments[0] == uid
            else -> segments.size >= 3 && segments[1] == uid && Db.member(segments[0], uid)
        }
    }

    private fun bucket(call: ApplicationCall) = call.parameters["bucket"]!!.also { if (it !in buckets) throw fail(404, "Bucket not found", "Bucket not found") }
    private fun path(call: ApplicationCall) = call.parameters.getAll("path").orEmpty().joinToString("/")

    suspend fun upload(call: ApplicationCall) {
        val uid = Auth.caller(call)?.uid
        val bucket = bucket(call)
        val path = path(call)
        val bytes = call.receive<ByteArray>()
        val upsert = call.request.headers["x-upsert"] == "true"
        val obj = Db.tx {
            if (!canWrite(uid, bucket, path)) throw fail(403, "Unauthorized", "new row violates row-level security policy")
            if (!upsert && exists(bucket, path)) throw fail(409, "Duplicate", "The resource already exists")
            Obj(uuid(), bytes, call.request.headers["Content-Type"] ?: "application/octet-stream", uid!!, now()).also { objects["$bucket/$path"] = it }
        }
        Http.json(call, 200, buildJsonObject { put("Key", "$bucket/$path"); put("Id", obj.id) })
    }

    suspend fun download(call: ApplicationCall) {
        val uid = Auth.caller(call)?.uid
        val bucket = bucket(call)
        val path = path(call)
        val obj = Db.tx { objects["$bucket/$path"]?.takeIf { canRead(uid, bucket, path) } } ?: throw fail(404, "not_found", "Object not found")
        call.respondBytes(obj.bytes, ContentType.parse(obj.contentType), HttpStatusCode.OK)
    }

    suspend fun delete(call: ApplicationCall) {
        val uid = Auth.caller(call)?.uid
        val bucket = bucket(call)
        val prefixes = (Rest.body(call) as? JsonObject)?.get("prefixes")?.jsonArray?.strings() ?: throw fail(400, "Invalid Input", "prefixes is required")
        val removed = Db.tx {
            prefixes.filter { exists(bucket, it) && canWrite(uid, bucket, it) }.map { path ->
                val obj = objects.remove("$bucket/$path")!!
                buildJsonObject { put("name", path); put("bucket_id", bucket); put("id", obj.id); put("owner", obj.owner); put("created_at", obj.createdAt) }
            }
        }
        Http.json(call, 200, JsonArray(removed))
    }
}
