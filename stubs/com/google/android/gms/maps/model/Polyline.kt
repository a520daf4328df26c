// Stand-in for Google Maps' Polyline: a line through points shown on the map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, internal val options: PolylineOptions) {
    var points: List<LatLng> = emptyList()
        set(value) {
            field = value.toList()
            map.shapesChanged()
        }

    var isVisible: Boolean = true
        set(value) {
            field = value
            map.shapesChanged()
        }
}
