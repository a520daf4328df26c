/*
 * Computes the geometry of a landing approach: a lateral corridor widening outward from the field,
 * a height band around a straight slope rising from the field to the entry height, and where an
 * aircraft position sits relative to both. deviation ties these together by deriving the
 * along-track distance and passing it to heightRange, then normalising the errors against corridor
 * half-width and band tolerance.
 */
package pl.allarix.calculations

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan
import pl.allarix.model.GeoPosition
import pl.allarix.model.LandingApproach

object ApproachGeometry {
    const val DESCENT_WARNING_METERS_PER_SECOND = 1.8

    fun slopeDegrees(profile: LandingApproach): Double =
        Math.toDegrees(atan2(profile.entryHeightMeters, profile.lengthMeters))

    /**
     * Vertical speed needed to hold the slope at a ground speed, e.g. 36 km/h is 10 m/s, and with
     * 100 m height over 1000 m length gives 1.0 m/s, under the 1.8 m/s warning.
     */
    fun descentMetersPerSecond(profile: LandingApproach, speedKmh: Double = profile.referenceSpeedKmh): Double =
        speedKmh / 3.6 * profile.entryHeightMeters / profile.lengthMeters

    fun exceedsDescentWarning(profile: LandingApproach): Boolean =
        descentMetersPerSecond(profile) > DESCENT_WARNING_METERS_PER_SECOND

    fun alongTrackMeters(deviation: ApproachDeviation): Double =
        maxOf(0.0, deviation.distanceMeters * cos(Math.toRadians(deviation.bearingErrorDegrees)))

    /**
     * Lower and upper limits tilt the slope by half the vertical angle; the lower angle floors at
     * zero and the upper is capped at 80° so tan stays finite.
     */
    fun heightRange(profile: LandingApproach, alongMeters: Double): ApproachHeightRange {
        val along = alongMeters.coerceAtLeast(0.0)
        val slope = Math.toRadians(slopeDegrees(profile))
        val vertical = Math.toRadians(profile.verticalAngleDegrees / 2.0)
        return ApproachHeightRange(
            lowerMeters = along * tan(max(0.0, slope - vertical)),
            idealMeters = profile.entryHeightMeters * along / profile.lengthMeters,
            upperMeters = along * tan((slope + vertical).coerceAtMost(Math.toRadians(80.0))),
        )
    }

    /**
     * Returns a four-point polygon: the left side at field radius, the left and right ends at the
     * entry point widened by the lateral half-angle, then the right side at field radius.
     */
    fun corridor(profile: LandingApproach): List<GeoPosition> {
        val field = profile.fieldPosition()
        val bearing = profile.outwardBearingDegrees
        val entry = GeoMath.destinationPoint(field, bearing, profile.lengthMeters)
        val entryHalfWidth = profile.fieldRadiusMeters +
            profile.lengthMeters * tan(Math.toRadians(profile.lateralAngleDegrees / 2.0))
        return listOf(
            GeoMath.destinationPoint(field, bearing - 90.0, profile.fieldRadiusMeters),
            GeoMath.destinationPoint(entry, bearing - 90.0, entryHalfWidth),
            GeoMath.destinationPoint(entry, bearing + 90.0, entryHalfWidth),
            GeoMath.destinationPoint(field, bearing + 90.0, profile.fieldRadiusMeters),
        )
    }

    fun deviation(profile: LandingApproach, own: GeoPosition): ApproachDeviation {
        val field = profile.fieldPosition()
        val distance = GeoMath.distanceMeters(field, own)
        val bearingError = GeoMath.normalizeSignedDegrees(
            GeoMath.initialBearingDegrees(field, own) - profile.outwardBearingDegrees,
        )
        val bearingRadians = Math.toRadians(bearingError)
        // Positions behind the field, with a bearing error beyond 90°, get zero along-track
        // distance, so corridor width and height band fall back to their values at the field.
        val along = max(0.0, cos(bearingRadians) * distance)
        val lateralMeters = distance * sin(bearingRadians)
        val halfWidth = profile.fieldRadiusMeters +
            tan(Math.toRadians(profile.lateralAngleDegrees / 2.0)) * along
        val range = heightRange(profile, along)
        val relativeHeight = own.altitudeMeters - profile.fieldAltitudeMeters
        val heightError = relativeHeight - range.idealMeters
        // Tolerance is measured on the side of the band the aircraft is on and never drops under 3
        // m, so at the field, where the band shrinks to zero, a 3 m error gives vertical 1.0.
        val tolerance = max(
            3.0,
            if (heightError >= 0) range.upperMeters - range.idealMeters else range.idealMeters - range.lowerMeters,
        )
        return ApproachDeviation(
            profile = profile,
            lateral = lateralMeters / halfWidth,
            vertical = heightError / tolerance,
            relativeHeightMeters = relativeHeight,
            distanceMeters = distance,
            bearingErrorDegrees = bearingError,
            inbound = abs(GeoMath.normalizeSignedDegrees(own.headingDegrees - GeoMath.initialBearingDegrees(own, field))) < 85.0,
        )
    }
}
