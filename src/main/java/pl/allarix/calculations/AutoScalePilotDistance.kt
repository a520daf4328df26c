/*
 * Pairs a pilot's distance with its retention state and flight status for auto-scaling.
 */
package pl.allarix.calculations

import pl.allarix.model.PilotStatus

data class AutoScalePilotDistance(
    val distanceMeters: Double,
    val retentionState: PilotRetentionState,
    val status: PilotStatus
)
