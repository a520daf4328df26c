// Stand-in for Google Maps' Circle: a circle shown on the map until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Circle internal constructor(private val map: GoogleMap, internal val options: CircleOptions) {
    var center: LatLng
        get() = options.center
        set(value) {
            options.center(value)
            map.shapesChanged()
        }

    fun remove() = map.removeShape(this)
}
