// Stand-in for Google Maps' VisibleRegion: the box of coordinates the map view shows.
package com.google.android.gms.maps.model

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)
