/*
 * Returns no tracks when disabled, otherwise the tracks whose pilotId was selected, in input
 * order.
 */
package pl.allarix.summary

object NearbyPilotTrackSelection {
    fun select(
        tracks: List<NearbyPilotTrack>,
        showNearbyPilots: Boolean,
        selectedPilotIds: Set<String>
    ): List<NearbyPilotTrack> =
        if (showNearbyPilots) tracks.filter { it.pilotId in selectedPilotIds } else emptyList()
}
