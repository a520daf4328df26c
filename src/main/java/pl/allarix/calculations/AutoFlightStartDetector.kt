/*
 * Reports a flight start once fixes show a speed above 10 km/h continuously for at least 2
 * seconds. Any fix at or below that speed restarts the wait, and fixes whose timestamp is not
 * newer than the last one are ignored.
 */
package pl.allarix.calculations

import pl.allarix.model.GeoPosition

class AutoFlightStartDetector {
    private var aboveThresholdSince: Long? = null
    private var lastProcessedTimestamp: Long = Long.MIN_VALUE

    fun update(position: GeoPosition): Boolean {
        if (position.timestampMillis <= lastProcessedTimestamp) return false
        lastProcessedTimestamp = position.timestampMillis
        val speedKilometersPerHour = position.speedMetersPerSecond * 3.6

        if (speedKilometersPerHour <= 10.0) {
            aboveThresholdSince = null
            return false
        }

        val startedAt = aboveThresholdSince
            ?: position.timestampMillis.also { aboveThresholdSince = it }
        val elapsed = position.timestampMillis - startedAt
        if (elapsed < 2_000L) return false

        // Resetting after a detection means another true result needs a fresh 2 s window, and it
        // also clears the timestamp guard.
        reset()
        return true
    }

    fun reset() {
        aboveThresholdSince = null
        lastProcessedTimestamp = Long.MIN_VALUE
    }
}
