// Stand-in for the app's own API server (the real one can't be had): a local HTTP server with one handler per path; its licence answer always refuses.
package standin.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

object ApiStandInServer {
    /** The JVM system property the app reads its API endpoint from (network/AppApiClient.kt). */
    const val ENDPOINT_PROPERTY = "allarix.api.endpoint"

    /** A handler gets the request's JSON body and gives the HTTP status and the JSON answer. */
    fun interface Handler {
        fun handle(request: JSONObject): Pair<Int, JSONObject>
    }

    private val handlers = linkedMapOf<String, Handler>(
        "/license/check" to Handler(::licenseCheck),
        "/voice/token" to Handler(::voiceToken),
    )
    private var server: HttpServer? = null
    private var previousEndpoint: String? = null

    /** Adds or replaces the handler of one path; works before and after start. */
    @Synchronized
    fun handle(path: String, handler: Handler) {
        handlers[path] = handler
        server?.createContext(path) { exchange -> answer(exchange, handler) }
    }

    /**
     * Starts on a free port of the loopback interface (once per JVM) and points the app at it through
     * [ENDPOINT_PROPERTY]; returns the endpoint.
     */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { created ->
            handlers.forEach { (path, handler) -> created.createContext(path) { exchange -> answer(exchange, handler) } }
            created.start()
            server = created
            previousEndpoint = System.getProperty(ENDPOINT_PROPERTY)
        }
        val endpoint = "http://127.0.0.1:${running.address.port}"
        System.setProperty(ENDPOINT_PROPERTY, endpoint)
        return endpoint
    }

    /** Stops the server and gives the property back its value from before start. */
    @Synchronized
    fun stop() {
        server?.stop(0) ?: return
        server = null
        previousEndpoint?.let { System.setProperty(ENDPOINT_PROPERTY, it) } ?: System.clearProperty(ENDPOINT_PROPERTY)
    }

    private fun answer(exchange: HttpExchange, handler: Handler) {
        val (status, body) = try {
            if (exchange.requestMethod != "POST") 405 to JSONObject().put("message", "Dozwolona jest tylko metoda POST.")
            else handler.handle(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }))
        } catch (error: JSONException) {
            400 to JSONObject().put("message", "Niepoprawne zapytanie: ${error.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The licence of the device in the request: no licence can be had here, so every device is refused. */
    private fun licenseCheck(request: JSONObject): Pair<Int, JSONObject> {
        val deviceId = request.optString("deviceId")
        if (deviceId.isBlank()) return 400 to JSONObject().put("message", "Brak identyfikatora urządzenia.")
        return 200 to JSONObject()
            .put("deviceId", deviceId)
            .put("allowed", false)
            .put("status", "NO_LICENSE")
            .put("expiresAtMillis", 0L)
            .put("message", "Urządzenie $deviceId nie ma aktywnej licencji AllaRix Voice.")
    }

    /** Signs the room tokens; made anew in each JVM. */
    private val tokenKey = ByteArray(32).also(SecureRandom()::nextBytes)

    /**
     * A group voice room token: a LiveKit access token (JWT, HS256 with this server's key) letting the identity in
     * the request join the room in it for 6 hours, and the LiveKit address, which is this server's own.
     */
    private fun voiceToken(request: JSONObject): Pair<Int, JSONObject> {
        val room = request.optString("room")
        val identity = request.optString("identity")
        if (!Regex("^[a-z0-9-]{1,63}$").matches(room) || identity.isBlank()) {
            return 400 to JSONObject().put("message", "Brak nazwy pokoju lub uczestnika.")
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
        val now = System.currentTimeMillis() / 1000
        val unsigned = part(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." + part(
            JSONObject()
                .put("sub", identity)
                .put("name", request.optString("name").ifBlank { identity })
                .put("nbf", now)
                .put("exp", now + 6 * 3600)
                .put("video", JSONObject().put("room", room).put("roomJoin", true))
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenKey, "HmacSHA256")) }
        val token = unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray(Charsets.UTF_8)))
        val url = System.getProperty(ENDPOINT_PROPERTY).orEmpty().replaceFirst("http", "ws")
        return 200 to JSONObject().put("url", url).put("token", token)
    }
}
