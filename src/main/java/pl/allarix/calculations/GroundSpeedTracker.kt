/*
 * Replaces each fix's speed with a smoothed ground speed. It uses the GPS-reported speed when
 * plausible (finite, 0–55 m/s, accuracy at most 5 m/s or unknown). Otherwise it derives a speed
 * from displacement since the previous fix, and failing that it keeps the last value. Small
 * changes are blended, large jumps are taken directly, and speeds under 0.3 m/s become zero. Fixes
 * must arrive in receive order, because each call replaces the stored previous sample.
 */
package pl.allarix.calculations

import kotlin.math.abs
import kotlin.math.max
import pl.allarix.model.GeoPosition

class GroundSpeedTracker(initialSpeedMetersPerSecond: Double = 0.0) {
    private data class Sample(
        val position: GeoPosition,
        val receivedAtElapsedMillis: Long
    )

    private var previous: Sample? = null
    private var lastReliableSpeed: Double = initialSpeedMetersPerSecond.coerceAtLeast(0.0)

    fun update(
        position: GeoPosition,
        gpsSpeedMetersPerSecond: Double?,
        gpsSpeedAccuracyMetersPerSecond: Double?,
        receivedAtElapsedMillis: Long
    ): GeoPosition {
        val gpsSpeed = gpsSpeedMetersPerSecond
            ?.takeIf { it.isFinite() && it in 0.0..55.0 }
            ?.takeIf {
                gpsSpeedAccuracyMetersPerSecond == null ||
                    gpsSpeedAccuracyMetersPerSecond <= 5.0
            }

        val displacementSpeed = previous?.let { last ->
            val intervalMillis = receivedAtElapsedMillis - last.receivedAtElapsedMillis
            // Intervals that are non-positive or longer than 5 s give no displacement speed.
            if (intervalMillis <= 0L || intervalMillis > 5_000L) {
                null
            } else {
                val distance = GeoMath.distanceMeters(last.position, position)
                // The movement must exceed 3 m or half the worse accuracy. For example, 10 m
                // accuracy sets a 5 m threshold, and moving 20 m in 2 s then gives 10 m/s.
                val uncertainty = max(3.0, max(
                    last.position.accuracyMeters,
                    position.accuracyMeters
                ) * 0.5)
                if (distance >= uncertainty) {
                    (distance / (intervalMillis / 1_000.0)).takeIf { it <= 55.0 }
                } else {
                    null
                }
            }
        }

        // The previous sample is stored even when this fix produced no displacement speed.
        previous = Sample(position, receivedAtElapsedMillis)

        val candidate = when {
            gpsSpeed != null -> gpsSpeed
            displacementSpeed != null -> displacementSpeed
            else -> lastReliableSpeed
        }

        // Example: with a last speed of 10 m/s, a candidate of 12 becomes 11.3, while a candidate
        // of 20 is taken as is.
        val stabilized = if (abs(candidate - lastReliableSpeed) <= 3.0) {
            0.65 * candidate + 0.35 * lastReliableSpeed
        } else {
            candidate
        }

        // Speeds under 0.3 m/s are zeroed to suppress jitter while stationary.
        lastReliableSpeed = if (stabilized < 0.3) 0.0 else stabilized
        return position.copy(speedMetersPerSecond = lastReliableSpeed)
    }
}
