/*
 * Stand-in for the community API server (the residents' backend, not to be had here). It serves
 * GET /resident/api/v1/Giga/GetCurrentSubId on a loopback port and answers {"data":{"subId":…}}
 * with the sub id recorded for the unit that GIGACommunityUnitId names, or an empty one when none
 * is. The app reaches it when the system property community.api.host is set to its url.
 */
package communityapi

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class CommunityApiServer : AutoCloseable {
    private val subIds = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/resident/api/v1/Giga/GetCurrentSubId") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .map { it.split('=', limit = 2) }
                .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            val subId = subIds[query["GIGACommunityUnitId"]].orEmpty()
            val body = JSONObject().put("data", JSONObject().put("subId", subId)).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Records the sub id that the unit's member currently uses.
     */
    fun setSubId(unitId: String, subId: String) {
        subIds[unitId] = subId
    }

    override fun close() = server.stop(0)
}
