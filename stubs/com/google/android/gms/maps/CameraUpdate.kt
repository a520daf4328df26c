// Stand-in for Google Maps' CameraUpdate: a camera move, worked out against the map it is applied to.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val positionFor: (GoogleMap) -> CameraPosition)
