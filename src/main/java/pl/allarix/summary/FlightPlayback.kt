/*
 * Turns a parsed flight track into playback frames for any fraction from 0 to 1 of the flight.
 * When the last timestamp is later than the first, the fraction becomes a moment in time, and a
 * binary search over the timestamps finds the pair of points around it, so the timestamps must be
 * sorted. Otherwise the fraction becomes a point index. Heading, bank, speed and distance are then
 * derived around the lower point of the chosen pair. At least two points are needed.
 */
package pl.allarix.summary

import pl.allarix.calculations.GeoMath
import kotlin.math.abs

class FlightPlayback(private val flight: ParsedFlight) {
    private val points = flight.points
    private val startTimestamp = points.first().timestampMillis
    private val endTimestamp = points.last().timestampMillis
    private val hasUsableTime = endTimestamp > startTimestamp

    /**
     * Running total of segment distances, so entry i is the track length up to point i and entry 0
     * stays 0.
     */
    private val cumulativeDistanceMeters = DoubleArray(points.size).also { distances ->
        for (index in 1 until points.size) {
            distances[index] = distances[index - 1] + distanceBetween(points[index - 1], points[index])
        }
    }

    fun frameAt(fraction: Double): PlaybackFrame {
        val safeFraction = fraction.coerceIn(0.0, 1.0)
        val indexed = if (hasUsableTime) {
            val targetTimestamp = startTimestamp + ((endTimestamp - startTimestamp) * safeFraction).toLong()
            val bound = points.binarySearchBy(targetTimestamp) { it.timestampMillis }
            // A miss returns minus the insertion point minus one, so upper is the first point at
            // or after the target; for timestamps 1000, 2000, 3000 and target 2500 the search
            // gives -3 and upper becomes 2.
            val upper = if (bound >= 0) bound else -bound - 1
            // Clamping to at least 1 keeps a real segment at the very start, where upper would be
            // 0.
            val upperIndex = upper.coerceIn(1, points.lastIndex)
            val lowerIndex = upperIndex - 1
            interpolate(points[lowerIndex], points[upperIndex], targetTimestamp, lowerIndex)
        } else {
            // Without usable times the fraction spreads evenly over indexes: with five points 1.0
            // gives index 4.0, the lower index is clamped to 3 and the ratio becomes 1.0.
            val index = safeFraction * points.lastIndex
            val lowerIndex = index.toInt().coerceIn(0, points.lastIndex - 1)
            val upperIndex = lowerIndex + 1
            interpolateByRatio(points[lowerIndex], points[upperIndex], index - lowerIndex, lowerIndex)
        }

        // Heading spans from one point before the lower index to two points after it, so it
        // follows a stretch of track rather than a single segment.
        val lookBackIndex = (indexed.sourcePointIndex - 1).coerceAtLeast(0)
        val lookAheadIndex = (indexed.sourcePointIndex + 2).coerceAtMost(points.lastIndex)
        val heading = GeoMath.initialBearingDegrees(
            points[lookBackIndex].latitude,
            points[lookBackIndex].longitude,
            points[lookAheadIndex].latitude,
            points[lookAheadIndex].longitude,
        )
        val previousHeading = segmentHeading((indexed.sourcePointIndex - 1).coerceAtLeast(0))
        val nextHeading = segmentHeading((indexed.sourcePointIndex + 1).coerceAtMost(points.lastIndex - 1))
        val headingDelta = GeoMath.normalizeSignedDegrees(nextHeading - previousHeading)
        // Turns under 1.5 degrees bank flat; larger turns bank 1.15 times the heading change, so
        // 20 degrees gives 23, capped at 70 either way.
        val bank = if (abs(headingDelta) < 1.5) 0f else (headingDelta * 1.15).coerceIn(-70.0, 70.0).toFloat()
        val speed = speedBetween(lookBackIndex, lookAheadIndex)
        val elapsed = if (hasUsableTime) {
            (indexed.point.timestampMillis - startTimestamp).coerceAtLeast(0L)
        } else {
            (flight.durationMillis * safeFraction).toLong()
        }
        // Distance up to the lower source point plus the part of its segment already covered.
        val travelled = cumulativeDistanceMeters[indexed.sourcePointIndex] + distanceBetween(points[indexed.sourcePointIndex], indexed.point)

        return PlaybackFrame(
            indexed.point,
            heading,
            speed,
            elapsed,
            travelled,
            bank,
            indexed.sourcePointIndex,
        )
    }

    private fun interpolate(from: FlightTrackPoint, to: FlightTrackPoint, targetTimestamp: Long, lowerIndex: Int): IndexedPoint {
        // At least 1 ms, so duplicate timestamps never cause a division by zero.
        val range = (to.timestampMillis - from.timestampMillis).coerceAtLeast(1L)
        val ratio = (targetTimestamp - from.timestampMillis).toDouble() / range.toDouble()
        return interpolateByRatio(from, to, ratio, lowerIndex)
    }

    private fun interpolateByRatio(from: FlightTrackPoint, to: FlightTrackPoint, rawRatio: Double, lowerIndex: Int): IndexedPoint {
        val ratio = rawRatio.coerceIn(0.0, 1.0)
        return IndexedPoint(
            point = FlightTrackPoint(
                latitude = lerp(from.latitude, to.latitude, ratio),
                longitude = lerp(from.longitude, to.longitude, ratio),
                altitudeMeters = lerp(from.altitudeMeters, to.altitudeMeters, ratio),
                timestampMillis = from.timestampMillis + ((to.timestampMillis - from.timestampMillis) * ratio).toLong(),
            ),
            sourcePointIndex = lowerIndex,
        )
    }

    private fun segmentHeading(index: Int): Double {
        val clamped = index.coerceIn(0, points.lastIndex - 1)
        return GeoMath.initialBearingDegrees(
            points[clamped].latitude,
            points[clamped].longitude,
            points[clamped + 1].latitude,
            points[clamped + 1].longitude,
        )
    }

    private fun speedBetween(fromIndex: Int, toIndex: Int): Double {
        val from = points[fromIndex]
        val to = points[toIndex]
        val seconds = (to.timestampMillis - from.timestampMillis).toDouble() / 1000.0
        // Zero or backward time spans fall back to the flight's average speed.
        if (seconds <= 0.0) return flight.averageSpeedKmh.coerceAtLeast(0.0)
        // Metres per second times 3.6 gives km/h, clamped to 0 to 250.
        return (distanceBetween(from, to) / seconds * 3.6).coerceIn(0.0, 250.0)
    }

    private fun distanceBetween(from: FlightTrackPoint, to: FlightTrackPoint): Double {
        return GeoMath.distanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
    }

    private fun lerp(start: Double, end: Double, ratio: Double): Double = start + ((end - start) * ratio)

    private data class IndexedPoint(
        val point: FlightTrackPoint,
        val sourcePointIndex: Int,
    )
}
