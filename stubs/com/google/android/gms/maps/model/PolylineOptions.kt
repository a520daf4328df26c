// Stand-in for Google Maps' PolylineOptions: chainable settings of a line to add to the map.
package com.google.android.gms.maps.model

class PolylineOptions {
    internal var color = 0xFF000000.toInt()
    internal var width = 10f

    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}
