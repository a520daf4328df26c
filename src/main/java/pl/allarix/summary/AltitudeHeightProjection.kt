/*
 * Converts a height above a base altitude into a vertical pixel offset for a tilted map camera.
 * The height is exaggerated by a scale clamped to 2..5, the Web Mercator ground resolution for the
 * latitude and zoom converts metres to pixels, and sin(tilt) projects the result onto the screen.
 */
package pl.allarix.summary

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

object AltitudeHeightProjection {
    fun pixelsAboveGround(
        altitudeMeters: Double,
        baseAltitudeMeters: Double,
        latitudeDegrees: Double,
        zoom: Float,
        cameraTiltDegrees: Float,
        altitudeScale: Double
    ): Float {
        val relativeAltitude = (altitudeMeters - baseAltitudeMeters).coerceAtLeast(0.0) *
            altitudeScale.coerceIn(2.0, 5.0)
        if (relativeAltitude <= 0.0 || cameraTiltDegrees <= 0f) return 0f
        val latitudeRadians = latitudeDegrees.coerceIn(-85.0, 85.0) * PI / 180.0
        val metersPerPixel = cos(latitudeRadians) *
            EARTH_METERS_PER_PIXEL_AT_ZOOM_ZERO / 2.0.pow(zoom.toDouble())
        if (!metersPerPixel.isFinite() || metersPerPixel <= 0.0) return 0f
        // Example: 100 m with scale 2 gives 200 m; a 30° tilt gives 100 m; at zoom 16 on the
        // equator (about 2.39 m/px) that is about 42 px.
        val visibleHeightMeters = relativeAltitude *
            sin(cameraTiltDegrees.coerceIn(0f, 70f) * PI / 180.0)
        return (visibleHeightMeters / metersPerPixel).toFloat().coerceAtLeast(0f)
    }

    private const val EARTH_METERS_PER_PIXEL_AT_ZOOM_ZERO = 156_543.03392
}
