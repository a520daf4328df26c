/*
 * Where MqttGateway connects and what it sends with. The production broker is the app's MQTT host
 * with its fallback (ServiceEndpointFallbacks.mqttHosts), always over TLS on port 8883. The JVM
 * system properties allarix.mqtt.uris (comma-separated), allarix.mqtt.username and
 * allarix.mqtt.password replace them, e.g. to reach a broker on this machine. Without credentials
 * the client is not configured and stays offline. Every app publishes and subscribes on the one
 * position topic.
 */
package pl.allarix.config

import pl.allarix.network.ServiceEndpointFallbacks

object MqttConfig {
    const val HOST = "mqtt.flightapp.example"
    const val PORT = 8883
    const val POSITION_TOPIC = "FlightData/POSITION"

    val serverUris: List<String>
        get() = System.getProperty("allarix.mqtt.uris")
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: ServiceEndpointFallbacks.mqttHosts(HOST).map { "ssl://$it:$PORT" }

    val USERNAME: String
        get() = System.getProperty("allarix.mqtt.username").orEmpty()

    val PASSWORD: String
        get() = System.getProperty("allarix.mqtt.password").orEmpty()

    val isConfigured: Boolean
        get() = serverUris.isNotEmpty() && USERNAME.isNotBlank() && PASSWORD.isNotBlank()

    fun publishTopic(pilotId: String): String = POSITION_TOPIC
}
