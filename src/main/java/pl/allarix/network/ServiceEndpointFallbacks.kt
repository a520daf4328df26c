/*
 * Builds ordered lists of endpoints to try for API, download, LiveKit and MQTT connections, with
 * the primary endpoint first and a fallback second. Each candidate function parses the input with
 * java.net.URI. A fallback copy is made through replaceHost only when the host matches a known
 * primary host; any other endpoint comes back alone. shouldTryFallback tells the caller whether a
 * failure justifies moving on to the next candidate. The object holds no state, so the calls can
 * be made in any order.
 */
package pl.allarix.network

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException

object ServiceEndpointFallbacks {
    const val API_FALLBACK_HOST = "api.backup-host.example"

    const val DOWNLOAD_FALLBACK_HOST = "app.backup-host.example"

    const val LIVEKIT_FALLBACK_HOST = "rtc.backup-host.example"

    const val MQTT_FALLBACK_HOST = "mqtt.backup-host.example"

    fun apiCandidates(endpoint: String): List<String> =
        candidates(endpoint, "api.flightapp.example", API_FALLBACK_HOST)

    fun downloadCandidates(endpoint: String): List<String> {
        // A parse failure or a URI without a host gives an empty string, which matches neither
        // name, so the endpoint is returned alone.
        val primaryHost = runCatching { URI(endpoint).host.orEmpty() }.getOrDefault("")

        return if (primaryHost.equals("flightapp.example", ignoreCase = true) ||
            primaryHost.equals("www.flightapp.example", ignoreCase = true)
        ) {
            distinct(endpoint, replaceHost(endpoint, DOWNLOAD_FALLBACK_HOST))
        } else {
            listOf(endpoint)
        }
    }

    // The LiveKit server is switched to its fallback only when the API itself runs on the fallback host.
    fun liveKitUrlForApiEndpoint(serverUrl: String, apiEndpoint: String): String {
        // An unparseable endpoint gives null here, and Kotlin's nullable equals then returns
        // false, so serverUrl is kept.
        val apiHost = runCatching { URI(apiEndpoint).host }.getOrNull()
        return if (apiHost.equals(API_FALLBACK_HOST, ignoreCase = true)) {
            replaceHost(serverUrl, LIVEKIT_FALLBACK_HOST)
        } else {
            serverUrl
        }
    }

    /**
     * This takes a bare hostname, not a URL; the match ignores case, but the caller's casing is
     * kept in the result.
     */
    fun mqttHosts(primaryHost: String): List<String> =
        if (primaryHost.equals("mqtt.flightapp.example", ignoreCase = true)) {
            listOf(primaryHost, MQTT_FALLBACK_HOST).distinct()
        } else {
            listOf(primaryHost)
        }

    // Walks the whole cause chain looking for a connectivity failure.
    fun shouldTryFallback(error: IOException): Boolean =
        generateSequence<Throwable>(error) { it.cause }
            .any {
                // Timeouts count as connectivity failures too; a chain that holds only other
                // IOException types returns false.
                it is UnknownHostException ||
                    it is ConnectException ||
                    it is NoRouteToHostException ||
                    it is SocketTimeoutException
            }

    private fun candidates(endpoint: String, primaryHost: String, fallbackHost: String): List<String> {
        val host = runCatching { URI(endpoint).host }.getOrNull()
        return if (host.equals(primaryHost, ignoreCase = true)) {
            // replaceHost returns the original on failure, so a failed swap collapses into a
            // single entry after distinct.
            distinct(endpoint, replaceHost(endpoint, fallbackHost))
        } else {
            listOf(endpoint)
        }
    }

    private fun distinct(primary: String, fallback: String): List<String> =
        listOf(primary, fallback).filter { it.isNotBlank() }.distinct()

    // Returns the original value unchanged when it cannot be parsed as a URI.
    private fun replaceHost(value: String, replacementHost: String): String =
        runCatching {
            URI(value).let {
                // The seven-argument constructor keeps the scheme, user info and port; an absent
                // port (-1) stays absent. The path, query and fragment follow as given, so their
                // percent-escapes are kept.
                URI(
                    it.scheme,
                    it.userInfo,
                    replacementHost,
                    it.port,
                    null,
                    null,
                    null,
                ).toString() + it.rawPath.orEmpty() + (it.rawQuery?.let { query -> "?$query" } ?: "") +
                    (it.rawFragment?.let { fragment -> "#$fragment" } ?: "")
            }
        }.getOrDefault(value)
}
