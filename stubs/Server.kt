// Stand-in for the product-ID server, which can't be had here: a small in-memory
// server with the same HTTP contract, for the app's tests and manual runs.
// State comes from a seed file (stubs/seed.json) and lives in memory only; the file is never written.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One running stand-in server on 127.0.0.1, with its own fresh state loaded from [seed].
 * [port] 0 picks a free port; [url] tells which one it got. Call [stop] when done.
 */
class ProdIdServer private constructor(port: Int, private val api: Api) {
    constructor(port: Int = 0, seed: File = File("stubs/seed.json")) : this(port, Api(json.decodeFromString<Db>(seed.readText())))

    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/", ::serve)
        executor = pool
        start()
    }

    /** Base URL, e.g. "http://127.0.0.1:41234". */
    val url: String = "http://127.0.0.1:${http.address.port}"
    private val boundPort = http.address.port

    /** After [stop]: the server back on the same port with the state it had, as after an outage. */
    fun restart() = ProdIdServer(boundPort, api)

    /** Stops listening and ends the worker threads. */
    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Turns one HTTP exchange into an [Api] call and writes its JSON reply. */
    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            api.handle(ex.requestMethod.uppercase(), ex.requestURI.rawPath, ex.requestHeaders.getFirst("Authorization"), body)
        } catch (e: ApiError) {
            error(e.status, e.message!!)
        } catch (e: SerializationException) {
            error(400, "The request body is not valid JSON for this call.")
        } catch (e: IllegalArgumentException) {
            error(400, "The request is not valid.")
        } catch (e: Exception) {
            error(500, "Internal error: ${e.javaClass.simpleName}")
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, message: String) = Reply(status, JsonObject(mapOf("error" to JsonPrimitive(message))))
}

/**
 * Runs the stand-in from the command line (JVM class `stubs.ServerKt`).
 * System properties: `port` (default 8080) and `seed` (default stubs/seed.json).
 */
fun main() {
    val port = System.getProperty("port")?.toInt() ?: 8080
    val seed = File(System.getProperty("seed") ?: "stubs/seed.json")
    val server = ProdIdServer(port, seed)
    println("Product-ID stand-in listening on ${server.url} (seed: ${seed.path})")
    Thread.currentThread().join()
}
