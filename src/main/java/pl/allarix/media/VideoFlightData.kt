/*
 * Turns a flight snapshot into the display strings for the video overlay: altitude, its reference
 * label, speed and elapsed flight time. A dash placeholder replaces any value that is missing or
 * stale.
 */
package pl.allarix.media

import java.util.Locale
import kotlin.math.roundToInt
import pl.allarix.model.FlightSnapshot

data class VideoFlightData(
    val altitude: String,
    val altitudeReference: String,
    val speed: String,
    val flightTime: String
) {
    companion object {
        fun from(snapshot: FlightSnapshot, options: CameraOptions, nowMillis: Long): VideoFlightData {
            val position = snapshot.ownPosition
                ?.takeIf { snapshot.gpsActive && nowMillis - it.timestampMillis in -2_000L..15_000L }
            val rawAltitude = position?.altitudeMeters?.takeIf(Double::isFinite)
            val altitude = if (options.relativeAltitude) {
                val base = snapshot.settings.savedStart?.altitudeMeters?.takeIf(Double::isFinite)
                // Both values are needed; a fix at 512 m with a saved start at 480 m shows "32 m".
                if (rawAltitude == null || base == null) null else rawAltitude - base
            } else {
                rawAltitude
            }
            val speed = position?.speedMetersPerSecond
                ?.takeIf { it.isFinite() && it >= 0 }
                ?.times(3.6)
            // Outside a flight the clock shows 00:00:00. During a flight with no recorded start
            // time it shows "—:—:—", and a start time in the future counts as zero.
            val seconds = if (snapshot.settings.flightActive) {
                snapshot.activeFlightStartedAtMillis
                    ?.let { ((nowMillis - it).coerceAtLeast(0L)) / 1_000L }
            } else {
                0L
            }
            return VideoFlightData(
                altitude = altitude?.let { "${it.roundToInt()} m" } ?: "— m",
                altitudeReference = if (options.relativeAltitude) "REL" else "m n.p.m.",
                speed = speed?.let { "${it.roundToInt()} km/h" } ?: "— km/h",
                flightTime = seconds?.let {
                    // 3725 s splits into 1 h, 2 min and 5 s, giving "01:02:05".
                    val hours = it / 3600
                    val minutes = (it / 60) % 60
                    val rest = it % 60
                    String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, rest)
                } ?: "—:—:—"
            )
        }
    }
}
