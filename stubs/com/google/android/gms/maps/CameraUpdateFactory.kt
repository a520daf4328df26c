// Stand-in for Google Maps' CameraUpdateFactory: builds camera moves to a point, a box or a position.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.min

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { map -> map.cameraPosition.copy(target = latLng, zoom = zoom) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate { cameraPosition }

    /** Centres the box and picks the largest zoom at which it fits inside the view less padding, north up. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val (west, north) = Projection.worldFraction(LatLng(bounds.northeast.latitude, bounds.southwest.longitude))
        val (east, south) = Projection.worldFraction(LatLng(bounds.southwest.latitude, bounds.northeast.longitude))
        val centre = Projection.fromWorldFraction((west + east) / 2.0, (north + south) / 2.0)
        val availableWidth = (map.contentWidth() - 2 * padding).coerceAtLeast(1)
        val availableHeight = (map.contentHeight() - 2 * padding).coerceAtLeast(1)
        val tile = Projection.TILE_SIZE_DP * map.density
        val scale = min(
            availableWidth / ((east - west).coerceAtLeast(1e-12) * tile),
            availableHeight / ((south - north).coerceAtLeast(1e-12) * tile)
        )
        CameraPosition(centre, (ln(scale) / ln(2.0)).toFloat().coerceIn(GoogleMap.MIN_ZOOM, GoogleMap.MAX_ZOOM), 0f, 0f)
    }
}
