// Stand-in for Google Maps' GoogleMap: camera, projection, shapes, listeners and map type of one MapView, kept in memory.
package com.google.android.gms.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val view: MapView) {
    var mapType: Int = MAP_TYPE_NORMAL
        set(value) {
            field = value
            view.invalidate()
        }
    val uiSettings = UiSettings()
    var isBuildingsEnabled: Boolean = true
    /**
     * A plain field here. In the Maps SDK, enabling the my-location layer without a location
     * permission throws SecurityException.
     */
    var isMyLocationEnabled: Boolean = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f)
        private set
    val projection: Projection
        get() = Projection(cameraPosition, view.width, view.height, padding.copyOf(), density)

    internal val density: Float
        get() = view.resources.displayMetrics.density
    private val padding = IntArray(4)
    private val shapes = mutableListOf<Any>()
    private var moveStartedListener: OnCameraMoveStartedListener? = null
    private var moveListener: OnCameraMoveListener? = null
    private var idleListener: OnCameraIdleListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also(::addShape)

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also(::addShape)

    fun addPolygon(options: PolygonOptions): Polygon = Polygon(this, options).also(::addShape)

    fun moveCamera(update: CameraUpdate) {
        moveTo(update.positionFor(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        idleListener?.onCameraIdle()
    }

    /** The map as drawn now (ground colour and shapes), handed over later on the main thread; null while the view has no size. */
    fun snapshot(callback: SnapshotReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onSnapshotReady(
                if (view.width <= 0 || view.height <= 0) null
                else Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
            )
        }
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom
        view.invalidate()
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        moveStartedListener = listener
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        moveListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    internal fun contentWidth() = view.width - padding[0] - padding[2]

    internal fun contentHeight() = view.height - padding[1] - padding[3]

    /** A null reason continues a move already announced (a drag in progress). */
    internal fun moveTo(position: CameraPosition, reason: Int?) {
        reason?.let { moveStartedListener?.onCameraMoveStarted(it) }
        cameraPosition = position.copy(zoom = position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        moveListener?.onCameraMove()
        view.invalidate()
    }

    internal fun cameraIdle() {
        idleListener?.onCameraIdle()
    }

    internal fun shapesChanged() = view.invalidate()

    internal fun removeShape(shape: Any) {
        shapes.remove(shape)
        view.invalidate()
    }

    private fun addShape(shape: Any) {
        shapes += shape
        view.invalidate()
    }

    /** Plain ground colour for the map type (no tiles), then the shapes by zIndex. */
    internal fun draw(canvas: Canvas) {
        canvas.drawColor(if (mapType == MAP_TYPE_HYBRID) 0xFF2F3D2B.toInt() else 0xFFE8E4D8.toInt())
        val projection = projection
        // Polylines sort at zIndex 0 here whatever their options, while the Maps SDK also orders
        // polylines by their own zIndex.
        shapes.sortedBy {
            when (it) {
                is Circle -> it.options.zIndex
                is Polygon -> it.options.zIndex
                else -> 0f
            }
        }.forEach { shape ->
            when (shape) {
                is Circle -> {
                    val centre = projection.toScreenLocation(shape.center)
                    val radius = projection.metersToPixels(shape.center.latitude, shape.options.radius).toFloat()
                    fillAndStroke(shape.options.fillColor, shape.options.strokeColor, shape.options.strokeWidth) {
                        canvas.drawCircle(centre.x.toFloat(), centre.y.toFloat(), radius, paint)
                    }
                }
                is Polygon -> {
                    val path = path(projection, shape.options.points, close = true)
                    fillAndStroke(shape.options.fillColor, shape.options.strokeColor, shape.options.strokeWidth) {
                        canvas.drawPath(path, paint)
                    }
                }
                is Polyline -> if (shape.isVisible && shape.points.size >= 2) {
                    val path = path(projection, shape.points, close = false)
                    fillAndStroke(0, shape.options.color, shape.options.width) { canvas.drawPath(path, paint) }
                }
            }
        }
    }

    private fun path(projection: Projection, points: List<LatLng>, close: Boolean) = Path().apply {
        points.map(projection::toScreenLocation).forEachIndexed { index, point ->
            if (index == 0) moveTo(point.x.toFloat(), point.y.toFloat()) else lineTo(point.x.toFloat(), point.y.toFloat())
        }
        if (close) close()
    }

    private inline fun fillAndStroke(fill: Int, stroke: Int, strokeWidth: Float, draw: () -> Unit) {
        if (fill != 0) {
            paint.style = Paint.Style.FILL
            paint.color = fill
            draw()
        }
        if (stroke != 0 && strokeWidth > 0f) {
            paint.style = Paint.Style.STROKE
            paint.color = stroke
            paint.strokeWidth = strokeWidth
            draw()
        }
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: Bitmap?)
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_HYBRID = 4
        internal const val MIN_ZOOM = 2f
        internal const val MAX_ZOOM = 21f
    }
}
