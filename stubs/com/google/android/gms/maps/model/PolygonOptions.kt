// Stand-in for Google Maps' PolygonOptions: chainable settings of a polygon to add to the map.
package com.google.android.gms.maps.model

class PolygonOptions {
    internal val points = mutableListOf<LatLng>()
    internal var strokeColor = 0xFF000000.toInt()
    internal var strokeWidth = 10f
    internal var fillColor = 0
    internal var zIndex = 0f

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
}
