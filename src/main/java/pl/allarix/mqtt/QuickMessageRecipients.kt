/*
 * The "Wyślij do" list: other pilots within 25 km of the own GPS position,
 * nearest first. Without an own position nobody is eligible.
 */
package pl.allarix.mqtt

import pl.allarix.calculations.GeoMath
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.PilotPosition

data class QuickMessageRecipient(
    val pilot: PilotPosition,
    val distanceMeters: Double
)

object QuickMessageRecipients {
    private const val MAX_DISTANCE_METERS = 25_000.0

    fun eligible(snapshot: FlightSnapshot): List<QuickMessageRecipient> {
        val own = snapshot.ownPosition ?: return emptyList()
        val ownPilotId = snapshot.settings.pilotId
        return snapshot.pilots
            .filter { it.pilotId != ownPilotId }
            .map { QuickMessageRecipient(it, GeoMath.distanceMeters(own, it.position)) }
            .filter { it.distanceMeters.isFinite() && it.distanceMeters <= MAX_DISTANCE_METERS }
            .sortedBy { it.distanceMeters }
    }
}
