/*
 * The main screen's radar, drawn over the map layer. FLIGHT: own position at the centre (the last
 * centre stays while positioning is off), the other pilots with name, distance and height
 * difference, the route targets and the landing field with its safe radius, over the RadarScale
 * radius (AUTO through AutoScaleController) and, when enabled, RadarGridCalculator's rings.
 * LANDING: the field at the centre, scaled by LandingScaleCalculator; while an approach guides, the
 * split view of ApproachSplitViewport with the live profile above the map. Each change of centre,
 * range or map area goes to onViewportChanged, so the map and the menu can follow.
 */
package pl.allarix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import pl.allarix.calculations.AltitudeAccuracyDisplay
import pl.allarix.calculations.ApproachDeviation
import pl.allarix.calculations.ApproachSplitViewport
import pl.allarix.calculations.AutoScaleController
import pl.allarix.calculations.AutoScalePilotDistance
import pl.allarix.calculations.AutoScaleTargetSelector
import pl.allarix.calculations.GeoMath
import pl.allarix.calculations.LandingScaleCalculator
import pl.allarix.calculations.PilotRetentionPolicy
import pl.allarix.calculations.PilotRetentionState
import pl.allarix.calculations.RadarGridCalculator
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.ViewMode

class RadarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Radar centre, its radius in metres, and the map area (0, top)-(right, bottom). */
    var onViewportChanged: ((GeoPosition, Double, Float, Float, Float) -> Unit)? = null

    var mapTop = 0f
        private set
    var centerY = 0f
        private set
    var radiusPixels = 0f
        private set
    var rangeMeters = 0.0
        private set
    /** Compass direction that points up on the screen; the split view turns the approach upwards. */
    var mapBearingDegrees = 0.0
        private set
    var origin: GeoPosition? = null
        private set

    private class Mark(val x: Float, val y: Float, val color: Int, val label: List<String>, val headingDegrees: Double?)

    private var snapshot: FlightSnapshot? = null
    private var guidance: ApproachDeviation? = null
    private var centerX = 0f
    /** LANDING views place pilots with LandingScaleCalculator; FLIGHT scales distances linearly. */
    var landingScaled = false
        private set
    private var fieldCircle: Pair<PointF, Float>? = null
    private var marks: List<Mark> = emptyList()
    private var ownMark: Mark? = null
    private var trail: List<PointF> = emptyList()
    private var reported: List<Any>? = null
    private val autoScale = AutoScaleController()
    private val profileRenderer = LiveApproachProfileRenderer(context)
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * density
        typeface = Typeface.DEFAULT_BOLD
    }

    fun render(snapshot: FlightSnapshot, guidance: ApproachDeviation?) {
        this.snapshot = snapshot
        this.guidance = guidance
        update()
    }

    /** Sends the current viewport again, e.g. to a map that has just become ready. */
    fun reportViewport() {
        reported = null
        update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        update()
    }

    private fun update() {
        val snapshot = snapshot ?: return
        if (width == 0 || height == 0) return
        val settings = snapshot.settings
        val field = settings.savedStart
        val own = snapshot.ownPosition
        val guidance = guidance
        val now = System.currentTimeMillis()
        val retentionMillis = settings.groundPointRetentionMinutes * 60_000L
        mapTop = 0f
        mapBearingDegrees = 0.0
        centerX = width / 2f
        centerY = height / 2f
        radiusPixels = min(width, height) / 2f - 28f * density
        landingScaled = settings.viewMode == ViewMode.LANDING && field != null
        val fieldPosition = field?.let { GeoPosition(it.latitude, it.longitude, it.altitudeMeters, 0.0, 0.0, 0.0, it.savedAtMillis) }
        val ownToField = if (own != null && field != null) GeoMath.distanceMeters(own.latitude, own.longitude, field.latitude, field.longitude) else 0.0
        when {
            landingScaled && guidance != null -> {
                val split = ApproachSplitViewport.calculate(width.toFloat(), height.toFloat(), density, guidance)
                mapTop = split.mapTop
                centerX = split.fieldX
                centerY = split.fieldY
                radiusPixels = split.radiusPixels
                rangeMeters = split.scaleMeters
                mapBearingDegrees = split.mapBearingDegrees
                origin = fieldPosition
            }
            landingScaled -> {
                rangeMeters = LandingScaleCalculator.displayRadiusMeters(ownToField, field!!.safeRadiusMeters)
                origin = fieldPosition
            }
            else -> {
                if (settings.mapPositioningEnabled || origin == null) origin = own ?: fieldPosition
                rangeMeters = settings.radarScale.radiusMeters ?: autoScale.update(
                    AutoScaleTargetSelector.nearestActiveDistance(snapshot.pilots.map { pilot ->
                        AutoScalePilotDistance(
                            distanceMeters = own?.let { GeoMath.distanceMeters(it, pilot.position) } ?: Double.NaN,
                            retentionState = PilotRetentionPolicy.state(pilot.receivedAtMillis, now, retentionMillis),
                            status = pilot.status
                        )
                    })
                )
            }
        }
        val origin = origin
        if (origin == null) {
            marks = emptyList()
            ownMark = null
            trail = emptyList()
            fieldCircle = null
            contentDescription = "Radar: oczekiwanie na pozycję GPS"
            invalidate()
            return
        }

        fieldCircle = field?.let {
            val radius = when {
                landingScaled && guidance == null -> LandingScaleCalculator.calculate(ownToField, it.safeRadiusMeters).circleRadiusFraction * radiusPixels
                else -> it.safeRadiusMeters / rangeMeters * radiusPixels
            }
            project(it.latitude, it.longitude, clamp = false) to radius.toFloat()
        }
        trail = if (settings.showOwnFlightTrail) snapshot.ownFlightTrail.map { project(it.latitude, it.longitude, clamp = false) } else emptyList()

        val newMarks = mutableListOf<Mark>()
        settings.targetRoute.forEachIndexed { index, place ->
            val point = project(place.latitude, place.longitude, clamp = true)
            val selected = place.id == settings.selectedTargetId
            val distance = own?.let { distanceText(GeoMath.distanceMeters(it.latitude, it.longitude, place.latitude, place.longitude)) }
            newMarks += Mark(point.x, point.y, if (selected) TARGET_SELECTED else TARGET, listOfNotNull("${index + 1}. ${place.name}", distance), null)
        }
        snapshot.pilots.forEach { pilot ->
            val state = PilotRetentionPolicy.state(pilot.receivedAtMillis, now, retentionMillis)
            if (state == PilotRetentionState.EXPIRED) return@forEach
            val position = pilot.position
            val point = project(position.latitude, position.longitude, clamp = true)
            val from = own ?: origin
            val details = buildString {
                append(distanceText(GeoMath.distanceMeters(from.latitude, from.longitude, position.latitude, position.longitude)))
                val difference = own?.let { position.altitudeMeters - it.altitudeMeters }
                if (difference != null && difference.isFinite()) append(String.format(Locale.US, " %+d m", difference.roundToInt()))
                if (state == PilotRetentionState.END) append(" GND")
            }
            val color = when {
                state == PilotRetentionState.END -> PILOT_GROUND
                pilot.status == PilotStatus.FLYING -> PILOT_FLYING
                else -> PILOT_LANDED
            }
            newMarks += Mark(point.x, point.y, color, listOf(pilot.pilotName, details), position.headingDegrees.takeIf { state == PilotRetentionState.ACTIVE })
        }
        ownMark = own?.let {
            val point = project(it.latitude, it.longitude, clamp = true)
            Mark(point.x, point.y, OWN, emptyList(), it.headingDegrees)
        }
        marks = newMarks
        contentDescription = "Radar ${distanceText(rangeMeters)}: " +
            (if (own != null) "własna pozycja" else "brak własnej pozycji") +
            newMarks.joinToString("") { "; " + it.label.joinToString(" ") }

        val key = listOf(origin.latitude, origin.longitude, rangeMeters, mapTop, width, height, centerY, radiusPixels, mapBearingDegrees)
        if (key != reported) {
            reported = key
            onViewportChanged?.invoke(origin, rangeMeters, mapTop, width.toFloat(), height.toFloat())
        }
        invalidate()
    }

    /** Screen point of a coordinate; clamp keeps far points on the radar's edge, pointing their way. */
    private fun project(latitude: Double, longitude: Double, clamp: Boolean): PointF {
        val origin = origin!!
        val distance = GeoMath.distanceMeters(origin.latitude, origin.longitude, latitude, longitude)
        val bearing = GeoMath.initialBearingDegrees(origin.latitude, origin.longitude, latitude, longitude)
        if (landingScaled && clamp) {
            val projection = LandingScaleCalculator.projectPilot(bearing, mapBearingDegrees + 180.0, distance, rangeMeters)
            return PointF(centerX + projection.xFraction.toFloat() * radiusPixels, centerY + projection.yFraction.toFloat() * radiusPixels)
        }
        val pixels = (distance / rangeMeters * radiusPixels).toFloat().let { if (clamp) min(it, radiusPixels) else it }
        val angle = Math.toRadians(bearing - mapBearingDegrees)
        return PointF(centerX + sin(angle).toFloat() * pixels, centerY - cos(angle).toFloat() * pixels)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val snapshot = snapshot ?: return
        val guidance = guidance
        if (mapTop > 0f && guidance != null) {
            val accuracy = AltitudeAccuracyDisplay.from(snapshot.ownPosition, snapshot.gpsActive, System.currentTimeMillis())
            // The top padding keeps the profile below the status lines laid over the radar.
            profileRenderer.draw(canvas, RectF(0f, paddingTop.toFloat(), width.toFloat(), mapTop), guidance, accuracy)
        }
        if (origin == null) {
            text(canvas, listOf("Oczekiwanie na GPS…"), width / 2f, height / 2f, RING, Paint.Align.CENTER)
            return
        }
        canvas.save()
        canvas.clipRect(0f, mapTop, width.toFloat(), height.toFloat())
        val settings = snapshot.settings

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * density
        paint.color = RING
        if (settings.radarGridEnabled && !landingScaled) {
            RadarGridCalculator.rings(rangeMeters).forEach { ring ->
                paint.pathEffect = if (ring.dashed) DashPathEffect(floatArrayOf(6f * density, 6f * density), 0f) else null
                canvas.drawCircle(centerX, centerY, (ring.distanceMeters / rangeMeters * radiusPixels).toFloat(), paint)
            }
            paint.pathEffect = null
        }
        canvas.drawCircle(centerX, centerY, radiusPixels, paint)
        val scaleLabel = if (landingScaled) "LĄDOWANIE ${distanceText(rangeMeters)}" else
            settings.radarScale.radiusMeters?.let { settings.radarScale.label } ?: "AUTO ${distanceText(rangeMeters)}"
        text(canvas, listOf(scaleLabel), centerX, centerY - radiusPixels + 16f * density, RING, Paint.Align.CENTER)

        fieldCircle?.let { (centre, radius) ->
            paint.style = Paint.Style.FILL
            paint.color = FIELD_FILL
            canvas.drawCircle(centre.x, centre.y, radius, paint)
            paint.style = Paint.Style.STROKE
            paint.color = FIELD
            canvas.drawCircle(centre.x, centre.y, radius, paint)
            canvas.drawCircle(centre.x, centre.y, 4f * density, paint)
        }
        if (trail.size >= 2) {
            paint.color = OWN
            canvas.drawPath(Path().apply {
                moveTo(trail[0].x, trail[0].y)
                trail.drop(1).forEach { lineTo(it.x, it.y) }
            }, paint)
        }
        // Positioning off: a small X marks the point the view stays on.
        if (!settings.mapPositioningEnabled && !landingScaled) {
            val arm = 6f * density
            paint.color = RING
            canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, paint)
            canvas.drawLine(centerX - arm, centerY + arm, centerX + arm, centerY - arm, paint)
        }
        val own = ownMark
        marks.forEach { mark ->
            if (mark.color == TARGET_SELECTED && own != null) {
                paint.style = Paint.Style.STROKE
                paint.color = TARGET_SELECTED
                paint.pathEffect = DashPathEffect(floatArrayOf(8f * density, 6f * density), 0f)
                canvas.drawLine(own.x, own.y, mark.x, mark.y, paint)
                paint.pathEffect = null
            }
            drawMark(canvas, mark)
        }
        own?.let { drawMark(canvas, it) }
        canvas.restore()
    }

    /** Arrow along the heading (a dot without one), label lines to its right. */
    private fun drawMark(canvas: Canvas, mark: Mark) {
        paint.style = Paint.Style.FILL
        paint.color = mark.color
        val size = (if (mark.color == OWN) 11f else 8f) * density
        if (mark.headingDegrees != null && mark.headingDegrees.isFinite()) {
            canvas.save()
            canvas.rotate((mark.headingDegrees - mapBearingDegrees).toFloat(), mark.x, mark.y)
            canvas.drawPath(Path().apply {
                moveTo(mark.x, mark.y - size)
                lineTo(mark.x + size * 0.7f, mark.y + size * 0.8f)
                lineTo(mark.x, mark.y + size * 0.4f)
                lineTo(mark.x - size * 0.7f, mark.y + size * 0.8f)
                close()
            }, paint)
            canvas.restore()
        } else {
            canvas.drawCircle(mark.x, mark.y, size * 0.6f, paint)
        }
        if (mark.label.isNotEmpty()) {
            // Labels near the right edge turn to the left of the mark.
            val left = mark.x > width - 120f * density
            text(canvas, mark.label, mark.x + (if (left) -size else size), mark.y - 2f * density, mark.color, if (left) Paint.Align.RIGHT else Paint.Align.LEFT)
        }
    }

    /** Text with a dark outline, readable on any map. */
    private fun text(canvas: Canvas, lines: List<String>, x: Float, y: Float, color: Int, align: Paint.Align) {
        textPaint.textAlign = align
        lines.forEachIndexed { index, line ->
            val lineY = y + index * textPaint.textSize * 1.15f
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = 3f * density
            textPaint.color = OUTLINE
            canvas.drawText(line, x, lineY, textPaint)
            textPaint.style = Paint.Style.FILL
            textPaint.color = color
            canvas.drawText(line, x, lineY, textPaint)
        }
    }

    fun distanceText(meters: Double): String =
        if (abs(meters) < 1_000.0) "${meters.roundToInt()} m" else String.format(Locale.US, "%.1f km", meters / 1_000.0)

    private companion object {
        const val RING = 0xFF8FB3C7.toInt()
        const val OUTLINE = 0xE0000000.toInt()
        const val OWN = 0xFF4FC3F7.toInt()
        const val FIELD = 0xFF69F0AE.toInt()
        const val FIELD_FILL = 0x3369F0AE
        const val TARGET = 0xFFE040FB.toInt()
        const val TARGET_SELECTED = 0xFFFF80AB.toInt()
        const val PILOT_FLYING = 0xFFFFD54F.toInt()
        const val PILOT_LANDED = 0xFFB0BEC5.toInt()
        const val PILOT_GROUND = 0xFF78909C.toInt()
    }
}
