/*
 * Wraps AutoViewModePolicy with a departure latch. After beginFlight, the current mode is held
 * until the distance first passes the threshold plus the hysteresis margin. The latch then clears
 * and the policy decides on every call; endFlight clears the latch early.
 */
package pl.allarix.calculations

import pl.allarix.model.ViewMode

class AutoViewModeController {

    private var awaitingDeparture: Boolean = false

    fun beginFlight() {
        awaitingDeparture = true
    }

    fun endFlight() {
        awaitingDeparture = false
    }

    fun selectMode(
        sessionActive: Boolean,
        enabled: Boolean,
        currentMode: ViewMode,
        distanceMeters: Double,
        thresholdMeters: Double
    ): ViewMode {
        if (!sessionActive || !enabled) {
            return currentMode
        }

        if (awaitingDeparture) {
            // The 1 m floor matches the floor the policy itself applies.
            val threshold = thresholdMeters.coerceAtLeast(1.0)
            if (distanceMeters <= threshold + AutoViewModePolicy.HYSTERESIS_METERS) {
                return currentMode
            }
            awaitingDeparture = false
        }

        return AutoViewModePolicy.selectMode(
            currentMode = currentMode,
            distanceMeters = distanceMeters,
            thresholdMeters = thresholdMeters
        )
    }
}
