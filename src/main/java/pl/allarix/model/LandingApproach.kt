/*
 * Models a landing approach to a field: the field centre, altitude and safe radius, an entry
 * point, and the approach angles, entry height and reference speed. Length and outward bearing are
 * not stored but recomputed by GeoMath from the field centre to the entry point on every read.
 * matches ties an approach to a SavedStart within fixed tolerances, isValid checks every value
 * against inclusive ranges, and fieldPosition turns the field centre into a GeoPosition.
 */
package pl.allarix.model

import kotlin.math.abs
import pl.allarix.calculations.GeoMath

data class LandingApproach(
    val slot: Int,
    val fieldLatitude: Double,
    val fieldLongitude: Double,
    val fieldAltitudeMeters: Double,
    val fieldRadiusMeters: Double,
    val entryLatitude: Double,
    val entryLongitude: Double,
    val lateralAngleDegrees: Double = 20.0,
    val entryHeightMeters: Double = 100.0,
    val verticalAngleDegrees: Double = 10.0,
    val referenceSpeedKmh: Double = 40.0
) {
    /**
     * Recomputed on each access, so changing either point through copy() changes the length too.
     */
    val lengthMeters: Double
        get() = GeoMath.distanceMeters(
            fieldLatitude,
            fieldLongitude,
            entryLatitude,
            entryLongitude
        )

    /**
     * Measured from the field towards the entry point, which is why it points outward.
     */
    val outwardBearingDegrees: Double
        get() = GeoMath.initialBearingDegrees(
            fieldLatitude,
            fieldLongitude,
            entryLatitude,
            entryLongitude
        )

    /**
     * All three tolerances must hold: centres within 25 m, altitudes within 10 m, radii within 1
     * m.
     */
    fun matches(field: SavedStart): Boolean =
        GeoMath.distanceMeters(
            fieldLatitude,
            fieldLongitude,
            field.latitude,
            field.longitude
        ) <= 25.0 &&
            abs(fieldAltitudeMeters - field.altitudeMeters) <= 10.0 &&
            abs(fieldRadiusMeters - field.safeRadiusMeters) <= 1.0

    /**
     * Stops at the first failed check; every range is inclusive.
     */
    fun isValid(): Boolean {
        if (slot !in 1..2) return false
        if (!fieldLatitude.isFinite() || fieldLatitude !in -90.0..90.0) return false
        if (!fieldLongitude.isFinite() || fieldLongitude !in -180.0..180.0) return false
        if (!entryLatitude.isFinite() || entryLatitude !in -90.0..90.0) return false
        if (!entryLongitude.isFinite() || entryLongitude !in -180.0..180.0) return false
        if (!fieldAltitudeMeters.isFinite()) return false
        if (!fieldRadiusMeters.isFinite() || fieldRadiusMeters !in 20.0..10_000.0) return false
        // The entry point must lie beyond the field: radius 20 gives max(100, 30) = 100 m, radius
        // 200 gives 300 m.
        val minLength = maxOf(100.0, fieldRadiusMeters * 1.5)
        if (!lengthMeters.isFinite() || lengthMeters !in minLength..50_000.0) return false
        if (!lateralAngleDegrees.isFinite() || lateralAngleDegrees !in 0.0..45.0) return false
        if (!verticalAngleDegrees.isFinite() || verticalAngleDegrees !in 0.0..40.0) return false
        if (!entryHeightMeters.isFinite() || entryHeightMeters !in 5.0..2_000.0) return false
        if (!referenceSpeedKmh.isFinite() || referenceSpeedKmh !in 10.0..100.0) return false
        return true
    }

    /**
     * The field altitude is kept; the other four arguments are passed as zero.
     */
    fun fieldPosition(): GeoPosition = GeoPosition(
        fieldLatitude,
        fieldLongitude,
        fieldAltitudeMeters,
        0.0,
        0.0,
        0.0,
        0L
    )
}
