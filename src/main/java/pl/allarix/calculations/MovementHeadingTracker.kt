/*
 * Derives a display heading for a moving position from two sources: its displacement since a
 * stored anchor and the receiver's reported bearing. update keeps the anchor in previous along
 * with the last chosen heading, so calls must arrive in time order, and every returned copy
 * carries that heading. When both sources are present they are blended in favor of the reported
 * bearing, unless they differ widely.
 */
package pl.allarix.calculations

import kotlin.math.abs
import kotlin.math.max
import pl.allarix.model.GeoPosition

class MovementHeadingTracker(initialHeadingDegrees: Double = 0.0) {

    private var previous: GeoPosition? = null
    private var lastReliableHeading = GeoMath.normalizeDegrees(initialHeadingDegrees)

    fun update(
        position: GeoPosition,
        gpsBearingDegrees: Double? = null,
        gpsBearingAccuracyDegrees: Double? = null
    ): GeoPosition {
        val earlier = previous
        val movementHeading: Double? = if (earlier != null) {
            val earlierAccuracy = earlier.accuracyMeters.coerceAtLeast(1.0)
            val currentAccuracy = position.accuracyMeters.coerceAtLeast(1.0)
            if (currentAccuracy > max(2.5 * earlierAccuracy, earlierAccuracy + 20.0)) {
                // A much less accurate fix keeps the last heading and the current anchor.
                return position.copy(
                    headingDegrees = lastReliableHeading
                )
            }
            val movementDistance = GeoMath.distanceMeters(earlier, position)
            // The threshold is 35% of the worse accuracy, capped at 8 m and at least 3 m; for
            // example, 10 m accuracy needs 3.5 m of movement.
            val movementThreshold = max(3.0, (max(earlierAccuracy, currentAccuracy) * 0.35).coerceAtMost(8.0))
            if (movementDistance >= movementThreshold) {
                previous = position
                GeoMath.initialBearingDegrees(earlier, position)
            } else {
                // Keep the anchor unless accuracy clearly improved or it has expired.
                val accuracyImproved = currentAccuracy <= earlierAccuracy * 0.7
                // This requires increasing timestamps; an older or equal timestamp never expires
                // the anchor.
                val anchorExpired = position.timestampMillis > earlier.timestampMillis &&
                    position.timestampMillis - earlier.timestampMillis >= 15_000L
                if (accuracyImproved || anchorExpired) previous = position
                null
            }
        } else {
            previous = position
            null
        }

        // The reported bearing counts only when it is finite, speed is at least 3 m/s, and its
        // accuracy, if given, is within 35 degrees.
        val gpsHeading = gpsBearingDegrees
            ?.takeIf(Double::isFinite)
            ?.let(GeoMath::normalizeDegrees)
            ?.takeIf {
                position.speedMetersPerSecond >= 3.0 &&
                    (gpsBearingAccuracyDegrees == null || gpsBearingAccuracyDegrees <= 35.0)
            }

        val heading = when {
            movementHeading != null && gpsHeading != null -> {
                // Example: a movement heading of 350 and a reported bearing of 10 disagree by 20,
                // so the result is 350 + 20*0.8 = 6 degrees.
                val disagreement = abs(GeoMath.normalizeSignedDegrees(gpsHeading - movementHeading))
                if (disagreement > 75.0) {
                    // On strong disagreement the displacement heading wins.
                    movementHeading
                } else blendHeadings(movementHeading, gpsHeading, ROUTE_HEADING_TRUST)
            }
            movementHeading != null -> movementHeading
            gpsHeading != null -> gpsHeading
            else -> lastReliableHeading
        }
        lastReliableHeading = heading
        return position.copy(headingDegrees = lastReliableHeading)
    }

    private fun blendHeadings(fromDegrees: Double, toDegrees: Double, targetWeight: Double): Double {
        // The signed turn keeps the blend on the short arc across north.
        val turn = GeoMath.normalizeSignedDegrees(toDegrees - fromDegrees)
        return GeoMath.normalizeDegrees(fromDegrees + turn * targetWeight)
    }

    private companion object {
        const val ROUTE_HEADING_TRUST = 0.8
    }
}
