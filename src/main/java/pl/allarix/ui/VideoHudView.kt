/*
 * Draws a flight-data overlay in a rotated frame. Each pass reads the repository's current state,
 * combines it with the options and the clock into VideoFlightData, and hands it to
 * VideoHudPainter. While video is on, the view schedules its own redraw every 250 ms.
 */
package pl.allarix.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View

import pl.allarix.data.FlightRepository
import pl.allarix.media.CameraOptions
import pl.allarix.media.VideoFlightData
import pl.allarix.media.VideoHudPainter

class VideoHudView(context: Context) : View(context) {
    private val repository: FlightRepository = FlightRepository.get(context)
    private val painter = VideoHudPainter()
    var options: CameraOptions = CameraOptions()
    var angle: Float = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // No redraw is scheduled on this path, so after enabling video again the caller must
        // invalidate the view.
        if (!options.video || width == 0 || height == 0) return
        // A quarter turn swaps the frame's width and height.
        val portrait = (angle.toInt() % 180) != 0
        val frameWidth = if (portrait) height else width
        val frameHeight = if (portrait) width else height
        canvas.save()
        // Rotates about the view's center, then shifts so the frame's top-left sits at the origin
        // and the frame stays centered.
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(angle)
        canvas.translate(-frameWidth / 2f, -frameHeight / 2f)
        val data = VideoFlightData.from(repository.current(), options, System.currentTimeMillis())
        painter.draw(canvas, frameWidth.toFloat(), frameHeight.toFloat(), data, options, options.indicatorsEnabled)
        canvas.restore()
        // Keeps the overlay refreshing about four times a second.
        postInvalidateDelayed(250)
    }
}
