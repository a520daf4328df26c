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
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import pl.allarix.calculations.ApproachGeometry
import pl.allarix.model.LandingApproach

class ApproachProfileView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private fun dp(value: Float) = value * density
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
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
        val pilot = profile?.entryHeightMeters ?: 200.0
        return maxOf(200.0, ceil(pilot / 50.0) * 50.0)
    }

    /**
     * Height grows with magnification: ×1 gives 230 dp, ×2 gives 356 dp and ×5 gives 734 dp, then
     * converted to pixels.
     */
    fun preferredHeightPixels(): Int = dp(104f + 126f * verticalMagnification).roundToInt()

    override fun onDraw(c: Canvas) {
        val a = profile ?: return
        c.drawColor(0xff162a38.toInt())
        // The margins leave room for the axis labels, the landing flag, the notes above and the
        // distance labels below. If the view is too small for a plot, only the background is
        // drawn.
        val left = dp(62f); val right = width - dp(40f)
        val bottom = height - dp(56f); val top = dp(48f)
        if (bottom <= top || right <= left) return
        val slopeRad = Math.toRadians(ApproachGeometry.slopeDegrees(a))
        val halfRad = Math.toRadians(a.verticalAngleDegrees / 2.0)
        // The upper edge is capped at 80° so its tangent, and the corridor top, stay bounded.
        val upperSlope = (slopeRad + halfRad).coerceAtMost(Math.toRadians(80.0))
        val upperHeight = a.lengthMeters * tan(upperSlope)
        val lowerAngle = slopeRad - halfRad
        // A lower edge at or below horizontal is clamped to height zero, while lowerAngle keeps
        // its sign for the ground highlighting further down.
        val lowerHeight = a.lengthMeters * tan(max(.0, lowerAngle))
        val fullRange = fullHeightRange()
        val chartMax = if (cropAbovePilot) a.entryHeightMeters else fullRange
        // Linear map from metres to y: 0 m falls on bottom and chartMax on top, so in crop mode
        // the pilot sits exactly on the top edge.
        fun heightY(height: Double) = bottom - (height / chartMax).toFloat() * (bottom - top)
        val pilotY = heightY(a.entryHeightMeters)

        p.style = Paint.Style.FILL; p.textSize = dp(10f); p.color = 0xffb8cdd6.toInt(); p.textAlign = Paint.Align.LEFT
        c.drawText("Wys. [m]", dp(6f), dp(18f), p)
        // One grid interval per 22 dp of plot height, kept between 1 and 4. A 70 dp plot gives 3
        // intervals, labelled at 0, ⅓, ⅔ and all of chartMax.
        val verticalIntervals = ((bottom - top) / dp(22f)).toInt().coerceIn(1, 4)
        for (i in 0..verticalIntervals) {
            val height = chartMax * i / verticalIntervals
            val y = heightY(height)
            p.color = 0x334f7183; p.strokeWidth = dp(.75f); c.drawLine(left, y, right, y, p)
            p.color = 0xffb8cdd6.toInt(); p.textAlign = Paint.Align.RIGHT
            c.drawText(axisNumber.format(height), left - dp(17f), y + dp(3f), p)
        }
        for (i in 0..4) {
            val x = left + (right - left) * i / 4f
            p.color = 0x334f7183; c.drawLine(x, top, x, bottom, p)
            p.color = 0xffb8cdd6.toInt(); p.textAlign = Paint.Align.CENTER
            // Distances count down toward the landing point on the right, so a 400 m approach
            // reads 400, 300, 200, 100, 0.
            c.drawText((a.lengthMeters * (4 - i) / 4.0).roundToInt().toString(), x, bottom + dp(15f), p)
        }
        // The clip keeps the corridor and the pilot's path inside the plot. restore() removes it
        // so the markers drawn afterwards can reach into the margins.
        c.save(); c.clipRect(left, top, right, bottom)
        val corridor = Path().apply {
            moveTo(right, bottom); lineTo(left, heightY(upperHeight))
            lineTo(left, heightY(lowerHeight)); close()
        }
        p.style = Paint.Style.FILL
        p.color = 0x2269f0ae; c.drawPath(corridor, p)
        p.color = 0xff69f0ae.toInt(); p.strokeWidth = dp(1.5f)
        c.drawLine(right, bottom, left, heightY(upperHeight), p)
        p.color = if (lowerAngle <= 0) 0xffff8a65.toInt() else 0xff69f0ae.toInt()
        c.drawLine(right, bottom, left, heightY(lowerHeight), p)
        p.color = 0xffffc107.toInt(); p.strokeWidth = dp(2.5f); c.drawLine(left, pilotY, right, bottom, p)
        c.restore()
        // When the upper edge leaves the plot, an arrow marks where it crosses the top. That edge
        // reaches chartMax at chartMax/upperHeight of the width from the right, so 500 m against a
        // 250 m chart puts the mark halfway.
        if (upperHeight > chartMax) {
            val mark = right - (right - left) * (chartMax / upperHeight).toFloat()
            p.color = 0xff69f0ae.toInt()
            val arrow = Path().apply { moveTo(mark, top - dp(4f)); lineTo(mark - dp(4f), top + dp(5f)); lineTo(mark + dp(4f), top + dp(5f)); close() }
            c.drawPath(arrow, p)
            if (!cropAbovePilot) {
                p.textSize = dp(10f); p.textAlign = Paint.Align.CENTER
                c.drawText("Górna granica > ${chartMax.roundToInt()} m", (left + right) / 2f, dp(30f), p)
            }
        }
        p.color = 0xff87ae91.toInt(); p.strokeWidth = dp(1.5f); c.drawLine(left, bottom, right, bottom, p)
        // A lower edge at or below horizontal also recolors the ground, stopping 25 dp short of
        // the right end where the landing oval starts.
        if (lowerAngle <= 0) { p.color = 0xffff8a65.toInt(); c.drawLine(left, bottom, right - dp(25f), bottom, p) }
        p.color = 0xffaec5d0.toInt(); p.strokeWidth = dp(1f)
        c.drawLine(left - dp(9f), pilotY, left - dp(9f), bottom, p)
        c.drawLine(left - dp(12f), pilotY, left - dp(6f), pilotY, p)
        c.drawLine(left - dp(12f), bottom, left - dp(6f), bottom, p)
        p.textSize = dp(11f); p.textAlign = Paint.Align.LEFT
        c.drawText("${a.entryHeightMeters.roundToInt()} m", left + dp(22f), pilotY - dp(8f), p)
        p.textAlign = Paint.Align.CENTER; p.textSize = dp(10f)
        c.drawText("Odległość do lądowiska [m]", (left + right) / 2f, bottom + dp(32f), p)
        p.textSize = dp(9f)
        c.drawText(if (cropAbovePilot) "Podgląd do ${axisNumber.format(chartMax)} m · skala pionowa ×$verticalMagnification" else "Skala pionowa ×$verticalMagnification · cały profil", width / 2f, height - dp(7f), p)

        // Landing marker: an oval centred on the corridor's apex, plus a flag on a pole just right
        // of the plot.
        p.color = 0xff4f9963.toInt(); c.drawOval(android.graphics.RectF(right - dp(24f), bottom - dp(4f), right + dp(25f), bottom + dp(6f)), p)
        p.color = 0xffffffff.toInt(); p.strokeWidth = dp(2f); c.drawLine(right + dp(9f), bottom, right + dp(9f), bottom - dp(31f), p)
        p.color = 0xffff7043.toInt(); val flag = Path().apply { moveTo(right + dp(9f), bottom - dp(31f)); lineTo(right + dp(32f), bottom - dp(25f)); lineTo(right + dp(9f), bottom - dp(21f)); close() }; c.drawPath(flag, p)
        p.color = 0xffffffff.toInt(); p.strokeWidth = dp(2f); c.drawLine(right + dp(16f), bottom - dp(29f), right + dp(16f), bottom - dp(23f), p); c.drawLine(right + dp(24f), bottom - dp(27f), right + dp(24f), bottom - dp(24f), p)

        // Pilot figure at pilotY: a stroked canopy arc and two lines, then style goes back to FILL
        // for the head and body.
        p.color = 0xff40c4ff.toInt(); p.style = Paint.Style.STROKE; p.strokeWidth = dp(5f)
        c.drawArc(android.graphics.RectF(left - dp(18f), pilotY - dp(28f), left + dp(18f), pilotY - dp(5f)), 195f, 150f, false, p)
        p.color = 0xffffffff.toInt(); p.strokeWidth = dp(1f); c.drawLine(left - dp(16f), pilotY - dp(18f), left, pilotY, p); c.drawLine(left + dp(16f), pilotY - dp(18f), left, pilotY, p)
        p.style = Paint.Style.FILL; c.drawCircle(left, pilotY - dp(4f), dp(3f), p); c.drawRoundRect(android.graphics.RectF(left - dp(4f), pilotY, left + dp(5f), pilotY + dp(8f)), dp(3f), dp(3f), p)
    }
}
