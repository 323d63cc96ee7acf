// A small stand-in for Microsoft Graph, which can't be reached here: an HTTP server on 127.0.0.1 that
// serves a folder as the signed-in user's OneDrive, answering only the calls OneDriveRepository makes.
// An item's id is its path below the folder, Base64url-encoded; the folder itself is "root".
// A token past its expiry (the stand-in sign-in's last field) is refused.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class GraphStub(private val drive: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}/v1.0"

    init {
        server.createContext("/v1.0/me/drive/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun id(file: File) = if (file == drive) "root"
        else Base64.getUrlEncoder().withoutPadding().encodeToString(file.relativeTo(drive).path.toByteArray())

    private fun file(id: String): File? = if (id == "root") drive
        else runCatching { File(drive, String(Base64.getUrlDecoder().decode(id))) }.getOrNull()

    private fun item(file: File) = JSONObject().put("id", id(file)).put("name", file.name).apply {
        if (file != drive) put("parentReference", JSONObject().put("id", id(file.parentFile!!)))
    }

    private fun answer(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }
        if ((token?.substringAfterLast('-')?.toLongOrNull() ?: 0) < System.currentTimeMillis()) {
            return send(exchange, 401, """{"error":{"code":"InvalidAuthenticationToken"}}""".toByteArray())
        }
        val path = exchange.requestURI.path.removePrefix("/v1.0/me/drive/")
        Regex("""root/search\(q='(.*)'\)""").matchEntire(path)?.let { search ->
            val found = drive.walk().filter { it.isFile && search.groupValues[1] in it.name }.map(::item)
            return send(exchange, 200, JSONObject().put("value", JSONArray(found.toList())).toString().toByteArray())
        }
        val byPath = Regex("""items/([^/:]+):/(.+):/content""").matchEntire(path)
        val content = Regex("""items/([^/:]+)/content""").matchEntire(path)
        val meta = Regex("""items/([^/:]+)""").matchEntire(path)
        val found = when {
            byPath != null -> file(byPath.groupValues[1])?.let { File(it, byPath.groupValues[2]) }
            content != null -> file(content.groupValues[1])
            else -> meta?.let { file(it.groupValues[1]) }
        }?.takeIf { it.exists() }
            ?: return send(exchange, 404, """{"error":{"code":"itemNotFound"}}""".toByteArray())
        // Content is sent directly with 200, whereas Graph answers a content request with a 302
        // redirect to a download URL.
        send(exchange, 200, if (meta != null) item(found).toString().toByteArray() else found.readBytes())
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
