/*
 * Drops the own pilot and keeps the first entry per remaining pilot id, in list order.
 */
package pl.allarix.mqtt

import pl.allarix.model.PilotPosition

object PilotListFilter {
    fun otherPilots(pilots: List<PilotPosition>, ownPilotId: String): List<PilotPosition> =
        pilots
            .filter { it.pilotId != ownPilotId }
            .distinctBy { it.pilotId }
}
