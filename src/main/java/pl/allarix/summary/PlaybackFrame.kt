/*
 * One playback step: a track point with heading, speed, elapsed time, distance and bank.
 */
package pl.allarix.summary

data class PlaybackFrame(
    val point: FlightTrackPoint,
    val headingDegrees: Double,
    val speedKmh: Double,
    val elapsedFlightMillis: Long,
    val distanceMeters: Double,
    val bankDegrees: Float,
    val sourcePointIndex: Int,
)
