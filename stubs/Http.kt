// Stand-in support: a small loopback HTTP server shared by PanelStub and XtreamStub (not part of the app).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.Executors

/** One request as the stand-ins see it. */
class Call(val exchange: HttpExchange) {
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
}

class Reply(val status: Int, val type: String, val bytes: ByteArray) {
    constructor(status: Int, type: String, text: String) : this(status, type, text.toByteArray())
}

/** Serves [handle] on 127.0.0.1:[port] (0 picks a free port) and records each path asked for. */
abstract class LoopbackServer(private val port: Int) {
    private var server: HttpServer? = null
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val boundPort: Int get() = server?.address?.port ?: port
    val url: String get() = "http://127.0.0.1:$boundPort/"

    abstract fun handle(call: Call): Reply

    fun start(): LoopbackServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { ex ->
                val reply = try {
                    val call = Call(ex)
                    requests += ex.requestURI.toString()
                    handle(call)
                } catch (e: Exception) {
                    Reply(500, "text/plain", e.toString())
                }
                ex.responseHeaders.add("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
                if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
                ex.close()
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
