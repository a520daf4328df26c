/*
 * Finds the nearest distance among active, flying pilots. It skips non-finite values and values
 * outside 0–5000 m, matching the range AutoScaleController accepts, and returns null when no pilot
 * qualifies.
 */
package pl.allarix.calculations

import pl.allarix.model.PilotStatus

object AutoScaleTargetSelector {

    fun nearestActiveDistance(candidates: Iterable<AutoScalePilotDistance>): Double? {
        return candidates
            .asSequence()
            .filter {
                it.retentionState == PilotRetentionState.ACTIVE &&
                    it.status == PilotStatus.FLYING
            }
            .map { it.distanceMeters }
            .filter(Double::isFinite)
            .filter { it in 0.0..5_000.0 }
            .minOrNull()
    }
}
