// Stand-in for Google Maps' MapView: holds one in-memory GoogleMap, draws it without tiles and pans it on drag.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap(this)
    private var destroyed = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var dragging = false

    init {
        setWillNotDraw(false)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getDoubleArray(KEY_CAMERA)?.let { (latitude, longitude, zoom, tilt, bearing) ->
            map.moveTo(CameraPosition(LatLng(latitude, longitude), zoom.toFloat(), tilt.toFloat(), bearing.toFloat()), null)
        }
    }

    /** The map is ready at once (nothing is loaded), but like the real one it is handed over later on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    // No tiles are fetched, so start, resume, pause, stop and low memory have nothing to do.
    fun onStart() = Unit

    fun onResume() = Unit

    fun onPause() = Unit

    fun onStop() = Unit

    fun onLowMemory() = Unit

    fun onDestroy() {
        destroyed = true
    }

    fun onSaveInstanceState(outState: Bundle) {
        val camera = map.cameraPosition
        outState.putDoubleArray(
            KEY_CAMERA,
            doubleArrayOf(camera.target.latitude, camera.target.longitude, camera.zoom.toDouble(), camera.tilt.toDouble(), camera.bearing.toDouble())
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.draw(canvas)
    }

    /** A drag moves the camera with the finger; lifting it ends the move. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val projection = map.projection
                val centre = projection.toScreenLocation(map.cameraPosition.target)
                val target = projection.fromScreenLocation(
                    Point((centre.x - (event.x - lastTouchX)).toInt(), (centre.y - (event.y - lastTouchY)).toInt())
                )
                lastTouchX = event.x
                lastTouchY = event.y
                map.moveTo(map.cameraPosition.copy(target = target), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE.takeUnless { dragging })
                dragging = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                map.cameraIdle()
            }
        }
        return true
    }

    private companion object {
        const val KEY_CAMERA = "com.google.android.gms.maps.camera"
    }
}
