/*
 * Produces one fake flying pilot circling near a start position. Its place on the circle comes
 * from the wall-clock time, so repeated calls animate a 60-second orbit.
 */
package pl.allarix.simulation

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import pl.allarix.calculations.GeoMath
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus

object DemoPilotSimulator {

    private const val METERS_PER_LATITUDE_DEGREE = 111_320.0
    private const val ORBIT_RADIUS_METERS = 150.0
    private const val ORBIT_PERIOD_SECONDS = 60.0
    private const val ALTITUDE_OFFSET_METERS = 12.0

    fun positionsAround(
        start: GeoPosition,
        nowMillis: Long = System.currentTimeMillis()
    ): List<PilotPosition> {
        val angle = (nowMillis / 1_000.0 / ORBIT_PERIOD_SECONDS) * 2.0 * PI
        // The centre of the circle sits 150 m north of start, so the pilot passes over start when
        // cos is -1. For example, at 15 000 ms the angle is π/2, which gives 150 m north and 150 m
        // east.
        val northMeters = ORBIT_RADIUS_METERS + cos(angle) * ORBIT_RADIUS_METERS
        val eastMeters = sin(angle) * ORBIT_RADIUS_METERS

        val lat = start.latitude + northMeters / METERS_PER_LATITUDE_DEGREE
        // A degree of longitude shrinks with cos(latitude); the 1 m floor avoids dividing by
        // almost zero near the poles.
        val metersPerLonDegree = (cos(Math.toRadians(start.latitude)) * METERS_PER_LATITUDE_DEGREE)
            .coerceAtLeast(1.0)
        val lon = start.longitude + eastMeters / metersPerLonDegree
        // Adding 90° gives the direction of travel: at angle 0 the pilot moves due east, so the
        // bearing is 90.
        val bearing = GeoMath.normalizeDegrees(Math.toDegrees(angle) + 90.0)

        return listOf(
            PilotPosition(
                "demo-start-orbit",
                "Pilot testowy",
                GeoPosition(
                    lat,
                    lon,
                    start.altitudeMeters + ALTITUDE_OFFSET_METERS,
                    // Orbit speed in m/s: 2π · radius / period
                    2.0 * PI * ORBIT_RADIUS_METERS / ORBIT_PERIOD_SECONDS,
                    bearing,
                    4.0,
                    nowMillis
                ),
                PilotStatus.FLYING
            )
        )
    }
}
