/*
 * A pilot's id and display name, with their recorded track samples.
 */
package pl.allarix.summary

data class NearbyPilotTrack(
    val pilotId: String,
    val pilotName: String,
    val points: List<FlightTrackPoint>
)
