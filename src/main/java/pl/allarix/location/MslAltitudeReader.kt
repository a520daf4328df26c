/*
 * Produces a mean-sea-level altitude for a location fix. It prefers an MSL value the fix already
 * carries and otherwise converts the fix's raw altitude with the AndroidX altitude converter.
 */
package pl.allarix.location

import android.content.Context
import android.location.Location
import androidx.core.location.LocationCompat
import androidx.core.location.altitude.AltitudeConverterCompat
import java.io.IOException

class MslAltitudeReader(private val context: Context) {
    fun read(location: Location): MslAltitude {
        // The carried MSL value is used only if it is present and finite.
        if (
            LocationCompat.hasMslAltitude(location) &&
            LocationCompat.getMslAltitudeMeters(location).isFinite()
        ) {
            return MslAltitude(
                meters = LocationCompat.getMslAltitudeMeters(location),
                accuracyMeters = if (LocationCompat.hasMslAltitudeAccuracy(location)) {
                    LocationCompat.getMslAltitudeAccuracyMeters(location)
                        .toDouble()
                        .takeIf { it.isFinite() && it >= 0.0 }
                } else if (LocationCompat.hasVerticalAccuracy(location)) {
                    LocationCompat.getVerticalAccuracyMeters(location)
                        .toDouble()
                        .takeIf { it.isFinite() && it >= 0.0 }
                } else {
                    null
                },
            )
        }

        // Without a finite raw altitude there is nothing to convert, so the result is NaN with no
        // accuracy.
        if (!location.hasAltitude() || !location.altitude.isFinite()) {
            return MslAltitude(Double.NaN, null)
        }

        return try {
            // The converter writes the MSL altitude and its accuracy into the given location, so
            // both are read back from that same object afterwards.
            AltitudeConverterCompat.addMslAltitudeToLocation(context, location)
            MslAltitude(
                meters = LocationCompat.getMslAltitudeMeters(location),
                accuracyMeters = if (LocationCompat.hasMslAltitudeAccuracy(location)) {
                    LocationCompat.getMslAltitudeAccuracyMeters(location)
                        .toDouble()
                        .takeIf { it.isFinite() && it >= 0.0 }
                } else if (LocationCompat.hasVerticalAccuracy(location)) {
                    LocationCompat.getVerticalAccuracyMeters(location)
                        .toDouble()
                        .takeIf { it.isFinite() && it >= 0.0 }
                } else {
                    null
                },
            )
        } catch (_: IOException) {
            // An I/O failure or a rejected argument during conversion yields an unknown altitude
            // instead of an exception on the worker thread.
            MslAltitude(Double.NaN, null)
        } catch (_: IllegalArgumentException) {
            MslAltitude(Double.NaN, null)
        }
    }
}
