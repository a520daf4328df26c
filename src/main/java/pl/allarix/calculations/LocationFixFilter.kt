/*
 * Filters a stream of location fixes. It drops network fixes while GPS is fresh and rejects jumps
 * farther than speed and accuracy allow. A rejected fix is held as pending, and a later fix from
 * the same source that is plausible relative to it is accepted, so a real relocation is adopted
 * after two consistent fixes. State lives in lastAccepted, pendingSuspicious and the last GPS
 * time, so update must be called in arrival order.
 */
package pl.allarix.calculations

import kotlin.math.max
import pl.allarix.model.GeoPosition

class LocationFixFilter {
    private data class Fix(
        val position: GeoPosition,
        val source: LocationSource,
        val receivedAtElapsedMillis: Long
    )

    private var lastAccepted: Fix? = null
    private var pendingSuspicious: Fix? = null
    private var lastGpsReceivedAtElapsedMillis: Long? = null

    fun update(
        position: GeoPosition,
        source: LocationSource,
        receivedAtElapsedMillis: Long
    ): GeoPosition? {
        if (source == LocationSource.GPS) {
            lastGpsReceivedAtElapsedMillis = receivedAtElapsedMillis
        } else if (hasRecentGps(receivedAtElapsedMillis)) {
            return null
        }

        val candidate = Fix(position, source, receivedAtElapsedMillis)
        val previous = lastAccepted ?: return accept(candidate)

        if (isPlausible(previous, candidate)) {
            pendingSuspicious = null
            return accept(candidate)
        }

        val pending = pendingSuspicious
        // A pending fix from the other source is simply replaced and never used as a reference.
        if (pending != null && pending.source == candidate.source) {
            if (isPlausible(pending, candidate)) {
                pendingSuspicious = null
                return accept(candidate)
            }

            pendingSuspicious = candidate
            return null
        }

        pendingSuspicious = candidate
        return null
    }

    private fun hasRecentGps(nowElapsedMillis: Long): Boolean {
        val lastGps = lastGpsReceivedAtElapsedMillis ?: return false
        return nowElapsedMillis - lastGps < GPS_NETWORK_HANDOVER_MILLIS
    }

    private fun isPlausible(from: Fix, to: Fix): Boolean {
        // Elapsed time is floored at 200 ms so that near-simultaneous fixes still get a distance
        // allowance.
        val timeSeconds = (
            to.receivedAtElapsedMillis - from.receivedAtElapsedMillis
            ).coerceAtLeast(200L) / 1_000.0
        val distance = GeoMath.distanceMeters(from.position, to.position)
        val reportedSpeed = max(from.position.speedMetersPerSecond, to.position.speedMetersPerSecond)
            .coerceIn(0.0, 55.0)
        // Always allow at least a driving speed, even when the reported speed is lower.
        val allowedSpeed = max(reportedSpeed, MIN_PLAUSIBLE_MOVEMENT_SPEED_MPS)
        val accuracyTolerance = max(from.position.accuracyMeters, to.position.accuracyMeters)
            .coerceIn(0.0, 50.0) * 1.5
        // Example: for fixes 10 s apart, with speeds below 25 m/s and accuracies of 10 and 30 m,
        // the allowance is 25*10 + 45 + 5 = 300 m.
        val allowedDistance = max(
            MIN_PLAUSIBLE_MOVEMENT_METERS,
            allowedSpeed * timeSeconds + accuracyTolerance + MOVEMENT_BASE_TOLERANCE_METERS
        )
        return distance <= allowedDistance
    }

    private fun accept(fix: Fix): GeoPosition {
        lastAccepted = fix
        return fix.position
    }

    private companion object {
        const val GPS_NETWORK_HANDOVER_MILLIS = 8_000L
        const val MIN_PLAUSIBLE_MOVEMENT_SPEED_MPS = 25.0
        const val MIN_PLAUSIBLE_MOVEMENT_METERS = 20.0
        const val MOVEMENT_BASE_TOLERANCE_METERS = 5.0
    }
}
