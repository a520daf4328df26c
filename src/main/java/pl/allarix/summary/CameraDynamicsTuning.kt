/*
 * Maps an integer setting, clamped to 1..20, to a camera factor; for example, 10 gives about 3.93.
 */
package pl.allarix.summary

object CameraDynamicsTuning {
    /** Quadratic curve mapping values 1..20 to factors 1.6..12.0. */
    fun factor(value: Int): Double {
        val normalized = (value.coerceIn(1, 20) - 1) / 19.0
        return 1.6 + 10.4 * normalized * normalized
    }
}
