/*
 * Stand-in for the media server that uploads go to, which cannot be had here: a small HTTP server on
 * loopback. It hands out upload urls with tokens, refuses an upload whose token it did not issue for
 * that url, stores the bytes it receives and serves them back under /files/ by id or by name.
 */
package host

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MediaServer(port: Int = 0) : AutoCloseable {
    class Stored(val id: String, val name: String, val bytes: ByteArray, val mimeType: String?, val secure: Boolean)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap<String, Pair<String, Boolean>>()
    val stored = ConcurrentHashMap<String, Stored>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/upload/url") { issue(it, secure = false) }
        server.createContext("/upload/secure/url") { issue(it, secure = true) }
        server.createContext("/upload/file/") { receive(it) }
        server.createContext("/files/") { serve(it) }
        server.start()
    }

    private fun issue(exchange: HttpExchange, secure: Boolean) {
        exchange.requestBody.readBytes()
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        tokens[id] = token to secure
        answer(exchange, 200, mapOf("uploadUrl" to "$baseUrl/upload/file/$id", "uploadToken" to token))
    }

    private fun receive(exchange: HttpExchange) {
        val id = exchange.requestURI.path.substringAfterLast('/')
        val bytes = exchange.requestBody.readBytes()
        val issued = tokens[id]
        if (issued == null || issued.first != exchange.requestHeaders.getFirst("Upload-Token")) {
            return answer(exchange, 403, mapOf("error" to "unknown upload token"))
        }
        tokens.remove(id)
        val name = exchange.requestHeaders.getFirst("File-Name") ?: id
        val mimeType = exchange.requestHeaders.getFirst("Content-Type")
        stored[id] = Stored(id, name, bytes, mimeType, issued.second)
        answer(exchange, 200, mapOf("id" to id, "name" to name, "size" to bytes.size, "mimeType" to mimeType))
    }

    private fun serve(exchange: HttpExchange) {
        val key = exchange.requestURI.path.substringAfterLast('/')
        val file = stored[key] ?: stored.values.lastOrNull { it.name == key }
            ?: return answer(exchange, 404, mapOf("error" to "no file $key"))
        exchange.sendResponseHeaders(200, file.bytes.size.toLong())
        exchange.responseBody.use { it.write(file.bytes) }
    }

    private fun answer(exchange: HttpExchange, code: Int, body: Map<String, Any?>) {
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
