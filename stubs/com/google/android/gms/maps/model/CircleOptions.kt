// Stand-in for Google Maps' CircleOptions: chainable settings of a circle to add to the map.
package com.google.android.gms.maps.model

class CircleOptions {
    internal var center = LatLng(0.0, 0.0)
    internal var radius = 0.0
    internal var strokeColor = 0xFF000000.toInt()
    internal var strokeWidth = 10f
    internal var fillColor = 0
    internal var zIndex = 0f

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
}
