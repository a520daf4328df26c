/*
 * Holds one location fix with altitude, speed, heading, accuracy and timestamp; vertical accuracy
 * is optional and defaults to null.
 */
package pl.allarix.model

data class GeoPosition(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val speedMetersPerSecond: Double,
    val headingDegrees: Double,
    val accuracyMeters: Double,
    val timestampMillis: Long,
    val verticalAccuracyMeters: Double? = null
)
