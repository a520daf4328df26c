/*
 * Holds one immutable view of the flight state, combining settings, own position and trail, other
 * pilots, connection state and messages.
 */
package pl.allarix.model

/**
 * Only settings is required; other fields default to null, empty, zero, false or OFFLINE.
 */
data class FlightSnapshot(
    val settings: AppSettings,
    val ownPosition: GeoPosition? = null,
    val ownFlightTrail: List<GeoPosition> = emptyList(),
    val activeFlightStartedAtMillis: Long? = null,
    val activeFlightDistanceMeters: Double = 0.0,
    val pilots: List<PilotPosition> = emptyList(),
    val mqttState: MqttConnectionState = MqttConnectionState.OFFLINE,
    val gpsActive: Boolean = false,
    val message: String? = null,
    val incomingQuickMessage: QuickMessage? = null
)
