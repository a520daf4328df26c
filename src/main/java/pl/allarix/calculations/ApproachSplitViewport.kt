/*
 * Fits a landing approach into the lower half of a split screen. The anchor point sits a quarter
 * of the way down that map area. The scale is the tightest of three limits: the along-track
 * distance must fit in the space below the anchor, the lateral offset must fit beside it, and the
 * result cannot exceed the map's maximum tile zoom. The result stores the scale as meters across a
 * fixed pixel radius, and pixelsPerMeter turns it back into a ratio.
 */
package pl.allarix.calculations

import kotlin.math.abs
import kotlin.math.sin
import pl.allarix.model.LandingApproach

data class ApproachSplitViewport(
    val mapTop: Float,
    val fieldX: Float,
    val fieldY: Float,
    val radiusPixels: Float,
    val scaleMeters: Double,
    val mapBearingDegrees: Double
) {

    val pixelsPerMeter: Double
        get() = radiusPixels / scaleMeters

    companion object {

        fun calculate(
            width: Float,
            height: Float,
            density: Float,
            guidance: ApproachDeviation,
            maximumMapZoom: Double = 21.0
        ): ApproachSplitViewport {
            val profile: LandingApproach = guidance.profile
            val mapTop = height * 0.50f
            val mapHeight = height - mapTop

            val centerX = width * 0.50f
            val fieldY = mapTop + mapHeight * 0.25f
            // A 5 m floor keeps the vertical ratio bounded when the remaining distance is near
            // zero or negative.
            val remainingMeters =
                ApproachGeometry.alongTrackMeters(guidance).coerceAtLeast(5.0)
            // The lateral offset is the cross-track component, so 400 m at a 30° bearing error
            // gives 200 m.
            val lateralMeters = guidance.let { approach ->
                approach.distanceMeters * sin(
                    Math.toRadians(approach.bearingErrorDegrees)
                )
            }.let(::abs)

            // This reserves 72 dp at the bottom of the screen; the 1 px floor keeps both ratios
            // positive on tiny screens.
            val lowerSpace = (height - fieldY - 72f * density)
                .coerceAtLeast(1f)
            val sideSpace = (centerX - 20f * density)
                .coerceAtLeast(1f)

            val verticalPixelsPerMeter = lowerSpace / remainingMeters
            // Below 1 mm of offset the horizontal limit is made infinite, so minOf ignores it.
            val horizontalPixelsPerMeter = if (lateralMeters > 0.001) {
                sideSpace / lateralMeters
            } else {
                Double.POSITIVE_INFINITY
            }
            val maximumTilePixelsPerMeter = MapScaleCalculator.maximumPixelsPerMeter(
                profile.fieldLatitude,
                density,
                maximumMapZoom
            )
            // Example: lowerSpace 600 px over 300 m gives 2 px/m, and sideSpace 500 px over 500 m
            // gives 1 px/m, so 1 px/m wins unless the tile limit is lower.
            val pixelsPerMeter = minOf(
                verticalPixelsPerMeter,
                horizontalPixelsPerMeter,
                maximumTilePixelsPerMeter
            )
            val radiusPixels = (centerX - 12f * density)
                .coerceAtLeast(1f)

            return ApproachSplitViewport(
                mapTop = mapTop,
                fieldX = centerX,
                fieldY = fieldY,
                radiusPixels = radiusPixels,
                scaleMeters = radiusPixels / pixelsPerMeter,
                mapBearingDegrees = GeoMath.normalizeDegrees(
                    profile.outwardBearingDegrees + 180.0
                )
            )
        }
    }
}
