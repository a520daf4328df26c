/*
 * Altitude above mean sea level in meters, NaN when unknown, with optional accuracy.
 */
package pl.allarix.location

data class MslAltitude(
    val meters: Double,
    val accuracyMeters: Double?,
)
