/*
 * A pilot's position at one playback instant, with its heading in degrees.
 */
package pl.allarix.summary

data class NearbyPilotFrame(
    val point: FlightTrackPoint,
    val headingDegrees: Double
)
