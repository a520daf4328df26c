/*
 * Picks and holds one landing approach to guide on during a flight. update first gates on an
 * active flight and a fresh, finite, accurate GPS fix, then either keeps tracking the held profile
 * or searches the matching profiles for a new one. Leaving the flight clears all state, while
 * completed, set when the aircraft is within the field radius below 20 m, suppresses guidance
 * until it is more than twice that radius away.
 */
package pl.allarix.calculations

import kotlin.math.abs
import pl.allarix.model.GeoPosition
import pl.allarix.model.LandingApproach
import pl.allarix.model.SavedStart

class ApproachGuidanceTracker {
    private var selected: LandingApproach? = null
    private var completed = false

    fun reset() {
        selected = null
        completed = false
    }

    fun update(
        profiles: List<LandingApproach>,
        field: SavedStart?,
        own: GeoPosition?,
        flightActive: Boolean,
        gpsActive: Boolean,
        now: Long,
    ): ApproachDeviation? {
        if (!flightActive) {
            reset()
            return null
        }
        if (
            field == null || own == null || !gpsActive ||
            now - own.timestampMillis !in -5_000..15_000 ||
            !own.altitudeMeters.isFinite() || !own.headingDegrees.isFinite() ||
            !own.accuracyMeters.isFinite() || own.accuracyMeters > 50.0
        ) return null
        val matching = profiles.filter { it.isValid() && it.matches(field) }
        // A held profile that is no longer valid or no longer matches the field clears both
        // selection and completion.
        if (selected?.let { it !in matching } == true) reset()

        selected?.let { profile ->
            val deviation = ApproachGeometry.deviation(profile, own)
            return when {
                deviation.distanceMeters <= profile.fieldRadiusMeters -> {
                    if (deviation.relativeHeightMeters < 20.0) completed = true
                    deviation
                }
                completed -> {
                    if (deviation.distanceMeters > profile.fieldRadiusMeters * 2) reset()
                    null
                }
                abs(deviation.bearingErrorDegrees) <= profile.lateralAngleDegrees / 2.0 + 15 &&
                    deviation.distanceMeters <= profile.lengthMeters * 1.3 && deviation.inbound -> deviation
                else -> { selected = null; null }
            }
        }

        // A new candidate must be outside the field radius, within 120% of the length, which is
        // stricter than the 130% used to keep a profile, inbound and moving faster than 1 m/s; the
        // smallest absolute lateral error wins.
        return matching.map { ApproachGeometry.deviation(it, own) }
            .filter {
                it.distanceMeters > it.profile.fieldRadiusMeters &&
                    it.distanceMeters <= it.profile.lengthMeters * 1.2 &&
                    abs(it.bearingErrorDegrees) <= it.profile.lateralAngleDegrees / 2.0 + 15 &&
                    it.inbound && own.speedMetersPerSecond > 1.0
            }
            .minByOrNull { abs(it.lateral) }
            .also { selected = it?.profile }
    }
}
