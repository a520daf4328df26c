/*
 * Draws a side view of a landing approach, with the pilot's entry height on the left and the
 * landing point at the bottom-right corner. Between them is a wedge-shaped corridor bounded by the
 * approach slope plus and minus half the vertical angle. Setting profile, verticalMagnification or
 * cropAbovePilot invalidates the view, and onDraw rebuilds everything from those fields. One
 * shared Paint is reconfigured before each shape, so every draw step must set the style, color,
 * width and alignment it relies on. Heights become pixels through heightY, scaled either to the
 * rounded full range or to the pilot's height.
 */
package pl.allarix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import java.text.NumberFormat
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.tan
import pl.allarix.calculations.ApproachGeometry
import pl.allarix.model.LandingApproach

class ApproachProfileView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private fun dp(value: Float) = value * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val axisNumber = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2; isGroupingUsed = false }
    var profile: LandingApproach? = null
        set(value) { field = value; invalidate() }
    /**
     * Only 2 and 5 are kept; any other value, such as 0 or 3, becomes 1.
     */
    var verticalMagnification = 1
        set(value) { field = when (value) { 2, 5 -> value; else -> 1 }; invalidate() }
    var cropAbovePilot = false
        set(value) { field = value; invalidate() }

    /**
     * Rounds the entry height up to the next multiple of 50 m, with a floor of 200 m: 237 m gives
     * 250 m, and 120 m gives 200 m. With no profile the result is 200.
     */
    private fun fullHeightRange(): Double {
        val entryHeight = profile?.entryHeightMeters ?: 200.0
        return maxOf(200.0, ceil(entryHeight / 50.0) * 50.0)
    }

    /**
     * Height grows with magnification: ×1 gives 230 dp, ×2 gives 356 dp and ×5 gives 734 dp, then
     * converted to pixels.
     */
    fun preferredHeightPixels(): Int = dp(104f + 126f * verticalMagnification).roundToInt()

    override fun onDraw(canvas: Canvas) {
        val approach = profile ?: return
        canvas.drawColor(0xff162a38.toInt())
        // The margins leave room for the axis labels, the landing flag, the notes above and the
        // distance labels below. If the view is too small for a plot, only the background is
        // drawn.
        val left = dp(62f); val right = width - dp(40f)
        val bottom = height - dp(56f); val top = dp(48f)
        if (bottom <= top || right <= left) return
        val slopeRad = Math.toRadians(ApproachGeometry.slopeDegrees(approach))
        val halfRad = Math.toRadians(approach.verticalAngleDegrees / 2.0)
        // The upper edge is capped at 80° so its tangent, and the corridor top, stay bounded.
        val upperSlope = (slopeRad + halfRad).coerceAtMost(Math.toRadians(80.0))
        val upperHeight = approach.lengthMeters * tan(upperSlope)
        val lowerAngle = slopeRad - halfRad
        // A lower edge at or below horizontal is clamped to height zero, while lowerAngle keeps
        // its sign for the ground highlighting further down.
        val lowerHeight = approach.lengthMeters * tan(max(.0, lowerAngle))
        val fullRange = fullHeightRange()
        val chartMax = if (cropAbovePilot) approach.entryHeightMeters else fullRange
        // Linear map from metres to y: 0 m falls on bottom and chartMax on top, so in crop mode
        // the pilot sits exactly on the top edge.
        fun heightY(height: Double) = bottom - (height / chartMax).toFloat() * (bottom - top)
        val pilotY = heightY(approach.entryHeightMeters)

        paint.style = Paint.Style.FILL; paint.textSize = dp(10f); paint.color = 0xffb8cdd6.toInt(); paint.textAlign = Paint.Align.LEFT
        canvas.drawText("Wys. [m]", dp(6f), dp(18f), paint)
        // One grid interval per 22 dp of plot height, kept between 1 and 4. A 70 dp plot gives 3
        // intervals, labelled at 0, ⅓, ⅔ and all of chartMax.
        val verticalIntervals = ((bottom - top) / dp(22f)).toInt().coerceIn(1, 4)
        for (i in 0..verticalIntervals) {
            val height = chartMax * i / verticalIntervals
            val y = heightY(height)
            paint.color = 0x334f7183; paint.strokeWidth = dp(.75f); canvas.drawLine(left, y, right, y, paint)
            paint.color = 0xffb8cdd6.toInt(); paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(axisNumber.format(height), left - dp(17f), y + dp(3f), paint)
        }
        for (i in 0..4) {
            val x = left + (right - left) * i / 4f
            paint.color = 0x334f7183; canvas.drawLine(x, top, x, bottom, paint)
            paint.color = 0xffb8cdd6.toInt(); paint.textAlign = Paint.Align.CENTER
            // Distances count down toward the landing point on the right, so a 400 m approach
            // reads 400, 300, 200, 100, 0.
            canvas.drawText((approach.lengthMeters * (4 - i) / 4.0).roundToInt().toString(), x, bottom + dp(15f), paint)
        }
        // The clip keeps the corridor and the pilot's path inside the plot. restore() removes it
        // so the markers drawn afterwards can reach into the margins.
        canvas.save(); canvas.clipRect(left, top, right, bottom)
        val corridor = Path().apply {
            moveTo(right, bottom); lineTo(left, heightY(upperHeight))
            lineTo(left, heightY(lowerHeight)); close()
        }
        paint.style = Paint.Style.FILL
        paint.color = 0x2269f0ae; canvas.drawPath(corridor, paint)
        paint.color = 0xff69f0ae.toInt(); paint.strokeWidth = dp(1.5f)
        canvas.drawLine(right, bottom, left, heightY(upperHeight), paint)
        paint.color = if (lowerAngle <= 0) 0xffff8a65.toInt() else 0xff69f0ae.toInt()
        canvas.drawLine(right, bottom, left, heightY(lowerHeight), paint)
        paint.color = 0xffffc107.toInt(); paint.strokeWidth = dp(2.5f); canvas.drawLine(left, pilotY, right, bottom, paint)
        canvas.restore()
        // When the upper edge leaves the plot, an arrow marks where it crosses the top. That edge
        // reaches chartMax at chartMax/upperHeight of the width from the right, so 500 m against a
        // 250 m chart puts the mark halfway.
        if (upperHeight > chartMax) {
            val mark = right - (right - left) * (chartMax / upperHeight).toFloat()
            paint.color = 0xff69f0ae.toInt()
            val arrow = Path().apply { moveTo(mark, top - dp(4f)); lineTo(mark - dp(4f), top + dp(5f)); lineTo(mark + dp(4f), top + dp(5f)); close() }
            canvas.drawPath(arrow, paint)
            if (!cropAbovePilot) {
                paint.textSize = dp(10f); paint.textAlign = Paint.Align.CENTER
                canvas.drawText("Górna granica > ${chartMax.roundToInt()} m", (left + right) / 2f, dp(30f), paint)
            }
        }
        paint.color = 0xff87ae91.toInt(); paint.strokeWidth = dp(1.5f); canvas.drawLine(left, bottom, right, bottom, paint)
        // A lower edge at or below horizontal also recolors the ground, stopping 25 dp short of
        // the right end where the landing oval starts.
        if (lowerAngle <= 0) { paint.color = 0xffff8a65.toInt(); canvas.drawLine(left, bottom, right - dp(25f), bottom, paint) }
        paint.color = 0xffaec5d0.toInt(); paint.strokeWidth = dp(1f)
        canvas.drawLine(left - dp(9f), pilotY, left - dp(9f), bottom, paint)
        canvas.drawLine(left - dp(12f), pilotY, left - dp(6f), pilotY, paint)
        canvas.drawLine(left - dp(12f), bottom, left - dp(6f), bottom, paint)
        paint.textSize = dp(11f); paint.textAlign = Paint.Align.LEFT
        canvas.drawText("${approach.entryHeightMeters.roundToInt()} m", left + dp(22f), pilotY - dp(8f), paint)
        paint.textAlign = Paint.Align.CENTER; paint.textSize = dp(10f)
        canvas.drawText("Odległość do lądowiska [m]", (left + right) / 2f, bottom + dp(32f), paint)
        paint.textSize = dp(9f)
        canvas.drawText(if (cropAbovePilot) "Podgląd do ${axisNumber.format(chartMax)} m · skala pionowa ×$verticalMagnification" else "Skala pionowa ×$verticalMagnification · cały profil", width / 2f, height - dp(7f), paint)

        // Landing marker: an oval centred on the corridor's apex, plus a flag on a pole just right
        // of the plot.
        paint.color = 0xff4f9963.toInt(); canvas.drawOval(RectF(right - dp(24f), bottom - dp(4f), right + dp(25f), bottom + dp(6f)), paint)
        paint.color = 0xffffffff.toInt(); paint.strokeWidth = dp(2f); canvas.drawLine(right + dp(9f), bottom, right + dp(9f), bottom - dp(31f), paint)
        paint.color = 0xffff7043.toInt(); val flag = Path().apply { moveTo(right + dp(9f), bottom - dp(31f)); lineTo(right + dp(32f), bottom - dp(25f)); lineTo(right + dp(9f), bottom - dp(21f)); close() }; canvas.drawPath(flag, paint)
        paint.color = 0xffffffff.toInt(); paint.strokeWidth = dp(2f); canvas.drawLine(right + dp(16f), bottom - dp(29f), right + dp(16f), bottom - dp(23f), paint); canvas.drawLine(right + dp(24f), bottom - dp(27f), right + dp(24f), bottom - dp(24f), paint)

        // Pilot figure at pilotY: a stroked canopy arc and two lines, then style goes back to FILL
        // for the head and body.
        paint.color = 0xff40c4ff.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(5f)
        canvas.drawArc(RectF(left - dp(18f), pilotY - dp(28f), left + dp(18f), pilotY - dp(5f)), 195f, 150f, false, paint)
        paint.color = 0xffffffff.toInt(); paint.strokeWidth = dp(1f); canvas.drawLine(left - dp(16f), pilotY - dp(18f), left, pilotY, paint); canvas.drawLine(left + dp(16f), pilotY - dp(18f), left, pilotY, paint)
        paint.style = Paint.Style.FILL; canvas.drawCircle(left, pilotY - dp(4f), dp(3f), paint); canvas.drawRoundRect(RectF(left - dp(4f), pilotY, left + dp(5f), pilotY + dp(8f)), dp(3f), dp(3f), paint)
    }
}
