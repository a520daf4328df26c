/*
 * Streams location fixes from the GPS and network providers and adds mean-sea-level altitude to
 * each fix on a background thread. It then passes filtered positions, with smoothed speed and
 * heading, to a callback on the main thread. start registers for updates and stop removes them.
 * Each fix goes from onLocationChanged to the altitude worker, back to the main looper, and then
 * through the fix filter, ground speed tracker and heading tracker in dispatchPosition. A
 * generation counter shared by these steps discards fixes whose altitude lookup finishes after a
 * stop or restart.
 */
package pl.allarix.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import pl.allarix.calculations.GroundSpeedTracker
import pl.allarix.calculations.LocationFixFilter
import pl.allarix.calculations.LocationSource
import pl.allarix.calculations.MovementHeadingTracker
import pl.allarix.model.GeoPosition

class FlightLocationTracker(
    context: Context,
    private val onPosition: (GeoPosition) -> Unit,
    private val onError: (String) -> Unit,
    initialHeadingDegrees: Double = 0.0,
) : LocationListener {
    private val applicationContext = context.applicationContext
    private val locationManager = applicationContext.getSystemService(LocationManager::class.java)
    private val headingTracker = MovementHeadingTracker(initialHeadingDegrees)
    private val groundSpeedTracker = GroundSpeedTracker()
    private val locationFixFilter = LocationFixFilter()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val altitudeReader = MslAltitudeReader(applicationContext)
    /**
     * Single-thread executor, so altitude lookups run one at a time in arrival order. It is null
     * whenever the tracker is not running.
     */
    private var altitudeWorker: ExecutorService? = null
    private var started = false
    /**
     * Bumped on every start and stop. Each fix keeps the value seen when it arrived and is dropped
     * if the value has changed before dispatch.
     */
    private var generation = 0

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A second start call does nothing and reports success.
        if (started) return true
        if (!applicationContext.hasFineLocationPermission()) {
            onError("Brak uprawnienia do dokładnej lokalizacji")
            return false
        }

        altitudeWorker = Executors.newSingleThreadExecutor()
        generation++
        var providerStarted = false
        // GPS is asked for a fix every 250 ms and the network provider every 500 ms, both with no
        // minimum distance. Either provider being enabled counts as started.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                250L,
                0f,
                this,
                Looper.getMainLooper(),
            )
            providerStarted = true
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                500L,
                0f,
                this,
                Looper.getMainLooper(),
            )
            providerStarted = true
        }
        // If neither provider is enabled, the worker is torn down again and the caller gets an
        // error and false.
        started = providerStarted
        if (!providerStarted) {
            altitudeWorker?.shutdownNow()
            altitudeWorker = null
        }
        if (!providerStarted) {
            onError("Włącz lokalizację GPS w ustawieniach telefonu")
        }
        return providerStarted
    }

    fun stop() {
        // removeUpdates is called only when updates were requested and some location permission is
        // still held.
        if (started && applicationContext.hasAnyLocationPermission()) {
            locationManager.removeUpdates(this)
        }
        started = false
        // Invalidates altitude lookups that are still queued or running, so none of them reaches
        // onPosition after stop.
        generation++
        altitudeWorker?.shutdownNow()
        altitudeWorker = null
    }

    override fun onLocationChanged(location: Location) {
        // Copies the fix because the altitude reader may write MSL fields into it on the worker
        // thread.
        val locationSnapshot = Location(location)
        val requestedGeneration = generation
        // Monotonic arrival time, taken before the altitude lookup so the lookup delay does not
        // shift the time passed to the filter and speed tracker.
        val receivedAtElapsedMillis = SystemClock.elapsedRealtime()
        altitudeWorker?.execute {
            val altitude = altitudeReader.read(locationSnapshot)
            mainHandler.post {
                // Drop fixes that finished after stop() or a restart of the tracker.
                if (started && generation == requestedGeneration) {
                    dispatchPosition(locationSnapshot, altitude, receivedAtElapsedMillis)
                }
            }
        }
    }

    @Deprecated("Deprecated by Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            onError("Sygnał GPS jest wyłączony")
        }
    }

    private fun dispatchPosition(
        location: Location,
        altitude: MslAltitude,
        receivedAtElapsedMillis: Long,
    ) {
        // Negative speeds are clamped to zero. A missing speed stays null here but becomes 0.0 in
        // the raw position.
        val reportedSpeed = if (location.hasSpeed()) {
            location.speed.toDouble().coerceAtLeast(0.0)
        } else {
            null
        }
        // Heading starts at 0 and is set by the heading tracker. A missing accuracy becomes 0, and
        // a non-positive fix time falls back to the wall clock.
        val rawPosition = GeoPosition(
            latitude = location.latitude,
            longitude = location.longitude,
            altitudeMeters = altitude.meters,
            speedMetersPerSecond = reportedSpeed ?: 0.0,
            headingDegrees = 0.0,
            accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else 0.0,
            timestampMillis = if (location.time > 0L) location.time else System.currentTimeMillis(),
            verticalAccuracyMeters = altitude.accuracyMeters,
        )

        val source = if (location.provider == LocationManager.GPS_PROVIDER) {
            LocationSource.GPS
        } else {
            LocationSource.NETWORK
        }
        val acceptedPosition = locationFixFilter.update(rawPosition, source, receivedAtElapsedMillis)
            ?: return
        val speedAccuracy = if (
            source == LocationSource.GPS &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            location.hasSpeedAccuracy()
        ) {
            location.speedAccuracyMetersPerSecond.toDouble()
        } else {
            null
        }
        // Speed and speed accuracy are passed on only for GPS fixes; network fixes pass null for
        // both.
        val movementPosition = groundSpeedTracker.update(
            position = acceptedPosition,
            gpsSpeedMetersPerSecond = if (
                source == LocationSource.GPS
            ) {
                reportedSpeed
            } else {
                null
            },
            gpsSpeedAccuracyMetersPerSecond = speedAccuracy,
            receivedAtElapsedMillis = receivedAtElapsedMillis,
        )
        // A GPS bearing is used only at a reported speed of at least 3 m/s. For example, at 2.5
        // m/s it is null even if a bearing is present.
        val gpsHeading = if (
            source == LocationSource.GPS &&
            location.hasBearing() &&
            rawPosition.speedMetersPerSecond >= 3.0
        ) {
            location.bearing.toDouble()
        } else {
            null
        }
        val gpsHeadingAccuracy = if (
            source == LocationSource.GPS &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            location.hasBearingAccuracy()
        ) {
            location.bearingAccuracyDegrees.toDouble()
        } else {
            null
        }
        // Heading is applied last, to the speed-updated position, and the result goes to
        // onPosition on the main thread.
        val headingPosition = headingTracker.update(
            position = movementPosition,
            gpsBearingDegrees = gpsHeading,
            gpsBearingAccuracyDegrees = gpsHeadingAccuracy,
        )
        onPosition(headingPosition)
    }
}
