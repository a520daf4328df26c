// Stand-in for Google Maps' Projection: Web Mercator conversion between coordinates and view pixels for one camera.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

class Projection internal constructor(
    camera: CameraPosition,
    private val width: Int,
    private val height: Int,
    padding: IntArray,
    density: Float
) {
    /** The whole world's width in pixels at this zoom: 256 dp tiles, doubled per zoom level. */
    private val worldPixels = TILE_SIZE_DP * density * 2.0.pow(camera.zoom.toDouble())
    /** The camera target sits in the middle of the view less its padding. */
    private val centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0
    private val centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0
    private val bearing = Math.toRadians(camera.bearing.toDouble())
    private val target = worldFraction(camera.target)

    val visibleRegion: VisibleRegion
        get() {
            val builder = LatLngBounds.Builder()
            listOf(0 to 0, width to 0, 0 to height, width to height).forEach { (x, y) ->
                builder.include(fromScreenLocation(Point(x, y)))
            }
            return VisibleRegion(builder.build())
        }

    fun toScreenLocation(location: LatLng): Point {
        val (x, y) = worldFraction(location)
        // The shorter way round the antimeridian.
        var dx = x - target.first
        if (dx > 0.5) dx -= 1.0 else if (dx < -0.5) dx += 1.0
        dx *= worldPixels
        val dy = (y - target.second) * worldPixels
        // The camera bearing is the compass direction that points up on the screen.
        return Point(
            (centreX + dx * cos(bearing) + dy * sin(bearing)).roundToInt(),
            (centreY - dx * sin(bearing) + dy * cos(bearing)).roundToInt()
        )
    }

    fun fromScreenLocation(point: Point): LatLng {
        val sx = point.x - centreX
        val sy = point.y - centreY
        val dx = (sx * cos(bearing) - sy * sin(bearing)) / worldPixels
        val dy = (sx * sin(bearing) + sy * cos(bearing)) / worldPixels
        return fromWorldFraction(target.first + dx, target.second + dy)
    }

    internal fun metersToPixels(latitude: Double, meters: Double): Double =
        meters * worldPixels / (EARTH_CIRCUMFERENCE_METERS * cos(Math.toRadians(latitude)).coerceAtLeast(0.01))

    internal companion object {
        const val TILE_SIZE_DP = 256.0
        private const val EARTH_CIRCUMFERENCE_METERS = 40_075_016.686
        private const val MAX_LATITUDE = 85.05112878

        /** Web Mercator position as fractions of the world: x from the antimeridian eastwards, y from the top. */
        fun worldFraction(point: LatLng): Pair<Double, Double> {
            val latitude = Math.toRadians(point.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
            return (point.longitude + 180.0) / 360.0 to 0.5 - ln(tan(PI / 4 + latitude / 2)) / (2 * PI)
        }

        fun fromWorldFraction(x: Double, y: Double): LatLng {
            val latitude = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)
            return LatLng(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE), (x - floor(x)) * 360.0 - 180.0)
        }
    }
}
