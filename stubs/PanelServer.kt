// Stand-in for the panel's HTTP API, which can't be had here: a small server on this machine
// (JDK HttpServer, loopback, a free port) that keeps its users, tokens, codes, notices and tickets
// in memory and answers each call from that state. Subscriptions are Clash YAML.
package com.ralvovio.stubs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class PanelServer {
    class Account(val id: Long, val email: String, var password: String, val nickname: String?, val planLevel: Int,
                  val expireAt: Long, val trafficTotal: Long, var trafficUsed: Long, val unlimited: Boolean = false) {
        fun mayUse() = planLevel > 0 && (unlimited || expireAt > System.currentTimeMillis()) && trafficUsed < trafficTotal
    }

    class Proxy(val name: String, val server: String, val port: Int, val type: String)

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url = "http://localhost:${server.address.port}"

    val accounts = mutableListOf(
        Account(1, "vip@example.com", "secret", "Vip", 2, System.currentTimeMillis() + 30 * DAY, 100 * GB, 10 * GB),
        Account(2, "free@example.com", "secret", null, 0, 0, 0, 0),
    )
    val proxies = mutableListOf(Proxy("HK 01", "hk1.example.net", 443, "ss"), Proxy("US 01", "us1.example.net", 8388, "ss"))
    val freeProxies = mutableListOf(Proxy("Free 01", "free1.example.net", 443, "ss"))
    /** Node info: names in order with their class; "JP 01" has no proxy, so the app shows a placeholder. */
    val nodeInfo = mutableListOf("US 01" to 2, "HK 01" to 1, "Free 01" to 0, "JP 01" to 3)
    val config = JSONObject(mapOf("freeEnabled" to true, "loginlessUrls" to listOf("/sub/free?lt=1"), "signInCaptcha" to 0,
        "checkinCaptcha" to 0, "notificationType" to 1, "serviceButton" to false, "reloadLines" to false, "animators" to emptyList<Any>()))
    val notices = mutableListOf(mapOf("id" to 1, "title" to "Welcome", "content" to "New lines in Hong Kong"))
    val tickets = mutableMapOf(1L to mutableListOf(Ticket(7, "Slow line", mutableListOf("It is slow", "We moved you"))))
    val codes = mutableMapOf<String, String>()
    /** The host of the subscription links, and the other API hosts the app may try. */
    var subHost = "localhost"
    var hosts = listOf("localhost")
    /** Paths to answer with a 500, to try the app's fallbacks. */
    val failing = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, Account>()

    class Ticket(val id: Long, val subject: String, val replies: MutableList<String>)

    fun start(): PanelServer = apply {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 200, JSON.toJSONString(mapOf("code" to 1, "msg" to (e.message ?: e.toString()))))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path in failing) return send(exchange, 500, "")
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isEmpty()) JSONObject() else JSON.parseObject(it) }
        val account = tokens[exchange.requestHeaders.getFirst("Authorization")]
        fun user() = account ?: throw IllegalStateException("Please sign in")
        if (path.startsWith("/sub/")) {
            // An account's own subscription lists the paid proxies only while its plan may use them.
            val list = if (path == "/sub/free") freeProxies
                else accounts.firstOrNull { "/sub/u${it.id}" == path }?.let { if (it.mayUse()) proxies else emptyList() }
            return send(exchange, if (list == null) 404 else 200, list.orEmpty().joinToString(", ", "proxies: [", "]\n") {
                "{name: \"${it.name}\", type: ${it.type}, server: ${it.server}, port: ${it.port}}"
            })
        }
        val ticketPath = Regex("/api/tickets/([^/]+)(/replies)?").matchEntire(path)
        val data: Any? = when {
            path == "/api/login" -> {
                val found = accounts.firstOrNull { it.email == body.getString("email") }
                if (found == null || found.password != body.getString("password")) throw IllegalStateException("Wrong e-mail or password")
                val token = UUID.randomUUID().toString()
                tokens[token] = found
                mapOf("token" to token, "user" to userJson(found), "msg" to "Signed in")
            }
            path == "/api/user" -> userJson(user())
            path == "/api/config" -> config
            path == "/api/hosts" -> hosts
            path == "/api/token" -> mapOf("token" to "guest-" + UUID.randomUUID())
            path == "/api/nodeinfo" -> mapOf("nodeinfo" to nodeInfo.map { mapOf("name" to it.first, "class" to it.second) })
            path == "/api/notices" -> notices
            path == "/api/tickets" -> tickets[user().id].orEmpty().map { mapOf("id" to it.id, "subject" to it.subject, "status" to 0) }
            ticketPath != null -> {
                val ticket = tickets[user().id].orEmpty().firstOrNull { it.id.toString() == ticketPath.groupValues[1] }
                    ?: throw IllegalStateException("No such ticket")
                if (ticketPath.groupValues[2].isEmpty()) mapOf("id" to ticket.id, "subject" to ticket.subject, "status" to 0)
                else ticket.replies.mapIndexed { i, text -> mapOf("id" to i + 1, "message" to text, "fromAdmin" to (i % 2 == 1)) }
            }
            path == "/api/checkin" -> {
                user().trafficUsed = maxOf(0, user().trafficUsed - GB)
                mapOf("traffic" to GB, "msg" to "Checked in")
            }
            path == "/api/code" -> {
                codes[body.getString("email")] = (100000..999999).random().toString()
                mapOf("msg" to "Code sent")
            }
            path == "/api/reset" -> {
                val found = accounts.firstOrNull { it.email == body.getString("email") }
                if (found == null || codes[found.email] != body.getString("code")) throw IllegalStateException("Wrong code")
                found.password = body.getString("password")
                codes.remove(found.email)
                mapOf("msg" to "Password changed")
            }
            else -> return send(exchange, 404, JSON.toJSONString(mapOf("code" to 404, "msg" to "Not found")))
        }
        send(exchange, 200, JSON.toJSONString(mapOf("code" to 0, "msg" to "ok", "data" to data)))
    }

    private fun userJson(account: Account) = mapOf(
        "id" to account.id, "email" to account.email, "nickname" to account.nickname, "planLevel" to account.planLevel,
        "expireAt" to account.expireAt, "trafficTotal" to account.trafficTotal, "trafficUsed" to account.trafficUsed,
        "unlimited" to account.unlimited,
        "subLink" to mapOf("clash" to "http://$subHost:${server.address.port}/sub/u${account.id}"),
    )

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val GB = 1024L * 1024 * 1024
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
