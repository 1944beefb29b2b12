// Stand-in for a bidding server (an outside ad service): HTTP on 127.0.0.1 at a free port.
// POST /bid/{path} with {"floor"} answers the price set for that path when it reaches the floor,
// else 204 (no bid); GET /win/{path} and /loss/{path} are recorded as notices.
package bidserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BidServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val prices = ConcurrentHashMap<String, Double>()
    /** Received notices as "win path price" or "loss path reason price". */
    val notices = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun bidUrl(path: String) = "http://127.0.0.1:${server.address.port}/bid/$path"

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split('/')
        val path = parts.getOrElse(2) { "" }
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        var body = ""
        when (parts[1]) {
            "bid" -> {
                val floor = JSONObject(exchange.requestBody.bufferedReader().readText()).optDouble("floor", 0.0)
                val price = prices[path]
                if (price != null && price >= floor) {
                    val base = "http://127.0.0.1:${server.address.port}"
                    body = JSONObject().put("price", price).put("source", path)
                        .put("win", "$base/win/$path?price=\${AUCTION_PRICE}")
                        .put("loss", "$base/loss/$path?reason=\${AUCTION_LOSS}&price=\${AUCTION_PRICE}").toString()
                }
            }
            "win" -> notices.add("win $path ${query["price"]}").also { body = "{}" }
            "loss" -> notices.add("loss $path ${query["reason"]} ${query["price"]}").also { body = "{}" }
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(if (bytes.isEmpty()) 204 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
