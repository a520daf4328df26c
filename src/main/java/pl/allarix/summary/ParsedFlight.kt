/*
 * Holds one parsed flight track with its time span, altitude, speed and distance statistics.
 */
package pl.allarix.summary

import kotlin.math.max

data class ParsedFlight(
    val title: String,
    val sourceFileName: String,
    val points: List<FlightTrackPoint>,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val averageAltitudeMeters: Double,
    val minimumAltitudeMeters: Double,
    val maximumAltitudeMeters: Double,
    val averageSpeedKmh: Double,
    val maximumSpeedKmh: Double,
    val distanceMeters: Double,
    val nearbyPilotTracks: List<NearbyPilotTrack> = emptyList(),
) {
    /**
     * Clamped to zero when the end precedes the start.
     */
    val durationMillis: Long get() = max(0L, endedAtMillis - startedAtMillis)
    /**
     * Drops only the last extension; a name like ".kml" leaves a blank base, which becomes "Lot".
     */
    val outputBaseName: String get() = sourceFileName.substringBeforeLast('.').ifBlank { "Lot" }
}
