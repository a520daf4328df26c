/*
 * Runs FlightRepository under Robolectric and covers four areas: delivery of snapshots to
 * subscribers, ageing of cached pilots, saving and guidance of landing approaches, and persistence
 * of settings. FlightRepository.get returns the same instance on repeated calls, and each test
 * checks persistence by reading SettingsStore or LandingApproachStore back. Subscriber callbacks
 * are queued on the main looper, so idle() must run before the test inspects what subscribers saw.
 */
package pl.allarix.data

import android.content.Context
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
import pl.allarix.calculations.PilotRetentionPolicy
import pl.allarix.calculations.PilotRetentionState
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.GeoPosition
import pl.allarix.model.LandingApproach
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.persistence.LandingApproachStore
import pl.allarix.persistence.SettingsStore

@RunWith(RobolectricTestRunner::class)
class FlightRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Drains Robolectric's paused main looper; until it runs, queued subscriber callbacks have not
     * fired.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a fix stamped now with 5 m accuracy, defaulting to 10 m/s and heading 0°.
     */
    private fun fix(lat: Double, lon: Double, alt: Double = 300.0, heading: Double = 0.0, speed: Double = 10.0) =
        GeoPosition(lat, lon, alt, speed, heading, 5.0, System.currentTimeMillis())

    /**
     * receivedAt sets both the position timestamp and the pilot's receive time, which is what
     * retention ageing is measured from.
     */
    private fun pilot(id: String, receivedAt: Long) = PilotPosition(
        id, "P$id", GeoPosition(50.0, 19.0, 400.0, 8.0, 0.0, 5.0, receivedAt), PilotStatus.FLYING, receivedAt
    )

    @Test
    fun updatesFromAnyThreadReachSubscribersOnTheMainThread() {
        val repository = FlightRepository.get(context)
        val seen = mutableListOf<FlightSnapshot>()
        var onMain = true
        // One entry after idle() shows that subscribing delivers the current snapshot. onMain
        // turns false if any callback runs off the main looper.
        val unsubscribe = repository.subscribe {
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
            seen += it
        }
        idle()
        assertEquals(1, seen.size)

        // The update comes from a worker thread; join and then idle let the snapshot reach
        // subscribers on the main looper before the checks.
        val worker = Thread { repository.updateNetworkPilots(listOf(pilot("a", 0L))) }
        worker.start(); worker.join()
        idle()
        assertTrue(onMain)
        val pilots = seen.last().pilots
        assertEquals(listOf("a"), pilots.map { it.pilotId })
        // Stamped with the local receive time, not the sender's.
        assertTrue(System.currentTimeMillis() - pilots[0].receivedAtMillis < 5_000L)
        assertEquals(pilots, SettingsStore(context).loadRemotePilots())

        // After unsubscribing, setMessage still changes current() but seen stays at two entries:
        // the initial snapshot and the pilot update.
        unsubscribe()
        repository.setMessage("x")
        idle()
        assertEquals("x", repository.current().message)
        assertEquals(2, seen.size)
        assertTrue(FlightRepository.get(context) === repository)
    }

    @Test
    fun cachedPilotsAgeIntoGroundAndExpiry() {
        // Retention boundaries: ACTIVE below 120 000 ms since receipt, END from 120 000 ms, and
        // EXPIRED at 3 600 000 ms by default. A larger expireAfterMillis keeps that age at END,
        // and a receive time later than now counts as ACTIVE.
        assertEquals(PilotRetentionState.ACTIVE, PilotRetentionPolicy.state(10_000L, 10_000L + 119_999L))
        assertEquals(PilotRetentionState.END, PilotRetentionPolicy.state(10_000L, 10_000L + 120_000L))
        assertEquals(PilotRetentionState.EXPIRED, PilotRetentionPolicy.state(0L, 3_600_000L))
        assertEquals(PilotRetentionState.END, PilotRetentionPolicy.state(0L, 3_600_000L, expireAfterMillis = 3_600_001L))
        assertEquals(PilotRetentionState.ACTIVE, PilotRetentionPolicy.state(5_000L, 0L))
        val now = System.currentTimeMillis()
        val store = SettingsStore(context)
        store.load()
        // Cached pilots aged 1, 10 and 61 minutes: live stays active, gnd is kept as ended, and
        // old is past the hour and absent from the repository.
        store.saveRemotePilots(listOf(pilot("live", now - 60_000L), pilot("gnd", now - 10 * 60_000L), pilot("old", now - 61 * 60_000L)))
        val repository = FlightRepository.get(context)
        assertEquals(listOf("live", "gnd"), repository.current().pilots.map { it.pilotId })

        // On refresh, demo pilots follow the network pilots. clearGroundPilots removes only gnd
        // and returns 1, and the stored cache then holds live alone, without demo pilots.
        repository.setDemoPilots(listOf(pilot("demo", now)))
        repository.refreshNetworkPilots()
        assertEquals(listOf("live", "gnd", "demo"), repository.current().pilots.map { it.pilotId })
        assertEquals(1, repository.clearGroundPilots())
        assertEquals(listOf("live", "demo"), repository.current().pilots.map { it.pilotId })
        assertEquals(listOf("live"), store.loadRemotePilots().map { it.pilotId })
    }

    @Test
    fun landingApproachIsSavedOnlyForTheCurrentFieldAndGuides() {
        val repository = FlightRepository.get(context)
        // Relies on the default settings having a saved start field.
        val field = repository.current().settings.savedStart!!
        // Entry point 1 km north of the field.
        val entry = GeoMath.destinationPoint(fix(field.latitude, field.longitude), 0.0, 1_000.0)
        val approach = LandingApproach(
            1, field.latitude, field.longitude, field.altitudeMeters, field.safeRadiusMeters,
            entry.latitude, entry.longitude
        )
        assertTrue(approach.isValid())
        assertTrue(approach.matches(field))
        assertEquals(1_000.0, approach.lengthMeters, 0.5)
        // matches compares altitude and radius: 11 m of extra altitude or 2 m of extra radius
        // breaks the match.
        assertFalse(approach.matches(field.copy(altitudeMeters = field.altitudeMeters + 11.0)))
        assertFalse(approach.matches(field.copy(safeRadiusMeters = field.safeRadiusMeters + 2.0)))
        // isValid refuses an entry height of 4 m. It also refuses a 700 m field radius, because
        // the 1 000 m entry then lies inside 1.5 × 700 = 1 050 m of the centre.
        assertFalse(approach.copy(entryHeightMeters = 4.0).isValid())
        // Entry inside 1.5 field radii of the centre.
        assertFalse(approach.copy(fieldRadiusMeters = 700.0).isValid())

        // Saving refuses an approach 30 m off the field's altitude and accepts the matching one,
        // which the store then holds.
        assertFalse(repository.saveLandingApproach(approach.copy(fieldAltitudeMeters = field.altitudeMeters + 30.0)))
        assertTrue(repository.saveLandingApproach(approach))
        assertEquals(listOf(approach), LandingApproachStore(context).load())

        // Moving the field's radius away from the approach's makes it stop matching.
        repository.setLandingSettings(field.safeRadiusMeters + 5.0, false)
        // With the radius 5 m larger, the field no longer matches, so even a new slot is refused.
        // Restoring the radius afterwards is needed for the guidance checks.
        assertFalse(repository.saveLandingApproach(approach.copy(slot = 2)))
        repository.setLandingSettings(field.safeRadiusMeters, false)

        // No guidance outside a flight; inbound on the approach line during one.
        val onFinal = GeoMath.destinationPoint(fix(field.latitude, field.longitude, field.altitudeMeters + 60.0, heading = 180.0), 0.0, 600.0)
        // onFinal is 600 m north of the field and 60 m above it, heading south toward it; guidance
        // stays null until a session is active.
        repository.updateOwnPosition(onFinal)
        assertNull(repository.currentApproachGuidance())
        repository.setSessionState(active = true, testModeActive = false)
        val deviation = repository.currentApproachGuidance()
        assertNotNull(deviation)
        // On the approach line the lateral deviation is 0, and the distance equals the 600 m to
        // the field centre.
        assertEquals(0.0, deviation!!.lateral, 0.01)
        assertEquals(600.0, deviation.distanceMeters, 1.0)
        // Flying away from the field is not an approach.
        repository.setSessionState(active = false, testModeActive = false)
        repository.setSessionState(active = true, testModeActive = false)
        // The same point heading north, away from the field, gets no guidance.
        repository.updateOwnPosition(onFinal.copy(headingDegrees = 0.0))
        assertNull(repository.currentApproachGuidance())

        repository.deleteLandingApproach(1)
        assertTrue(LandingApproachStore(context).load().isEmpty())
    }

    @Test
    fun settingsChangesArePersisted() {
        val repository = FlightRepository.get(context)
        // A blank name is refused.
        assertTrue(repository.addPlace("Lądowisko", 50.1, 19.1))
        assertTrue(repository.addPlace("Wieża", 50.2, 19.2))
        assertFalse(repository.addPlace("  ", 50.2, 19.2))
        val (first, second) = repository.current().settings.savedPlaces.map { it.id }
        // The route keeps only known ids and drops the repeated first. Selecting second makes it
        // target number 2.
        repository.setTargetRoute(listOf(first, "missing", second, first))
        repository.selectTarget(second)
        assertEquals(listOf(first, second), repository.current().settings.targetRouteIds)
        assertEquals(2, repository.current().settings.selectedTargetNumber)
        // Deleting second removes it from the route and moves the selection to first.
        repository.deletePlace(second)
        assertEquals(listOf(first), repository.current().settings.targetRouteIds)
        assertEquals(first, repository.current().settings.selectedTargetId)

        // Borders only, borders with fill, nothing.
        val steps = (1..3).map {
            // Three calls from the starting state end with borders and fill both off.
            repository.cycleAirspaceVisibility()
            repository.current().settings.let { s -> s.airspaceBordersEnabled to s.airspaceFillEnabled }
        }
        assertEquals(listOf(true to false, true to true, false to false), steps)

        // 900 m is passed for the urgent distance, but the held settings report 500 m.
        repository.updateVoicePilotWarningSettings(
            enabled = true, distanceMeters = 1_000, intervalSeconds = 5,
            urgentEnabled = true, urgentDistanceMeters = 900, urgentIntervalSeconds = 500
        )
        repository.setQuickMessages(listOf(" Ląduję "))
        val expected = repository.current().settings
        assertEquals(500, expected.voiceUrgentPilotWarningDistanceMeters)
        // What the repository holds is what the store loads back.
        val loaded = SettingsStore(context).load().copy(landingApproaches = expected.landingApproaches)
        assertEquals(expected, loaded)
    }
}
