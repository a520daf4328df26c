// Stand-in for Google Maps' UiSettings: switches of the map's own controls (kept, not drawn).
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMapToolbarEnabled: Boolean = true
    var isCompassEnabled: Boolean = true
    var isMyLocationButtonEnabled: Boolean = true
}
