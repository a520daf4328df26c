/*
 * Reduces decoded positions to the newest one per pilot id, keeping the pilots in first-seen
 * order.
 */
package pl.allarix.mqtt

import pl.allarix.model.PilotPosition

object MqttInboundPolicy {
    fun currentPositions(pilots: Collection<PilotPosition>): List<PilotPosition> =
        pilots
            .groupBy { it.pilotId }
            .mapNotNull { (_, positions) ->
                var newest = positions.firstOrNull() ?: return@mapNotNull null
                var newestTimestamp = newest.position.timestampMillis
                positions.forEach { candidate ->
                    val candidateTimestamp = candidate.position.timestampMillis
                    // Strict less-than keeps the earlier list entry when timestamps tie.
                    if (newestTimestamp < candidateTimestamp) {
                        newest = candidate
                        newestTimestamp = candidateTimestamp
                    }
                }
                newest
            }
}
