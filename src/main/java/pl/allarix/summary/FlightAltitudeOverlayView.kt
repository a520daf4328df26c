/*
 * Draws a flight track's altitude over a map. update projects a thinned copy of the track, plus
 * the live point, into screen space, pairs each ground pixel with a point raised by its
 * exaggerated height, and invalidates the view. onDraw then draws bars or a filled band from those
 * cached points and strokes the raised line over them. Mode, colour and opacity are stored by
 * update and read by every drawing helper.
 */
package pl.allarix.summary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLng
import kotlin.math.ceil

class FlightAltitudeOverlayView(context: Context) : View(context) {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Screen-space cache filled only by update. After the camera moves it is stale until update
     * runs again.
     */
    private var points = emptyList<ProjectedAltitudePoint>()
    private var mode: AltitudeVisualizationMode? = null
    private var color = Color.YELLOW
    private var visibilityPercent = 70

    fun clear() {
        // Skips the invalidate when nothing is being drawn already.
        if (points.isEmpty() && mode == null) return
        points = emptyList()
        mode = null
        invalidate()
    }

    /** @return ground-to-elevated pixel height of the current altitude point for the 3D camera tilt. */
    fun update(
        track: List<FlightTrackPoint>,
        currentPoint: FlightTrackPoint,
        sourcePointIndex: Int,
        projection: Projection,
        zoom: Float,
        cameraTiltDegrees: Float,
        baseAltitudeMeters: Double,
        altitudeScale: Double,
        mode: AltitudeVisualizationMode?,
        color: Int,
        visibilityPercent: Int
    ): Float {
        // These are stored before the early return, so a null mode also stops drawing on the next
        // onDraw.
        this.mode = mode
        this.color = color
        this.visibilityPercent = visibilityPercent.coerceIn(0, 100)
        if (mode == null || track.isEmpty()) {
            points = emptyList()
            invalidate()
            return 0f
        }

        val lastSourceIndex = sourcePointIndex.coerceIn(0, track.lastIndex)
        val sampleCount = lastSourceIndex + 1
        // Thins the track to about MAX_RENDERED_POINTS. For example, sourcePointIndex 999 gives
        // 1000 samples and a step of ceil(3.85) = 4, so indices 0..996 are taken (250 points);
        // track[999] and currentPoint then make 252.
        val sampleStep = ceil(sampleCount / MAX_RENDERED_POINTS.toDouble()).toInt().coerceAtLeast(1)
        // The extra capacity leaves room for the forced last source point and for currentPoint.
        val sampledTrack = ArrayList<FlightTrackPoint>(sampleCount / sampleStep + 2)
        for (index in 0..lastSourceIndex step sampleStep) sampledTrack.add(track[index])
        // Identity, not equality, decides whether the last source point was already sampled.
        if (sampledTrack.lastOrNull() !== track[lastSourceIndex]) sampledTrack.add(track[lastSourceIndex])
        sampledTrack.add(currentPoint)

        points = sampledTrack.map { sourcePoint ->
            val groundPoint = projection.toScreenLocation(LatLng(sourcePoint.latitude, sourcePoint.longitude))
            val heightPixels = AltitudeHeightProjection.pixelsAboveGround(
                altitudeMeters = sourcePoint.altitudeMeters,
                baseAltitudeMeters = baseAltitudeMeters,
                latitudeDegrees = sourcePoint.latitude,
                zoom = zoom,
                cameraTiltDegrees = cameraTiltDegrees,
                altitudeScale = altitudeScale
            )
            // Only Y moves: height is drawn straight up the screen, so the elevated X equals the
            // ground X.
            ProjectedAltitudePoint(
                groundX = groundPoint.x.toFloat(),
                groundY = groundPoint.y.toFloat(),
                elevatedX = groundPoint.x.toFloat(),
                elevatedY = groundPoint.y - heightPixels
            )
        }
        invalidate()
        // Recomputed for currentPoint with the same inputs, so it matches the height of the last
        // cached point.
        return AltitudeHeightProjection.pixelsAboveGround(
            altitudeMeters = currentPoint.altitudeMeters,
            baseAltitudeMeters = baseAltitudeMeters,
            latitudeDegrees = currentPoint.latitude,
            zoom = zoom,
            cameraTiltDegrees = cameraTiltDegrees,
            altitudeScale = altitudeScale
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val selectedMode = mode ?: return
        // After a non-empty update there are always at least two points (one sampled source point
        // plus currentPoint), so this only skips the cleared or empty state.
        if (points.size < 2) return

        when (selectedMode) {
            AltitudeVisualizationMode.BARS -> drawBars(canvas)
            AltitudeVisualizationMode.FIELD -> drawField(canvas)
        }
        // Drawn last so the raised line lies over the bars or the field.
        drawElevatedLine(canvas)
    }

    private fun drawElevatedLine(canvas: Canvas) {
        val elevatedPath = elevatedPath()
        linePaint.color = colorWithTransparency(color)
        linePaint.strokeWidth = dp(4f)
        linePaint.setShadowLayer(dp(2f), 0f, dp(1f), shadowColor())
        canvas.drawPath(elevatedPath, linePaint)
        // linePaint is shared with drawBars, so the shadow is removed after each use.
        linePaint.clearShadowLayer()
    }

    private fun drawBars(canvas: Canvas) {
        linePaint.color = colorWithTransparency(color)
        linePaint.strokeWidth = dp(2.2f)
        // Every second point gets a bar, plus the last point, so the live position always has one.
        points.forEachIndexed { index, point ->
            if (index % BAR_INTERVAL == 0 || index == points.lastIndex) {
                canvas.drawLine(point.groundX, point.groundY, point.elevatedX, point.elevatedY, linePaint)
            }
        }
    }

    private fun drawField(canvas: Canvas) {
        // The field uses 68% of the line alpha with a floor of 12, so it stays faintly visible
        // even at 0% visibility. At 70% visibility this is 178 × 0.68 = 121.
        fillPaint.color = Color.argb((visibleAlpha() * 0.68f).toInt().coerceIn(12, 255),
            Color.red(color), Color.green(color), Color.blue(color))
        // Each adjacent pair forms a quadrilateral from the ground up to the raised points, and
        // each one is filled separately.
        for (index in 1 until points.size) {
            val previousPoint = points[index - 1]
            val currentPoint = points[index]
            val polygon = Path().apply {
                moveTo(previousPoint.groundX, previousPoint.groundY)
                lineTo(previousPoint.elevatedX, previousPoint.elevatedY)
                lineTo(currentPoint.elevatedX, currentPoint.elevatedY)
                lineTo(currentPoint.groundX, currentPoint.groundY)
                close()
            }
            canvas.drawPath(polygon, fillPaint)
        }
    }

    private fun elevatedPath(): Path = Path().apply {
        moveTo(points.first().elevatedX, points.first().elevatedY)
        points.drop(1).forEach { lineTo(it.elevatedX, it.elevatedY) }
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Maps 0..100 percent to 0..255 alpha, truncated; for example, 70 gives 178.
     */
    private fun visibleAlpha(): Int = (255 * visibilityPercent / 100f).toInt().coerceIn(0, 255)

    private fun shadowColor(): Int = Color.argb((visibleAlpha() * 0.45f).toInt().coerceIn(0, 255), 0, 0, 0)

    private fun colorWithTransparency(source: Int): Int = Color.argb(visibleAlpha(),
        Color.red(source), Color.green(source), Color.blue(source))

    companion object {
        private const val MAX_RENDERED_POINTS = 260
        private const val BAR_INTERVAL = 2
    }

    private data class ProjectedAltitudePoint(
        val groundX: Float,
        val groundY: Float,
        val elevatedX: Float,
        val elevatedY: Float
    )
}
