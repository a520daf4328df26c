/*
 * Chooses distance rings for a radar scale. There are none above 10 km, five rings dashed by band
 * above 500 m, thirds up to 250 m, and otherwise 50 m rings.
 */
package pl.allarix.calculations

object RadarGridCalculator {
    fun rings(scaleMeters: Double): List<RadarGridRing> {
        if (scaleMeters > 10_000.0) return emptyList()
        if (scaleMeters > 5_000.0) {
            return (1..5).map { index -> RadarGridRing(index * scaleMeters / 5.0, dashed = false) }
        }
        if (scaleMeters > 2_000.0) {
            // Five rings; the first and third are dashed.
            return (1..5).map { index -> RadarGridRing(index * scaleMeters / 5.0, dashed = index % 2 == 1 && index != 5) }
        }
        if (scaleMeters > 500.0) {
            return (1..5).map { index -> RadarGridRing(index * scaleMeters / 5.0, dashed = true) }
        }
        // Scales above 250 m and up to 500 m fall through to the 50 m rings below.
        if (scaleMeters <= 250.0) {
            return listOf(
                RadarGridRing(scaleMeters / 3.0, false),
                RadarGridRing(2.0 * scaleMeters / 3.0, true),
                RadarGridRing(scaleMeters, false)
            )
        }
        // Rings every 50 m; those on whole 100 m are solid.
        val stepMeters = 50.0
        val majorStepMeters = 100.0
        // Example: a 400 m scale gives 8 rings from 50 to 400 m, with 100, 200, 300 and 400 solid.
        return (1..(scaleMeters / stepMeters).toInt()).map { index ->
            val distance = index * stepMeters
            RadarGridRing(distance, dashed = distance % majorStepMeters != 0.0)
        }
    }
}
