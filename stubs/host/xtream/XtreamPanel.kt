/*
 * Stand-in for an Xtream Codes panel (the IPTV provider's server, which can't be had here): a small
 * HTTP server on 127.0.0.1 built on the JDK's com.sun.net.httpserver. player_api.php answers the
 * login with user_info computed from stubs/data/xtream-accounts.json, refusing wrong logins with
 * auth 0 as a panel does. Content is served from stubs/data/xtream-catalogue.json through `routes`
 * (by the first path segment) and `actions` (player_api.php's action=...).
 * Tests start it on a free port; a person starts it with main() (see README.md).
 */
package xtream

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class XtreamPanel(private val dataDir: File = File("stubs/data")) : AutoCloseable {

    class Reply(val code: Int, val contentType: String, val body: ByteArray) {
        companion object {
            fun json(value: Any) = Reply(200, "application/json", value.toString().toByteArray())
            fun notFound() = Reply(404, "text/plain", "Not Found".toByteArray())
        }
    }

    /** An account of the account file, with the request's query. */
    class Login(val account: JSONObject, val query: Map<String, String>)

    /** Handlers by the first segment of the request path. */
    val routes = ConcurrentHashMap<String, (HttpExchange, Map<String, String>) -> Reply>()

    /** player_api.php's actions by name, answered for a known login only. */
    val actions = ConcurrentHashMap<String, (Login) -> Reply>()

    /** Streams open per user, reported as active_cons. */
    val activeConnections = ConcurrentHashMap<String, Int>()

    /** Milliseconds between the 64 KiB pieces of a body, as on a slow line; 0 sends it at once. */
    @Volatile var chunkDelayMs = 0L

    private var server: HttpServer? = null

    /** http://127.0.0.1:port, once started. */
    val url: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    init {
        routes["player_api.php"] = { _, query -> playerApi(query) }
        serveLiveContent()
        serveVodContent()
        serveSeriesContent()
    }

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    fun start(port: Int = 0): XtreamPanel {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    /** A data file of stubs/data, read at each use so that edits show at once. */
    fun readData(name: String): String = File(dataDir, name).readText()

    fun catalogue() = JSONObject(readData("xtream-catalogue.json"))

    private fun answer(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        val segment = exchange.requestURI.path.trim('/').substringBefore('/')
        val reply = routes[segment]?.invoke(exchange, query) ?: Reply.notFound()
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        for (start in reply.body.indices step 65_536) {
            if (start > 0) Thread.sleep(chunkDelayMs)
            exchange.responseBody.write(reply.body, start, minOf(65_536, reply.body.size - start))
            exchange.responseBody.flush()
        }
    }

    private fun playerApi(query: Map<String, String>): Reply {
        val account = findAccount(query["username"], query["password"])
            ?: return Reply.json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val action = query["action"] ?: return Reply.json(JSONObject().put("user_info", userInfo(account)))
        return actions[action]?.invoke(Login(account, query)) ?: Reply.notFound()
    }

    internal fun findAccount(username: String?, password: String?): JSONObject? {
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return null
        val accounts = JSONArray(readData("xtream-accounts.json"))
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == username && it.getString("password") == password }
    }

    /** The login's user_info, its dates counted in days from now as the account file gives them. */
    private fun userInfo(account: JSONObject): JSONObject {
        val now = System.currentTimeMillis() / 1000L
        val username = account.getString("username")
        val expDate = if (account.has("expires_in_days")) now + account.getLong("expires_in_days") * DAY else null
        val status = when {
            account.getString("status") != "Active" -> account.getString("status")
            expDate != null && expDate <= now -> "Expired"
            else -> "Active"
        }
        return JSONObject()
            .put("username", username)
            .put("password", account.getString("password"))
            .put("auth", 1)
            .put("status", status)
            .put("exp_date", expDate?.toString() ?: JSONObject.NULL)
            .put("created_at", (now - account.getLong("created_days_ago") * DAY).toString())
            .put("max_connections", account.getInt("max_connections").toString())
            .put("active_cons", (activeConnections[username] ?: 0).toString())
            .put("is_trial", if (account.optBoolean("is_trial")) "1" else "0")
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        private const val DAY = 86_400L

        /** Serves until stopped: on the port given as the first argument, 8080 by default. */
        @JvmStatic
        fun main(args: Array<String>) {
            val panel = XtreamPanel().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Xtream stand-in at ${panel.url} (accounts: stubs/data/xtream-accounts.json)")
            Thread.currentThread().join()
        }
    }
}
