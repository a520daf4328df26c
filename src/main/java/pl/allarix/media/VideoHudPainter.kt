/*
 * Paints the video HUD onto a Canvas laid out in upright coordinates. When `enabled` is true, it
 * draws up to three stat badges chosen by `options`: top-left, top-right and bottom-centre. The
 * fixed brand mark at the bottom right is always drawn. Every size is scaled by `unit`, so the
 * layout keeps its proportions to the shorter side. One `Paint` and one `RectF` are shared and
 * changed by each helper, so every step sets the style, size and colour it needs before drawing.
 */
package pl.allarix.media

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min

internal class VideoHudPainter {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        data: VideoFlightData,
        options: CameraOptions,
        enabled: Boolean,
    ) {
        // Example with 1080×1920: `unit` = 1080/720 = 1.5, `inset` = 33, `gap` = 12, and
        // `statWidth` = min(435, (1080 − 36)/2 = 522) = 435.
        val unit = min(width, height) / 720f
        val inset = 22f * unit
        val gap = 8f * unit
        // The cap makes the two top badges plus three gaps fit inside the width.
        val statWidth = min(290f * unit, (width - gap * 3f) / 2f)
        val statHeight = 96f * unit
        if (enabled) {
            if (options.showAltitude) {
                badge(
                    canvas,
                    gap,
                    inset,
                    statWidth,
                    statHeight,
                    "WYSOKOŚĆ · ${data.altitudeReference}",
                    data.altitude,
                    unit,
                )
            }
            if (options.showSpeed) {
                badge(
                    canvas,
                    width - gap - statWidth,
                    inset,
                    statWidth,
                    statHeight,
                    "PRĘDKOŚĆ",
                    data.speed,
                    unit,
                )
            }
            if (options.showFlightTime) {
                // The time badge is centred horizontally and sits `inset` above the bottom edge.
                val timeWidth = 230f * unit
                badge(
                    canvas,
                    (width - timeWidth) / 2f,
                    height - inset - 84f * unit,
                    timeWidth,
                    84f * unit,
                    "CZAS LOTU",
                    data.flightTime,
                    unit,
                    valueSize = 30f,
                )
            }
        }
        paint.typeface = medium
        paint.textSize = 22f * unit
        // The mark's width is the measured text plus 12·unit of padding on each side.
        val markWidth = paint.measureText("AllaRix") + 24f * unit
        panel(canvas, width - gap - markWidth, height - inset - 38f * unit, markWidth, 38f * unit, unit)
        paint.style = Paint.Style.FILL
        paint.color = 0xE6FFFFFF.toInt()
        canvas.drawText("AllaRix", width - gap - markWidth + 12f * unit, height - inset - 11f * unit, paint)
    }

    /**
     * Draws a filled rounded rectangle and then its outline on the same rect. It leaves the style
     * at FILL for the caller.
     */
    private fun panel(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        unit: Float,
    ) {
        rect.set(x, y, x + width, y + height)
        paint.style = Paint.Style.FILL
        paint.color = 0x990C1825.toInt()
        canvas.drawRoundRect(rect, 14f * unit, 14f * unit, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * unit
        paint.color = 0xAD82B2D5.toInt()
        canvas.drawRoundRect(rect, 14f * unit, 14f * unit, paint)
        paint.style = Paint.Style.FILL
    }

    private fun badge(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        label: String,
        value: String,
        unit: Float,
        valueSize: Float = 36f,
    ) {
        panel(canvas, x, y, width, height, unit)
        paint.typeface = medium
        paint.textSize = 17f * unit
        paint.color = 0xFFC0DAEC.toInt()
        canvas.drawText(label, x + 16f * unit, y + 28f * unit, paint)
        paint.textSize = valueSize * unit
        paint.color = 0xFFFFFFFF.toInt()
        val maxWidth = width - 32f * unit
        // Text width scales linearly with size, so the value is shrunk by the overflow ratio. For
        // example, at size 54, a width of 250 against `maxWidth` 200 gives 54 × 200/250 = 43.2.
        if (paint.measureText(value) > maxWidth) paint.textSize *= maxWidth / paint.measureText(value)
        canvas.drawText(value, x + 16f * unit, y + height - 18f * unit, paint)
    }
}
