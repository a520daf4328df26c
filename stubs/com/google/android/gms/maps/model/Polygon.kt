// Stand-in for Google Maps' Polygon: a filled outline shown on the map until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polygon internal constructor(private val map: GoogleMap, internal val options: PolygonOptions) {
    fun remove() = map.removeShape(this)
}
