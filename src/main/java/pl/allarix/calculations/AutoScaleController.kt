/*
 * Steps the map radius through fixed levels with hysteresis. It moves up when the distance exceeds
 * 90% of the current level and moves down when the distance falls below 80% of the next lower
 * level.
 */
package pl.allarix.calculations

class AutoScaleController(
    initialRadiusMeters: Double = 2_000.0
) {
    private val scales = doubleArrayOf(250.0, 500.0, 2_000.0, 5_000.0)
    /**
     * An initial radius that matches no level falls back to 250 m.
     */
    private var index = scales.indexOfFirst { it == initialRadiusMeters }
        .coerceAtLeast(0)

    fun update(nearestPilotMeters: Double?): Double {
        if (
            nearestPilotMeters == null ||
            !nearestPilotMeters.isFinite() ||
            nearestPilotMeters !in 0.0..5_000.0
        ) {
            // Null, non-finite or out-of-range input snaps the radius back to 2000 m.
            index = scales.indexOfFirst { it == 2_000.0 }
            return scales[index]
        }

        // Example: at the 500 m level, 460 m exceeds 450 m and moves up to 2000 m. Getting back to
        // 500 m then needs a distance below 400 m.
        while (index < scales.lastIndex && nearestPilotMeters > scales[index] * 0.9) {
            index += 1
        }
        while (index > 0 && nearestPilotMeters < scales[index - 1] * 0.8) {
            index -= 1
        }
        return scales[index]
    }
}
