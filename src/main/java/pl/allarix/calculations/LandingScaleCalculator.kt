/*
 * Maps a pilot's distance from a landing point onto a fixed on-screen circle. Inside the safe
 * radius the circle fills the view and the pilot moves outward from its center. Beyond that radius
 * the pilot stays on the edge and the circle shrinks instead. projectPilot turns distance and
 * relative bearing into screen offsets, scaled by displayRadiusMeters.
 */
package pl.allarix.calculations

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object LandingScaleCalculator {

    private const val MINIMUM_VISIBLE_CIRCLE_FRACTION = 0.04

    fun calculate(distanceMeters: Double, safeRadiusMeters: Double): LandingVisualScale {
        val safeRadius = safeRadiusMeters.coerceAtLeast(1.0)
        val distance = distanceMeters.coerceAtLeast(0.0)
        // Example: with a safe radius of 100 m, a distance of 40 m gives circle 1.0 and pilot 0.4,
        // while 400 m gives circle 0.25 and pilot 1.0.
        return if (distance <= safeRadius) {
            LandingVisualScale(
                circleRadiusFraction = 1.0,
                pilotDistanceFromCenterFraction = (distance / safeRadius).coerceIn(0.0, 1.0)
            )
        } else {
            // The 0.04 floor keeps the circle visible; with a 100 m radius it is reached at 2.5
            // km.
            LandingVisualScale(
                circleRadiusFraction = (safeRadius / distance).coerceIn(
                    MINIMUM_VISIBLE_CIRCLE_FRACTION,
                    1.0
                ),
                pilotDistanceFromCenterFraction = 1.0
            )
        }
    }

    fun displayRadiusMeters(distanceMeters: Double, safeRadiusMeters: Double): Double =
        max(distanceMeters.coerceAtLeast(0.0), safeRadiusMeters.coerceAtLeast(1.0))

    fun projectPilot(
        bearingFromStartDegrees: Double,
        screenDownBearingDegrees: Double,
        distanceMeters: Double,
        displayRadiusMeters: Double
    ): LandingPilotProjection {
        val relativeBearingRadians = GeoMath.normalizeSignedDegrees(
            screenDownBearingDegrees - bearingFromStartDegrees
        ).let(Math::toRadians)
        val distanceFraction = (
            distanceMeters.coerceAtLeast(0.0) / displayRadiusMeters.coerceAtLeast(1.0)
            ).coerceIn(0.0, 1.0)
        return LandingPilotProjection(
            xFraction = distanceFraction * sin(relativeBearingRadians),
            yFraction = distanceFraction * cos(relativeBearingRadians)
        )
    }
}
