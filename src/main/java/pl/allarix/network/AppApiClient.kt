/*
 * Sends JSON requests to the app's own API. The endpoint is the production one unless the JVM system
 * property allarix.api.endpoint names another (runs and tests point it at the local stand-in). Each
 * request goes to the candidates of ServiceEndpointFallbacks.apiCandidates in turn, moving on only
 * when shouldTryFallback calls the failure a connectivity one.
 */
package pl.allarix.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object AppApiClient {
    const val ENDPOINT_PROPERTY = "allarix.api.endpoint"
    private const val PRODUCTION_ENDPOINT = "https://api.flightapp.example"
    private const val TIMEOUT_MILLIS = 10_000

    val endpoint: String
        get() = System.getProperty(ENDPOINT_PROPERTY)?.takeIf { it.isNotBlank() } ?: PRODUCTION_ENDPOINT

    /** Blocking: call off the main thread. Throws IOException when no candidate gives a JSON answer. */
    fun post(path: String, body: JSONObject): JSONObject {
        var lastError: IOException? = null
        for (candidate in ServiceEndpointFallbacks.apiCandidates(endpoint)) {
            try {
                return request(candidate.trimEnd('/') + path, body)
            } catch (error: IOException) {
                lastError = error
                if (!ServiceEndpointFallbacks.shouldTryFallback(error)) throw error
            }
        }
        throw lastError ?: IOException("Brak adresu serwera")
    }

    internal fun request(url: String, body: JSONObject): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // An error status may still carry the server's JSON message.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            return try {
                JSONObject(text)
            } catch (error: JSONException) {
                throw IOException("HTTP $code", error)
            }
        } finally {
            connection.disconnect()
        }
    }
}
