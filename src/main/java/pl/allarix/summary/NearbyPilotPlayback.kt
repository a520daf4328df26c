/*
 * Replays a nearby pilot's track at any timestamp, giving a position and heading, or null when the
 * pilot should be hidden. Samples up to 7.5 s apart are linearly interpolated. After a wider gap
 * or the last sample, the earlier sample is held for up to 5 s.
 */
package pl.allarix.summary

import pl.allarix.calculations.GeoMath

class NearbyPilotPlayback(private val track: NearbyPilotTrack) {
    /**
     * A sorted copy is made once, because the binary search and neighbour lookups below need
     * ascending timestamps.
     */
    private val points = track.points.sortedBy { it.timestampMillis }

    fun frameAtTimestamp(timestampMillis: Long): NearbyPilotFrame? {
        if (points.isEmpty()) return null
        if (points.size == 1) {
            val point = points.first()
            // A lone sample is shown only from its own timestamp to 5 s later, with heading 0.
            val isNear = timestampMillis - point.timestampMillis in 0..POINT_HOLD_MILLIS
            return point.takeIf { isNear }?.let { NearbyPilotFrame(it, 0.0) }
        }
        if (timestampMillis < points.first().timestampMillis) return null
        if (timestampMillis >= points.last().timestampMillis) {
            if (timestampMillis - points.last().timestampMillis > POINT_HOLD_MILLIS) return null
            // At least two samples exist here, so the heading comes from the second-to-last
            // sample.
            val previous = points[points.lastIndex - 1]
            val last = points.last()
            return NearbyPilotFrame(last, bearing(previous, last))
        }

        // On an exact match the heading runs from the previous sample to the next one, and a match
        // on the first sample uses that sample as previous.
        val exactIndex = points.binarySearch { it.timestampMillis.compareTo(timestampMillis) }
        if (exactIndex >= 0) {
            val point = points[exactIndex]
            val previous = points[(exactIndex - 1).coerceAtLeast(0)]
            val next = points[(exactIndex + 1).coerceAtMost(points.lastIndex)]
            return NearbyPilotFrame(point, bearing(previous, next))
        }

        // With samples at 0 and 5000 and a query at 2500, the search returns -2, so nextIndex is 1
        // and the factor is 0.5.
        val nextIndex = (-exactIndex - 1).coerceIn(1, points.lastIndex)
        val previous = points[nextIndex - 1]
        val next = points[nextIndex]
        val gap = next.timestampMillis - previous.timestampMillis
        if (gap > MAX_INTERPOLATION_GAP_MILLIS) {
            // With samples at 5000 and 20000, a query at 10000 holds the 5000 sample and a query
            // at 12000 returns null.
            val isNear = timestampMillis - previous.timestampMillis <= POINT_HOLD_MILLIS
            return if (isNear) {
                NearbyPilotFrame(previous, bearing(points[(nextIndex - 2).coerceAtLeast(0)], previous))
            } else null
        }

        val factor = (timestampMillis - previous.timestampMillis).toDouble() / gap.coerceAtLeast(1L)
        val point = FlightTrackPoint(
            latitude = previous.latitude + (next.latitude - previous.latitude) * factor,
            longitude = previous.longitude + (next.longitude - previous.longitude) * factor,
            altitudeMeters = previous.altitudeMeters + (next.altitudeMeters - previous.altitudeMeters) * factor,
            timestampMillis = timestampMillis
        )
        return NearbyPilotFrame(point, bearing(previous, next))
    }

    private fun bearing(from: FlightTrackPoint, to: FlightTrackPoint): Double =
        if (from.latitude == to.latitude && from.longitude == to.longitude) 0.0 else
            GeoMath.initialBearingDegrees(from.latitude, from.longitude, to.latitude, to.longitude)

    private companion object {
        const val MAX_INTERPOLATION_GAP_MILLIS = 7_500L
        const val POINT_HOLD_MILLIS = 5_000L
    }
}
