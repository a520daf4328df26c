/*
 * Covers the location pipeline: FlightLocationTracker turning an Android Location into a
 * GeoPosition, its start checks, and the helpers that clean the stream. LocationFixFilter chooses
 * between GPS and network fixes and holds back jumps. GroundSpeedTracker derives speed, and
 * MovementHeadingTracker derives heading. Each helper is fed fixes in time order and keeps state
 * from its previous call. Test fixes come from moving a fixed origin with
 * GeoMath.destinationPoint.
 */
package pl.allarix.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.allarix.calculations.GeoMath
import pl.allarix.calculations.GroundSpeedTracker
import pl.allarix.calculations.LocationFixFilter
import pl.allarix.calculations.LocationSource
import pl.allarix.calculations.MovementHeadingTracker
import pl.allarix.model.GeoPosition

@RunWith(RobolectricTestRunner::class)
class FlightLocationTrackerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The origin has 5 m accuracy and is stamped at 1 000 ms; at() moves it by bearing and
     * distance and stamps it at 2 000 ms by default.
     */
    private val origin = GeoPosition(50.0, 19.0, 300.0, 0.0, 0.0, 5.0, 1_000L)

    private fun at(bearing: Double, meters: Double, accuracy: Double = 5.0, time: Long = 2_000L) =
        GeoMath.destinationPoint(origin, bearing, meters).copy(accuracyMeters = accuracy, timestampMillis = time)

    @Test
    fun gpsFixReachesCallbackWithMslAltitudeSpeedAndHeading() {
        // Granting fine-location permission and enabling only GPS lets start() succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val positions = mutableListOf<GeoPosition>()
        val errors = mutableListOf<String>()
        val tracker = FlightLocationTracker(context, { positions += it }, { errors += it })
        assertTrue(tracker.start())

        // The checks expect altitude, vertical accuracy, speed, bearing and time to pass through
        // unchanged.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.0; longitude = 19.0; altitude = 321.5; time = 5_000L
            accuracy = 4f; verticalAccuracyMeters = 3f; speed = 12f; bearing = 45f
        }
        shadowOf(manager).simulateLocation(location)
        // Delivery may be asynchronous, so the test polls up to 200 times, 10 ms apart, while
        // idling the main looper.
        repeat(200) {
            if (positions.isEmpty()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        }
        val position = positions.single()
        assertEquals(321.5, position.altitudeMeters, 1e-9)
        assertEquals(3.0, position.verticalAccuracyMeters!!, 1e-6)
        assertEquals(12.0, position.speedMetersPerSecond, 1e-6)
        assertEquals(45.0, position.headingDegrees, 1e-6)
        assertEquals(5_000L, position.timestampMillis)
        tracker.stop()
        assertTrue(errors.isEmpty())
    }

    @Test
    fun trackerRefusesToStartWithoutPermissionOrProvider() {
        val errors = mutableListOf<String>()
        // The first start lacks permission; the second has both providers disabled. Each refusal
        // reports one error.
        assertFalse(FlightLocationTracker(context, {}, { errors += it }).start())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertFalse(FlightLocationTracker(context, {}, { errors += it }).start())
        assertEquals(2, errors.size)
    }

    @Test
    fun filterDropsNetworkFixesWhileGpsIsFreshAndAdoptsAConfirmedJump() {
        val filter = LocationFixFilter()
        // A network fix 5 s after a GPS fix is dropped.
        assertNotNull(filter.update(origin, LocationSource.GPS, 0L))
        assertNull(filter.update(at(0.0, 50.0), LocationSource.NETWORK, 5_000L))
        // 5 km in one second is implausible, until a second fix confirms it.
        assertNull(filter.update(at(90.0, 5_000.0), LocationSource.GPS, 6_000L))
        // This confirming fix at 7 000 ms is the last GPS time, so the network fix at 15 100 ms
        // arrives 8.1 s later.
        assertNotNull(filter.update(at(90.0, 5_010.0), LocationSource.GPS, 7_000L))
        // After 8 s without GPS a network fix counts again.
        assertNotNull(filter.update(at(90.0, 5_050.0), LocationSource.NETWORK, 15_100L))
    }

    @Test
    fun groundSpeedPrefersPlausibleGpsSpeedThenDisplacement() {
        val tracker = GroundSpeedTracker()
        // The first update takes the GPS speed of 10 m/s, reported with accuracy 1.
        assertEquals(10.0, tracker.update(origin, 10.0, 1.0, 0L).speedMetersPerSecond, 1e-9)
        // No GPS speed: 24 m in 2 s is 12 m/s, blended 0.65/0.35 with 10.
        val moved = tracker.update(at(0.0, 24.0, accuracy = 10.0), null, null, 2_000L)
        // 0.65 × 12 + 0.35 × 10 = 11.3 m/s.
        assertEquals(0.65 * 12.0 + 0.35 * 10.0, moved.speedMetersPerSecond, 0.01)
        // An inaccurate GPS speed without movement keeps the last speed; a crawl reads as zero.
        assertEquals(moved.speedMetersPerSecond, tracker.update(moved, 30.0, 9.0, 3_000L).speedMetersPerSecond, 1e-9)
        // 30 m/s with accuracy 9 and no displacement changed nothing, and 0.2 m/s with accuracy 1
        // reads as exactly 0.
        assertEquals(0.0, tracker.update(moved, 0.2, 1.0, 4_000L).speedMetersPerSecond, 0.0)
    }

    @Test
    fun headingFollowsMovementAndBlendsAgreeingGpsBearing() {
        // An initial 370° is normalised to 10°.
        val tracker = MovementHeadingTracker(initialHeadingDegrees = 370.0)
        assertEquals(10.0, tracker.update(origin).headingDegrees, 1e-9)
        // Too little movement for the accuracy keeps the heading.
        assertEquals(10.0, tracker.update(at(90.0, 2.0)).headingDegrees, 1e-9)
        // A 90° movement and a 100° GPS bearing land near 98°, closer to the GPS bearing.
        val east = tracker.update(at(90.0, 100.0).copy(speedMetersPerSecond = 10.0), gpsBearingDegrees = 100.0)
        assertEquals(98.0, east.headingDegrees, 0.1)
        // A bearing far off the movement loses; a much worse fix keeps the last heading.
        val further = GeoMath.destinationPoint(east, 90.0, 100.0).copy(speedMetersPerSecond = 10.0)
        // 270° is opposite the 90° movement, so the heading follows the movement alone.
        assertEquals(90.0, tracker.update(further, gpsBearingDegrees = 270.0).headingDegrees, 0.1)
        // A fix 200 m north at 80 m accuracy, after fixes at 5 m, leaves the heading at 90°.
        val blurred = GeoMath.destinationPoint(further, 0.0, 200.0).copy(accuracyMeters = 80.0)
        assertEquals(90.0, tracker.update(blurred).headingDegrees, 0.1)
    }
}
