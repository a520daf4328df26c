// Stand-in for androidx.core:core-location-altitude (not served): copies the fix's altitude as MSL, with no geoid model.
package androidx.core.location.altitude

import android.content.Context
import android.location.Location
import androidx.core.location.LocationCompat
import java.io.IOException

object AltitudeConverterCompat {
    /**
     * Sets the MSL altitude of [location] to its raw altitude (the geoid separation is taken as
     * zero) and the MSL accuracy to the vertical accuracy when the fix has one.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun addMslAltitudeToLocation(context: Context, location: Location) {
        require(location.latitude in -90.0..90.0 && location.longitude in -180.0..180.0) { "Invalid coordinates" }
        require(location.hasAltitude() && location.altitude.isFinite()) { "Location has no altitude" }
        LocationCompat.setMslAltitudeMeters(location, location.altitude)
        if (LocationCompat.hasVerticalAccuracy(location)) {
            LocationCompat.setMslAltitudeAccuracyMeters(location, LocationCompat.getVerticalAccuracyMeters(location))
        }
    }
}
