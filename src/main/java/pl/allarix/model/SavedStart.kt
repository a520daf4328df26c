/*
 * Immutable saved start point with position, altitude, safe radius in meters and save time.
 */
package pl.allarix.model

data class SavedStart(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val safeRadiusMeters: Double,
    val savedAtMillis: Long,
)
