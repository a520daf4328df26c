/*
 * Gives other pilots' positions a display heading. A finite reported heading of a pilot moving at
 * 3 m/s or more is trusted; otherwise a displacement of at least 5 m from that pilot's last anchor
 * gives the bearing of the move; otherwise the last resolved heading is kept, so a stationary pilot
 * does not snap to north. State is kept per pilotId.
 */
package pl.allarix.calculations

import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition

class RemotePilotHeadingResolver {
    private data class Track(val anchor: GeoPosition, val headingDegrees: Double)

    private val tracks = HashMap<String, Track>()

    @Synchronized
    fun resolve(pilots: List<PilotPosition>): List<PilotPosition> = pilots.map { pilot ->
        val position = pilot.position
        val track = tracks[pilot.pilotId]
        val moved = track != null && GeoMath.distanceMeters(track.anchor, position) >= MIN_MOVEMENT_METERS
        val heading = when {
            position.headingDegrees.isFinite() && position.speedMetersPerSecond >= MIN_TRUSTED_SPEED ->
                GeoMath.normalizeDegrees(position.headingDegrees)
            track != null && moved -> GeoMath.initialBearingDegrees(track.anchor, position)
            track != null -> track.headingDegrees
            position.headingDegrees.isFinite() -> GeoMath.normalizeDegrees(position.headingDegrees)
            else -> 0.0
        }
        val anchor = if (track == null || moved) position else track.anchor
        tracks[pilot.pilotId] = Track(anchor, heading)
        pilot.copy(position = position.copy(headingDegrees = heading))
    }

    private companion object {
        const val MIN_MOVEMENT_METERS = 5.0
        const val MIN_TRUSTED_SPEED = 3.0
    }
}
