// Stand-in for the owner API server (not the real one): a mockwebserver3 Dispatcher with sessions, CSRF and device tokens.
package stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Serves `/owner/api/auth/start` and `/owner/device-token` on 127.0.0.1; anything else is 404. */
class OwnerApiServer : Dispatcher() {
    private class Session(val csrfToken: String) {
        val devices = mutableListOf<Pair<String, String>>()
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    val server = MockWebServer().also { it.dispatcher = this }

    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    /** Each registered (token, platform), over all sessions. */
    fun registered(): List<Pair<String, String>> = sessions.values.flatMap { synchronized(it) { it.devices.toList() } }

    override fun close() = server.close()

    override fun dispatch(request: RecordedRequest): MockResponse = when ("${request.method} ${request.url.encodedPath}") {
        "GET /owner/api/auth/start" -> startSession()
        "POST /owner/device-token" -> registerDevice(request)
        else -> reply(404, false, "Not found")
    }

    private fun startSession(): MockResponse {
        val id = UUID.randomUUID().toString()
        val token = Base64.getEncoder().encodeToString(ByteArray(20).also(random::nextBytes))
        sessions[id] = Session(token)
        return MockResponse.Builder()
            .addHeader("Set-Cookie", "owner_session=$id; Path=/; HttpOnly")
            .addHeader("Set-Cookie", "XSRF-TOKEN=${URLEncoder.encode(token, "UTF-8")}; Path=/")
            .body(JSONObject().put("ok", true).put("csrf_token", token).toString())
            .build()
    }

    private fun registerDevice(request: RecordedRequest): MockResponse {
        val form = parse(request.body?.utf8().orEmpty(), '&')
        val session = parse(request.headers["Cookie"].orEmpty(), ';')["owner_session"]?.let { sessions[it] }
        val sent = listOfNotNull(request.headers["X-CSRF-TOKEN"], request.headers["X-XSRF-TOKEN"], form["_token"])
        if (session == null || session.csrfToken !in sent) return reply(419, false, "CSRF token mismatch.")
        val token = form["token"].orEmpty()
        if (token.isBlank()) return reply(422, false, "The token field is required.")
        synchronized(session) { session.devices += token to form["platform"].orEmpty() }
        return reply(200, true)
    }

    private fun parse(text: String, separator: Char): Map<String, String> =
        text.split(separator).map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }
            .associate { (name, value) -> URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8") }

    private fun reply(code: Int, ok: Boolean, message: String? = null) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(JSONObject().put("ok", ok).putOpt("message", message).toString()).build()
}
