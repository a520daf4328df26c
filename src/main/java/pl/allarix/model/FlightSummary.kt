/*
 * Records a flight's file reference, its start and end times, and its altitude, speed and distance
 * figures.
 */
package pl.allarix.model

data class FlightSummary(
    val title: String,
    val fileName: String,
    val fileUri: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val maximumAltitudeMeters: Double,
    val maximumSpeedKmh: Double,
    val averageSpeedKmh: Double,
    val distanceMeters: Double
)
