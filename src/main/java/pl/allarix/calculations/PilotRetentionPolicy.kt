/*
 * Stamps pilot positions with their receipt time and classifies their age. A position is active
 * under 2 minutes, END from 2 minutes, and expired after an hour by default.
 */
package pl.allarix.calculations

import pl.allarix.model.PilotPosition

object PilotRetentionPolicy {
    fun markReceived(
        pilot: PilotPosition,
        receivedAtMillis: Long = System.currentTimeMillis()
    ): PilotPosition = pilot.copy(
        receivedAtMillis = receivedAtMillis
    )

    fun state(
        receivedAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
        expireAfterMillis: Long = 60 * 60 * 1000L
    ): PilotRetentionState {
        // Future receipt times count as age zero, so they stay ACTIVE.
        val age = (nowMillis - receivedAtMillis).coerceAtLeast(0L)
        return when {
            age >= expireAfterMillis -> PilotRetentionState.EXPIRED
            age >= 2L * 60L * 1000L -> PilotRetentionState.END
            else -> PilotRetentionState.ACTIVE
        }
    }
}
