/*
 * Draws a live side view of a landing approach: a header with distance and height, a GPS
 * height-accuracy badge, and a plot of height against along-track distance with the approach
 * corridor, ground, landing marker and the current position. draw is the entry point. It saves and
 * clips the canvas, then moves the origin to the bounds corner so all later coordinates are local,
 * and it calls drawAccuracy and text for the badge and labels. Every step reuses one Paint, so
 * each step sets the style, colour, stroke width and path effect it needs before drawing.
 */
package pl.allarix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import pl.allarix.calculations.AltitudeAccuracyDisplay
import pl.allarix.calculations.ApproachDeviation
import pl.allarix.calculations.ApproachGeometry
import pl.allarix.model.LandingApproach

class LiveApproachProfileRenderer(context: Context) {
    /**
     * scaledDensity follows the user's font scale, and density caps it in text so large system
     * fonts cannot grow labels past 1.4 times their dp size.
     */
    private val density = context.resources.displayMetrics.density
    private val scaledDensity = context.resources.displayMetrics.scaledDensity
    /**
     * Shared mutable state across draw, drawAccuracy and text; whatever a step leaves set carries
     * over to the next step unless that step overrides it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lightGrey = 0xFF4D6B7C.toInt()
    private val muted = 0xFFB0C8D3.toInt()
    private fun dp(value: Float) = value * density

    fun draw(canvas: Canvas, bounds: RectF, guidance: ApproachDeviation, accuracy: AltitudeAccuracyDisplay) {
        val profile: LandingApproach = guidance.profile
        val relativeHeight = guidance.relativeHeightMeters
        val alongTrack = ApproachGeometry.alongTrackMeters(guidance)
        val w = bounds.width()
        val h = bounds.height()

        canvas.save()
        canvas.clipRect(bounds)
        canvas.translate(bounds.left, bounds.top)

        paint.style = Paint.Style.FILL
        paint.color = 0xFF132735.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)

        // The header is split into a left column of 64% and a right column of 34% of the width;
        // these widths go to text as maxWidth, so long labels shrink instead of overlapping.
        val headerLeftWidth = w * 0.64f - dp(20f)
        val headerRightWidth = w * 0.34f - dp(10f)
        text(canvas, "ILS ${profile.slot} · PROFIL PODEJŚCIA", dp(12f), dp(20f), 12f, 0xFF69F0AE.toInt(), bold = true, maxWidth = headerLeftWidth)
        text(canvas, "DO LĄDOWISKA ${guidance.distanceMeters.roundToInt()} m", dp(12f), dp(40f), 12f, 0xFFFFFFFF.toInt(), bold = true, maxWidth = headerLeftWidth)
        text(canvas, "Początek podejścia: ${profile.lengthMeters.roundToInt()} m", dp(12f), dp(57f), 10f, muted, maxWidth = headerLeftWidth)
        text(
            canvas,
            "${relativeHeight.roundToInt()} m",
            w - dp(12f),
            dp(34f),
            if (relativeHeight < 20.0) 30f else 26f,
            0xFFFFFFFF.toInt(),
            Paint.Align.RIGHT,
            true,
            headerRightWidth,
        )
        text(canvas, "NAD LĄDOWISKIEM · GPS", w - dp(12f), dp(54f), 8f, muted, Paint.Align.RIGHT, maxWidth = headerRightWidth)

        // The badge sits at the right edge and is 155dp wide, or 48% of the width when that is
        // smaller.
        drawAccuracy(canvas, RectF(w - minOf(dp(155f), w * 0.48f), dp(62f), w - dp(10f), dp(108f)), accuracy)

        val left = dp(51f)
        val right = w - dp(20f)
        val top = dp(124f)
        val bottom = h - dp(46f)
        // When the plot area is under 20dp tall or has no width, only the header and badge are
        // drawn; restore is needed to balance the save above.
        if (bottom <= top + dp(20f) || right <= left) {
            canvas.restore()
            return
        }

        // The horizontal range runs 4% past the approach length, or 6% past the current distance
        // when that is larger, so a position beyond the approach start stays on the plot.
        val maxX = max(profile.lengthMeters * 1.04, alongTrack * 1.06)
        // The axis drops below zero only when the current height is negative, and then by at least
        // 5 m.
        val minY = if (relativeHeight < 0.0) min(-5.0, relativeHeight) else 0.0
        val maxY = max(
            20.0,
            max(profile.entryHeightMeters * 1.25, relativeHeight * 1.15),
        )
        // Pick a "nice" grid step (1, 2, 2.5, 5 or 10 times a power of ten)
        val targetStep = (maxY - minY) / (((bottom - top) / dp(36f)).toInt().coerceIn(2, 6))
        val magnitude = 10.0.pow(kotlin.math.floor(log10(targetStep)))
        val heightStep = listOf(1.0, 2.0, 2.5, 5.0, 10.0)
            .first { it >= targetStep / magnitude } * magnitude
        // Both ends snap outward to step multiples so every gridline gets a round label; for
        // example, minY −7 with step 5 gives firstLine −10.
        val firstLine = kotlin.math.floor(minY / heightStep) * heightStep
        val lastLine = kotlin.math.ceil(maxY / heightStep) * heightStep
        // Rounding removes floating-point error from the division before the count is used as a
        // loop bound.
        val heightLineCount = ((lastLine - firstLine) / heightStep).roundToInt()

        // yFor puts firstLine at bottom and lastLine at top. xFor is mirrored: distance 0, the
        // landing point, maps to right, and maxX maps to left.
        fun yFor(value: Double) = bottom - ((value - firstLine) / (lastLine - firstLine)).toFloat() * (bottom - top)
        fun xFor(value: Double) = right - (value / maxX).toFloat() * (right - left)

        for (i in 0..heightLineCount) {
            val value = firstLine + (lastLine - firstLine) * i / heightLineCount
            paint.color = 0x334E7487
            paint.strokeWidth = dp(0.75f)
            canvas.drawLine(left, yFor(value), right, yFor(value), paint)
            text(canvas, value.roundToInt().toString(), left - dp(9f), yFor(value) + dp(4f), 11f, muted, Paint.Align.RIGHT, maxWidth = left - dp(12f))
        }
        text(canvas, "m", dp(7f), top - dp(6f), 10f, muted)

        // Five vertical gridlines mark quarters of the approach length, from the full length down
        // to 0 at the right edge.
        for (i in 0..4) {
            val value = profile.lengthMeters * (4 - i) / 4
            val x = xFor(value)
            paint.color = 0x334E7487
            paint.strokeWidth = dp(0.75f)
            canvas.drawLine(x, top, x, bottom, paint)
            text(canvas, value.roundToInt().toString(), x, bottom + dp(17f), 10f, muted, Paint.Align.CENTER)
        }

        // The corridor is a fan from the landing point (right, ground) to the upper, lower and
        // ideal heights that heightRange gives at maxX on the left edge.
        val range = ApproachGeometry.heightRange(profile, maxX)
        val groundY = yFor(0.0)
        // This inner clip keeps the corridor and guide lines inside the plot and off the axis
        // labels; it is restored after the guide lines.
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        paint.style = Paint.Style.FILL
        paint.color = 0x3069F0AE
        Path().apply {
            moveTo(right, groundY)
            lineTo(left, yFor(range.upperMeters))
            lineTo(left, yFor(range.lowerMeters))
            close()
        }.let { canvas.drawPath(it, paint) }
        paint.strokeWidth = dp(2f)
        paint.color = 0xFF69F0AE.toInt()
        canvas.drawLine(right, groundY, left, yFor(range.upperMeters), paint)
        canvas.drawLine(right, groundY, left, yFor(range.lowerMeters), paint)
        paint.color = 0xFFFFC107.toInt()
        paint.strokeWidth = dp(2.5f)
        canvas.drawLine(right, groundY, left, yFor(range.idealMeters), paint)
        paint.color = 0x8893B4C3.toInt()
        // The dash effect covers the approach-start line and the red guide lines from the
        // position; it is cleared before restore so later lines draw solid.
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(4f), dp(4f)), 0f)
        canvas.drawLine(xFor(profile.lengthMeters), top, xFor(profile.lengthMeters), bottom, paint)
        val positionX = xFor(alongTrack)
        val positionY = yFor(relativeHeight)
        paint.color = 0x88FF5252.toInt()
        paint.strokeWidth = dp(1f)
        canvas.drawLine(positionX, positionY, positionX, bottom, paint)
        canvas.drawLine(left, positionY, positionX, positionY, paint)
        paint.pathEffect = null
        canvas.restore()

        // The ground line and landing marker are drawn after the inner clip is lifted, so the
        // marker can reach past the right plot edge.
        paint.color = 0xFF89B69C.toInt()
        paint.strokeWidth = dp(2f)
        canvas.drawLine(left, groundY, right, groundY, paint)
        paint.style = Paint.Style.FILL
        paint.color = 0xFF4F9963.toInt()
        canvas.drawOval(RectF(right - dp(17f), groundY - dp(3f), right + dp(14f), groundY + dp(5f)), paint)
        paint.color = 0xFFFFFFFF.toInt()
        paint.strokeWidth = dp(1.5f)
        canvas.drawLine(right - dp(3f), groundY, right - dp(3f), groundY - dp(23f), paint)
        paint.color = 0xFFFF7043.toInt()
        Path().apply {
            moveTo(right - dp(3f), groundY - dp(23f))
            lineTo(right + dp(13f), groundY - dp(18f))
            lineTo(right - dp(3f), groundY - dp(15f))
            close()
        }.let { canvas.drawPath(it, paint) }

        paint.color = 0xFFFFFFFF.toInt()
        // A larger circle and then a smaller one drawn on top at the same centre form a ringed dot
        // for the current position.
        canvas.drawCircle(xFor(alongTrack), yFor(relativeHeight), dp(7.5f), paint)
        paint.color = 0xFFFF3030.toInt()
        canvas.drawCircle(xFor(alongTrack), yFor(relativeHeight), dp(5.5f), paint)

        text(canvas, "Odległość wzdłuż osi podejścia [m]", (left + right) / 2f, h - dp(9f), 10f, muted, Paint.Align.CENTER, maxWidth = w - dp(24f))
        paint.color = lightGrey
        paint.strokeWidth = dp(2f)
        canvas.drawLine(0f, h - dp(1f), w, h - dp(1f), paint)
        canvas.restore()
    }

    /**
     * The rounded box is filled first, then outlined in accuracy.color.
     */
    fun drawAccuracy(canvas: Canvas, bounds: RectF, accuracy: AltitudeAccuracyDisplay) {
        paint.style = Paint.Style.FILL
        paint.color = 0xFF0C1B25.toInt()
        canvas.drawRoundRect(bounds, dp(7f), dp(7f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        paint.color = accuracy.color
        canvas.drawRoundRect(bounds, dp(7f), dp(7f), paint)
        text(
            canvas,
            "BŁĄD WYS. GPS · SZAC.",
            bounds.centerX(),
            bounds.top + dp(13f),
            8f,
            muted,
            Paint.Align.CENTER,
            maxWidth = bounds.width() - dp(10f),
            maxHeight = dp(10f),
        )
        // Values starting with "±" use 22 as the base size and other text uses 12; both then
        // shrink to fit the box width and a 24dp height.
        text(
            canvas,
            accuracy.value,
            bounds.centerX(),
            bounds.bottom - dp(7f),
            if (accuracy.value.startsWith("±")) 22f else 12f,
            accuracy.color,
            Paint.Align.CENTER,
            true,
            bounds.width() - dp(12f),
            dp(24f),
        )
    }

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT,
        bold: Boolean = false,
        maxWidth: Float = Float.POSITIVE_INFINITY,
        maxHeight: Float = Float.POSITIVE_INFINITY,
    ) {
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        paint.color = color
        // The size follows the font scale but is capped at 1.4×size dp. For example, size 10 with
        // density 2 and scaledDensity 3.5 gives min(35, 28) = 28 px.
        paint.textSize = min(scaledDensity * size, dp(1.4f * size))
        paint.textAlign = align
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val height = paint.fontMetrics.run { descent - ascent }
        // The height is fitted first and the width is measured after that, so the width check sees
        // the already reduced size.
        if (height > maxHeight) paint.textSize *= maxHeight / height
        val width = paint.measureText(value)
        // The coerce keeps the scale positive when a caller passes zero or a negative maxWidth, as
        // can happen on very narrow bounds.
        if (width > maxWidth) paint.textSize *= maxWidth.coerceAtLeast(1f) / width
        canvas.drawText(value, x, y, paint)
    }
}
