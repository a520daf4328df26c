/*
 * One track sample: latitude, longitude, altitude in metres and a millisecond timestamp.
 */
package pl.allarix.summary

data class FlightTrackPoint(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val timestampMillis: Long
)
