// Stand-in for Google's legacy FCM send endpoint, https://fcm.googleapis.com/fcm/send: a small
// HTTP server on the loopback interface that checks a send request as the endpoint does,
// answers like it and records each accepted request. Point the app at start()'s URL (the
// "fcm.api" system property that NotificationSender reads).
package com.google.firebase.messaging

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicLong

class FcmSendServer(private val serverKey: String) {

    /** One accepted send: the message id answered, the request headers and the parsed body. */
    class Request(
        val messageId: Long,
        /** Header name (case-insensitive lookup) to its first value. */
        val headers: Map<String, String>,
        val body: JSONObject
    )

    private val accepted = Collections.synchronizedList(ArrayList<Request>())
    private val nextMessageId = AtomicLong(System.currentTimeMillis() * 1000)
    private var server: HttpServer? = null

    /** The requests accepted so far, oldest first. */
    val requests: List<Request>
        get() = synchronized(accepted) { ArrayList(accepted) }

    /** Starts listening on 127.0.0.1 on a free port; returns the URL to send to. */
    @Synchronized
    fun start(): String {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext(PATH) { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return url()
    }

    /** The URL to send to; only while started. */
    @Synchronized
    fun url(): String {
        val http = checkNotNull(server) { "not started" }
        return "http://127.0.0.1:${http.address.port}$PATH"
    }

    /** Stops listening. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != PATH) return reply(exchange, 404, "text/plain", "Not Found")
        if (exchange.requestMethod != "POST") {
            exchange.responseHeaders.add("Allow", "POST")
            return reply(exchange, 405, "text/plain", "Method Not Allowed")
        }
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        if (serverKey.isEmpty() || authorization != "key=$serverKey") {
            return reply(exchange, 401, "text/html", "<HTML><BODY><H1>Unauthorized</H1><H2>Error 401</H2></BODY></HTML>")
        }
        val contentTypes = exchange.requestHeaders["Content-Type"].orEmpty()
        // Only JSON bodies are accepted here, but the real legacy endpoint also takes form-encoded
        // plain-text requests.
        if (contentTypes.isEmpty() || !contentTypes.all { it.trim().lowercase().startsWith("application/json") }) {
            return reply(exchange, 400, "text/plain", "Content-Type must be application/json, got $contentTypes")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return reply(exchange, 400, "text/plain", "JSON_PARSING_ERROR: ${e.message}")
        }
        // A "to" string is required here, but the real legacy endpoint also accepts
        // registration_ids or condition as the target.
        if (body.opt("to") !is String) return reply(exchange, 400, "text/plain", "Field \"to\" must be a JSON string")
        // "data" is required here, but the real endpoint also accepts a message that has only a
        // notification payload.
        if (body.opt("data") !is JSONObject) return reply(exchange, 400, "text/plain", "Field \"data\" must be a JSON object")

        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        for ((name, values) in exchange.requestHeaders) if (values.isNotEmpty()) headers[name] = values[0]
        val messageId = nextMessageId.incrementAndGet()
        accepted.add(Request(messageId, Collections.unmodifiableMap(headers), body))
        // Only message_id is answered, the form the real endpoint uses for a topic send; for
        // device tokens it answers multicast_id, success, failure, canonical_ids and results.
        reply(exchange, 200, "application/json; charset=UTF-8", JSONObject().put("message_id", messageId).toString())
    }

    private fun reply(exchange: HttpExchange, status: Int, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The path the real endpoint serves. */
        const val PATH = "/fcm/send"
    }
}
