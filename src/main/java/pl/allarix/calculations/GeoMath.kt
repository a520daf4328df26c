/*
 * Geodesy on a spherical Earth (radius 6 378 137 m): great-circle distance, initial bearing,
 * destination point and angle normalisation. A NaN input gives a NaN result.
 */
package pl.allarix.calculations

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import pl.allarix.model.GeoPosition

object GeoMath {
    private const val EARTH_RADIUS_METERS = 6_378_137.0

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLambda = Math.toRadians(lon2 - lon1)
        val a = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    fun distanceMeters(from: GeoPosition, to: GeoPosition): Double =
        distanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)

    fun initialBearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLambda = Math.toRadians(lon2 - lon1)
        val y = sin(dLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
        return normalizeDegrees(Math.toDegrees(atan2(y, x)))
    }

    fun initialBearingDegrees(from: GeoPosition, to: GeoPosition): Double =
        initialBearingDegrees(from.latitude, from.longitude, to.latitude, to.longitude)

    /** Keeps every field of origin except latitude and longitude. */
    fun destinationPoint(origin: GeoPosition, bearingDegrees: Double, distanceMeters: Double): GeoPosition {
        val delta = distanceMeters / EARTH_RADIUS_METERS
        val theta = Math.toRadians(bearingDegrees)
        val phi1 = Math.toRadians(origin.latitude)
        val lambda1 = Math.toRadians(origin.longitude)
        val sinPhi2 = (sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(theta)).coerceIn(-1.0, 1.0)
        val phi2 = asin(sinPhi2)
        val lambda2 = lambda1 + atan2(sin(theta) * sin(delta) * cos(phi1), cos(delta) - sin(phi1) * sinPhi2)
        return origin.copy(
            latitude = Math.toDegrees(phi2),
            longitude = normalizeSignedDegrees(Math.toDegrees(lambda2))
        )
    }

    /** Any angle into [0, 360). */
    fun normalizeDegrees(degrees: Double): Double {
        val value = degrees % 360.0
        return if (value < 0.0) (value + 360.0) % 360.0 else value
    }

    /** Any angle into (-180, 180]. */
    fun normalizeSignedDegrees(degrees: Double): Double {
        val value = normalizeDegrees(degrees)
        return if (value > 180.0) value - 360.0 else value
    }
}
