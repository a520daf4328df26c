/*
 * Paces the landing-approach height callouts: the height above the landing field, rounded to
 * whole metres, at most once every 3 s and also when it has not changed. The first call after
 * reset speaks at once.
 */
package pl.allarix.voice

import kotlin.math.roundToInt

class LandingApproachAltitudeCallouts {
    private var lastCalloutAtMillis: Long? = null

    /** Returns the level to speak now, or null when the last one was under 3 s ago or the height is unknown. */
    fun nextLevel(relativeHeightMeters: Double, nowMillis: Long): Int? {
        if (!relativeHeightMeters.isFinite()) return null
        val last = lastCalloutAtMillis
        if (last != null && nowMillis - last < CALLOUT_INTERVAL_MILLIS) return null
        lastCalloutAtMillis = nowMillis
        return relativeHeightMeters.roundToInt()
    }

    fun reset() {
        lastCalloutAtMillis = null
    }

    private companion object {
        const val CALLOUT_INTERVAL_MILLIS = 3_000L
    }
}
