/*
 * Chooses between the flight and landing views by comparing distance with a threshold, using a 10
 * m dead band on each side so small oscillations do not flip the mode.
 */
package pl.allarix.calculations

import pl.allarix.model.ViewMode

object AutoViewModePolicy {
    const val HYSTERESIS_METERS: Double = 10.0

    fun selectMode(
        sessionActive: Boolean,
        enabled: Boolean,
        currentMode: ViewMode,
        distanceMeters: Double,
        thresholdMeters: Double
    ): ViewMode {
        // This overload leaves the mode unchanged while the session is inactive or the feature is
        // disabled.
        if (!sessionActive || !enabled) return currentMode
        return selectMode(currentMode, distanceMeters, thresholdMeters)
    }

    fun selectMode(
        currentMode: ViewMode,
        distanceMeters: Double,
        thresholdMeters: Double
    ): ViewMode {
        val threshold = thresholdMeters.coerceAtLeast(1.0)
        return when (currentMode) {
            // Example with a 100 m threshold: FLIGHT switches to LANDING below 90 m and LANDING
            // switches back above 110 m. Between 90 m and 110 m the current mode is kept.
            ViewMode.FLIGHT -> if (distanceMeters < threshold - HYSTERESIS_METERS) {
                ViewMode.LANDING
            } else {
                ViewMode.FLIGHT
            }

            ViewMode.LANDING -> if (distanceMeters > threshold + HYSTERESIS_METERS) {
                ViewMode.FLIGHT
            } else {
                ViewMode.LANDING
            }
        }
    }
}
