/*
 * Draws a shareable image of a flight. It fills a dark background and stretches the given map
 * bitmap over the top 70% of the height, or over all of it when the summary is hidden. An optional
 * panel of rounded stat cards goes below the map. A brand label in the bottom-right corner is
 * drawn last so it sits over everything. All sizes are scaled by width over 1080, so the layout
 * keeps its proportions at any output width, and card text comes from the formatters at the end,
 * which print with the device locale.
 */
package pl.allarix.summary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object FlightSummaryBitmapRenderer {
    fun render(
        mapBitmap: Bitmap,
        flight: ParsedFlight,
        width: Int,
        height: Int,
        showSummary: Boolean,
    ): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.rgb(12, 20, 28))

        // With a 1080 by 1920 output the map takes 1344 pixels and the panel the remaining 576.
        val mapHeight = if (showSummary) (height * 0.70f).roundToInt() else height
        // A null source rectangle draws the whole map into the target area, stretching it if its
        // aspect ratio differs.
        canvas.drawBitmap(mapBitmap, null, Rect(0, 0, width, mapHeight), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        if (showSummary) {
            drawSummary(canvas, flight, width, mapHeight, height)
        }
        drawBrand(canvas, width, height, showSummary)
        return output
    }

    private fun drawSummary(canvas: Canvas, flight: ParsedFlight, width: Int, top: Int, height: Int) {
        val panelPaint = Paint().apply { color = Color.rgb(16, 24, 32) }
        canvas.drawRect(0f, top.toFloat(), width.toFloat(), height.toFloat(), panelPaint)

        // A 720 pixel wide output gives a scale of about 0.667, so every size below shrinks by a
        // third.
        val scale = width / 1080f
        val outer = 28f * scale
        val gap = 14f * scale

        // The top row keeps a minimum height; the bottom row takes the remaining space
        // above the brand area.
        val titleBaseline = top + 52f * scale
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 38f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText(flight.title, outer, titleBaseline, titlePaint)

        val contentTop = top + 76f * scale
        val contentBottom = height - 56f * scale
        val availableHeight = contentBottom - contentTop
        val topRowHeight = (availableHeight * 0.42f).coerceAtLeast(132f * scale)
        val bottomTop = contentTop + topRowHeight + gap

        // Three cards share the width left after two outer margins and two gaps; at width 1080
        // each is (1080 - 56 - 28) / 3 = 332 pixels.
        val topCardWidth = (width - outer * 2f - gap * 2f) / 3f
        val topCards = List(3) { index ->
            RectF(
                outer + index * (topCardWidth + gap),
                contentTop,
                outer + index * (topCardWidth + gap) + topCardWidth,
                contentTop + topRowHeight,
            )
        }
        // Blank labels make each date line a centred value without a caption.
        drawSummaryCard(canvas, topCards[0], "START", formatDateLines(flight.startedAtMillis).map { "" to it }, scale)
        drawSummaryCard(canvas, topCards[1], "LĄDOWANIE", formatDateLines(flight.endedAtMillis).map { "" to it }, scale)
        drawSummaryCard(
            canvas,
            topCards[2],
            "CZAS LOTU",
            listOf("" to formatDuration(flight.durationMillis), "Dystans" to formatDistance(flight.distanceMeters)),
            scale,
        )

        // Two cards with one gap between them: at width 1080 each is 505 pixels.
        val bottomCardWidth = (width - outer * 2f - gap) / 2f
        val altitudeCard = RectF(outer, bottomTop, outer + bottomCardWidth, contentBottom)
        // Zero decimals, so 412.6 prints as 413.
        val minAltitude = String.format(Locale.getDefault(), "%.0f m n.p.m.", flight.minimumAltitudeMeters)
        val maxAltitude = String.format(Locale.getDefault(), "%.0f m n.p.m.", flight.maximumAltitudeMeters)
        drawSummaryCard(canvas, altitudeCard, "WYSOKOŚĆ", listOf("Minimalna" to minAltitude, "Maksymalna" to maxAltitude), scale)

        val speedCard = RectF(outer + bottomCardWidth + gap, bottomTop, width - outer, contentBottom)
        val avgSpeed = String.format(Locale.getDefault(), "%.1f km/h", flight.averageSpeedKmh)
        val maxSpeed = String.format(Locale.getDefault(), "%.1f km/h", flight.maximumSpeedKmh)
        drawSummaryCard(canvas, speedCard, "PRĘDKOŚĆ", listOf("Średnia" to avgSpeed, "Maks." to maxSpeed), scale)
    }

    private fun drawSummaryCard(
        canvas: Canvas,
        bounds: RectF,
        title: String,
        lines: List<Pair<String, String>>,
        scale: Float,
    ) {
        val radius = 16f * scale
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(27, 39, 50) }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(73, 94, 110)
            style = Paint.Style.STROKE
            strokeWidth = 2f * scale
        }
        canvas.drawRoundRect(bounds, radius, radius, fill)
        canvas.drawRoundRect(bounds, radius, radius, stroke)

        val padding = 17f * scale
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 193, 7)
            textSize = 20f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(170, 188, 200)
            textSize = 16f * scale
            textAlign = Paint.Align.CENTER
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 27f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText(title, bounds.left + padding, bounds.top + 31f * scale, titlePaint)

        val availableTop = bounds.top + 49f * scale
        val availableBottom = bounds.bottom - 13f * scale
        // Rows split the free height evenly, never more than 62 scaled pixels each; the count is
        // held at 1 or more so an empty list divides by 1, not 0.
        val rowHeight = ((availableBottom - availableTop) / lines.size.coerceAtLeast(1)).coerceAtMost(62f * scale)
        val blockHeight = rowHeight * lines.size
        // Centres the block of rows vertically and puts each baseline at 70% of its row; with 100
        // pixels free and two 40 pixel rows, the first baseline lands 10 + 28 = 38 pixels below
        // availableTop.
        val firstBaseline = availableTop + (availableBottom - availableTop - blockHeight) / 2f + rowHeight * 0.70f
        lines.forEachIndexed { index, (label, value) ->
            val baseline = firstBaseline + index * rowHeight
            // A blank label draws only the value on the baseline; otherwise the label sits 10
            // scaled pixels above it and the value 17 below, both centred horizontally.
            if (label.isBlank()) {
                valuePaint.textAlign = Paint.Align.CENTER
                canvas.drawText(value, bounds.centerX(), baseline, valuePaint)
                // Alignment goes back to LEFT after each draw, so the shared paint starts every
                // row in the same state.
                valuePaint.textAlign = Paint.Align.LEFT
            } else {
                canvas.drawText(label, bounds.centerX(), baseline - 10f * scale, labelPaint)
                valuePaint.textAlign = Paint.Align.CENTER
                canvas.drawText(value, bounds.centerX(), baseline + 17f * scale, valuePaint)
                valuePaint.textAlign = Paint.Align.LEFT
            }
        }
    }

    private fun drawBrand(canvas: Canvas, width: Int, height: Int, summaryVisible: Boolean) {
        val scale = width / 1080f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 193, 7)
            textSize = 28f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
            setShadowLayer(5f * scale, 0f, 2f * scale, Color.BLACK)
        }
        // Without the panel the label lies over the map, so a translucent black rounded box is
        // drawn behind it first.
        if (!summaryVisible) {
            val labelPaint = Paint().apply { color = 0x99000000.toInt() }
            canvas.drawRoundRect(width - 235f * scale, height - 62f * scale, width - 18f * scale, height - 14f * scale, 12f * scale, 12f * scale, labelPaint)
        }
        canvas.drawText("AllaRix", width - 28f * scale, height - 25f * scale, paint)
    }

    private fun formatDate(timestampMillis: Long): String {
        if (timestampMillis <= 0L) return "brak danych"
        return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(timestampMillis))
    }

    private fun formatDateLines(timestampMillis: Long): List<String> {
        // A zero or negative timestamp counts as missing and yields one placeholder line instead
        // of a date and a time.
        if (timestampMillis <= 0L) return listOf("brak danych")
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(timestampMillis))
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestampMillis))
        return listOf(date, time)
    }

    private fun formatDuration(durationMillis: Long): String {
        // Integer division drops leftover milliseconds: 3,725,400 ms gives 3725 s, printed
        // 01:02:05; hours keep counting past 24.
        val totalSeconds = durationMillis / 1000L
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    }

    private fun formatDistance(distanceMeters: Double): String {
        // From 1,000 m up the distance shows in kilometres with two decimals and the locale's
        // separator, so 1234.0 prints as 1.23 km; below that it shows whole metres, where 999.6
        // prints as 1000 m.
        return if (distanceMeters >= 1_000.0) {
            String.format(Locale.getDefault(), "%.2f km", distanceMeters / 1_000.0)
        } else {
            String.format(Locale.getDefault(), "%.0f m", distanceMeters)
        }
    }
}
