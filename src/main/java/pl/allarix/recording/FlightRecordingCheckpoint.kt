/*
 * What a crash-recovery journal holds: the pilot name, the recording start and the own and
 * nearby-pilot positions written so far.
 */
package pl.allarix.recording

import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition

data class FlightRecordingCheckpoint(
    val pilotName: String,
    val startedAtMillis: Long,
    val positions: List<GeoPosition>,
    val nearbyPilotPositions: List<PilotPosition>
)
