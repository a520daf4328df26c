/*
 * Converts between web-map zoom levels and on-screen scale using Web Mercator ground resolution.
 * One 256 dp tile spans the equator's circumference at zoom 0, and each zoom level doubles the
 * pixels. Both functions clamp zoom to 2..21 and floor the latitude cosine at 0.01 so that polar
 * latitudes stay finite.
 */
package pl.allarix.calculations

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow

object MapScaleCalculator {
    private const val EARTH_CIRCUMFERENCE_METERS = 40_075_016.686
    private const val TILE_SIZE_DP = 256.0
    private const val MIN_MAP_ZOOM = 2.0
    private const val MAX_MAP_ZOOM = 21.0

    fun maximumPixelsPerMeter(
        latitudeDegrees: Double,
        displayDensity: Float,
        maximumZoom: Double = MAX_MAP_ZOOM
    ): Double {
        val safeDensity = displayDensity.coerceAtLeast(0.1f)
        val latitudeFactor = cos(Math.toRadians(latitudeDegrees)).coerceAtLeast(0.01)
        val safeZoom = if (maximumZoom.isFinite()) {
            maximumZoom.coerceIn(MIN_MAP_ZOOM, MAX_MAP_ZOOM)
        } else MAX_MAP_ZOOM
        return TILE_SIZE_DP * safeDensity * 2.0.pow(safeZoom) /
            (EARTH_CIRCUMFERENCE_METERS * latitudeFactor)
    }

    fun zoomForRadarRadius(
        latitudeDegrees: Double,
        scaleRadiusMeters: Double,
        radarRadiusPixels: Float,
        displayDensity: Float
    ): Double {
        val safeDensity = displayDensity.coerceAtLeast(0.1f)
        val radarRadiusDp = radarRadiusPixels / safeDensity
        val metersPerDp = scaleRadiusMeters.coerceAtLeast(1.0) / radarRadiusDp.coerceAtLeast(1f)
        val latitudeFactor = cos(Math.toRadians(latitudeDegrees)).coerceAtLeast(0.01)
        // This inverts the pixels-per-meter formula: zoom is log2 of circumference times
        // cos(latitude), divided by tile size times meters per dp.
        return ln(
            EARTH_CIRCUMFERENCE_METERS * latitudeFactor / (TILE_SIZE_DP * metersPerDp)
        ).div(ln(2.0)).coerceIn(MIN_MAP_ZOOM, MAX_MAP_ZOOM)
    }
}
