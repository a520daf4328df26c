// Stand-in for the app's own API server (the real one can't be had): a local HTTP server whose licence answer always refuses. It also issues group voice room tokens (POST /voice/token) and stands in for the OpenAir airspace source (GET /openair).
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

    /** The JVM system property the app reads the OpenAir source address from (ui/MainActivity.kt). */
    const val OPENAIR_PROPERTY = "allarix.openair.url"

    /** The OpenAir file served at /openair: a small made-up file in the source's format. */
    @Volatile
    var openAirFile: String = SAMPLE_OPENAIR
    private var previousOpenAirSource: String? = null

    private var server: HttpServer? = null
    private var previousEndpoint: String? = null

    /**
     * Starts on a free port of the loopback interface (once per JVM) and points the app at it through
     * [ENDPOINT_PROPERTY]; returns the endpoint.
     */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { created ->
            created.createContext("/license/check") { exchange -> answer(exchange, ::licenseCheck) }
            created.createContext("/openair", ::serveOpenAir)
            created.createContext("/voice/token") { exchange -> answer(exchange, ::voiceToken) }
            created.start()
            server = created
            previousEndpoint = System.getProperty(ENDPOINT_PROPERTY)
            previousOpenAirSource = System.getProperty(OPENAIR_PROPERTY)
        }
        val endpoint = "http://127.0.0.1:${running.address.port}"
        System.setProperty(ENDPOINT_PROPERTY, endpoint)
        System.setProperty(OPENAIR_PROPERTY, "$endpoint/openair")
        return endpoint
    }

    /** Stops the server and gives the property back its value from before start. */
    @Synchronized
    fun stop() {
        server?.stop(0) ?: return
        server = null
        previousEndpoint?.let { System.setProperty(ENDPOINT_PROPERTY, it) } ?: System.clearProperty(ENDPOINT_PROPERTY)
        previousOpenAirSource?.let { System.setProperty(OPENAIR_PROPERTY, it) } ?: System.clearProperty(OPENAIR_PROPERTY)
    }

    /** The handler gets the request's JSON body and gives the HTTP status and the JSON answer. */
    private fun answer(exchange: HttpExchange, handler: (JSONObject) -> Pair<Int, JSONObject>) {
        val (status, body) = try {
            if (exchange.requestMethod != "POST") 405 to JSONObject().put("message", "Dozwolona jest tylko metoda POST.")
            else handler(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }))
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

    private fun serveOpenAir(exchange: HttpExchange) {
        val bytes = openAirFile.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        if (exchange.requestMethod != "GET") {
            exchange.sendResponseHeaders(405, -1)
        } else {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private const val SAMPLE_OPENAIR = """* Stand-in OpenAir source
* File created at 2025-03-01T08:00:00
AC R
AN EP R-STANDIN
AL GND
AH 2000ft AMSL
V X=52:04:00 N 019:28:00 E
DC 2
AC D
AN STANDIN CTR
AL GND
AH FL65
DP 52:10:00 N 019:20:00 E
DP 52:10:00 N 019:40:00 E
DP 52:00:00 N 019:40:00 E
DP 52:00:00 N 019:20:00 E
"""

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
