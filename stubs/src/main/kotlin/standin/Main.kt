// Stand-in (test double) for the servers NorreDex talks to, for tests and local runs only: one Ktor/Netty server with
// TLS on 127.0.0.1:443 answering as the Supabase project https://demo.supabase.co (auth, PostgREST + RPC, edge
// functions, storage, realtime; see the other files) and as the release host https://updates.example and
// https://release-site.example (/downloads/ and /parts/ files from a folder). At start it writes <out>/hosts (for
// -Djdk.net.hosts.file) and <out>/truststore.p12 (for -Djavax.net.ssl.trustStore, password "stand-in").
// Usage: java -jar stubs/target/stand-in.jar <out-dir> <seed.json> [release-dir]. Not part of the app.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.extensions.HashAlgorithm
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.host
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.host
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.io.File
import java.security.KeyStore
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val STORE_PASSWORD = "stand-in"
val HOSTS = listOf("demo.supabase.co", "updates.example", "release-site.example")

object Http {
    suspend fun json(call: ApplicationCall, status: Int, body: JsonElement) =
        call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    suspend fun empty(call: ApplicationCall, status: Int) = call.respond(HttpStatusCode.fromValue(status))
}

/** Runs a Supabase endpoint: publishable-key check, ApiError → JSON error response, one log line per call. */
private suspend fun RoutingContext.api(block: suspend (ApplicationCall) -> Unit) {
    try {
        val key = call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]
        if (key == null) throw ApiError(401, buildJsonObject { put("message", "No API key found in request") })
        // Only keys beginning with sb_publishable_ pass here. Supabase's gateway also accepts
        // sb_secret_ keys and the legacy anon and service_role JWT keys, which get 401 from this
        // stub.
        if (!key.startsWith("sb_publishable_")) throw ApiError(401, buildJsonObject { put("message", "Invalid API key") })
        block(call)
    } catch (e: ApiError) {
        e.headers.forEach { (k, v) -> call.response.header(k, v) }
        Http.json(call, e.status, e.body)
    } catch (e: Exception) {
        e.printStackTrace(System.out)
        Http.json(call, 500, buildJsonObject { put("message", e.toString()) })
    }
    println("${call.request.httpMethod.value} ${call.request.uri} -> ${call.response.status()?.value}")
}

private fun Application.module(release: File?) {
    install(WebSockets)
    routing {
        host(Regex("(updates|release-site)\\.example")) {
            get("/{dir}/{path...}") {
                val dir = call.parameters["dir"]!!
                val root = release?.canonicalFile
                val file = root?.resolve(dir)?.resolve(call.parameters.getAll("path")!!.joinToString("/"))?.canonicalFile
                if (dir !in setOf("downloads", "parts") || file == null || !file.path.startsWith(root.path + File.separator) || !file.isFile) {
                    call.respond(HttpStatusCode.NotFound)
                } else {
                    val type = when (file.extension) { "json" -> ContentType.Application.Json; "apk" -> ContentType.parse("application/vnd.android.package-archive"); else -> ContentType.Application.OctetStream }
                    call.respondBytes(file.readBytes(), type)
                }
                println("GET ${call.request.host()}${call.request.uri} -> ${call.response.status()?.value}")
            }
        }
        post("/auth/v1/token") { api { Auth.refresh(it) } }
        post("/auth/v1/logout") { api { Auth.logout(it) } }
        post("/rest/v1/rpc/{fn}") { api { Rpc.invoke(it, it.parameters["fn"]!!) } }
        get("/rest/v1/{table}") { api { Rest.table(it, it.parameters["table"]!!) } }
        post("/rest/v1/{table}") { api { Rest.table(it, it.parameters["table"]!!) } }
        // Tables get only GET, POST and PATCH routes here. PostgREST also serves DELETE, PUT and
        // HEAD on /rest/v1 tables, and those methods find no route in this server.
        patch("/rest/v1/{table}") { api { Rest.table(it, it.parameters["table"]!!) } }
        post("/functions/v1/{name}") { api { Functions.invoke(it, it.parameters["name"]!!) } }
        post("/storage/v1/object/{bucket}/{path...}") { api { Storage.upload(it) } }
        get("/storage/v1/object/authenticated/{bucket}/{path...}") { api { Storage.download(it) } }
        delete("/storage/v1/object/{bucket}") { api { Storage.delete(it) } }
        webSocket("/realtime/v1/websocket") { Realtime.session(this) }
    }
}

fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: stand-in <out-dir> <seed.json> [release-dir]" }
    val out = File(args[0]).apply { mkdirs() }
    Auth.seed(File(args[1]))
    val release = args.getOrNull(2)?.let(::File)
    val keyStore = buildKeyStore {
        certificate("stand-in") {
            password = STORE_PASSWORD
            domains = HOSTS
            hash = HashAlgorithm.SHA256
            keySizeInBits = 2048
            daysValid = 365
        }
    }
    val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", keyStore.getCertificate("stand-in")) }
    File(out, "truststore.p12").outputStream().use { trust.store(it, STORE_PASSWORD.toCharArray()) }
    File(out, "hosts").writeText((listOf("localhost") + HOSTS).joinToString("") { "127.0.0.1 $it\n" })
    val server = embeddedServer(Netty, applicationEnvironment(), configure = {
        enableHttp2 = false
        sslConnector(keyStore, "stand-in", { STORE_PASSWORD.toCharArray() }, { STORE_PASSWORD.toCharArray() }) {
            host = "127.0.0.1"
            port = 443
        }
    }) { module(release) }
    server.start(wait = false)
    println("stand-in ready: https://${HOSTS.joinToString(", https://")} on 127.0.0.1:443; hosts file ${File(out, "hosts")}, trust store ${File(out, "truststore.p12")} (password $STORE_PASSWORD)")
    System.out.flush()
    Thread.currentThread().join()
}
