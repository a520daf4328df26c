/*
 * A pilot's reported position and status; the receive time defaults to the position's timestamp.
 */
package pl.allarix.model

data class PilotPosition(
    val pilotId: String,
    val pilotName: String,
    val position: GeoPosition,
    val status: PilotStatus,
    val receivedAtMillis: Long = position.timestampMillis,
    val appVersion: String = "",
    val showOnLiveMap: Boolean = true
)
