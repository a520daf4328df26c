// Stand-in for Google Maps' CameraPosition: target, zoom, tilt and bearing of the map camera.
package com.google.android.gms.maps.model

data class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float,
    @JvmField val bearing: Float
)
