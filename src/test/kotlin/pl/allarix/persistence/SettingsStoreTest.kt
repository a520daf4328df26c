/*
 * Exercises SettingsStore on Robolectric SharedPreferences: defaults on first load, limits applied
 * to saved values, session restore rules, target route filtering and the remote-pilot cache. `raw`
 * opens the preferences file by name, so tests can write values that bypass the save methods and
 * check how load() repairs them. Every test calls load() before saving, so saves always follow a
 * first load.
 */
package pl.allarix.persistence

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.SavedPlace

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(context)
    /**
     * The raw edits below only reach load() while this file name matches the one the store writes.
     */
    private val raw = context.getSharedPreferences("find_me_ppg_settings", Context.MODE_PRIVATE)

    @Test
    fun firstLoadGivesBundledDefaultsAndAStablePilotId() {
        val settings = store.load()
        assertEquals(80.0, settings.safeRadiusMeters, 0.0)
        assertEquals(273.0, settings.savedStart!!.altitudeMeters, 0.0)
        assertEquals(8, settings.quickMessages.size)
        assertEquals("Nasza grupa", settings.voiceGroupName)
        assertTrue(settings.recordFlightsEnabled)
        assertTrue(settings.mapPositioningEnabled)
        assertFalse(settings.radarGridEnabled)
        // A second load returns the same pilotId, so the id is created once and kept rather than
        // made per load.
        assertEquals(settings.pilotId, store.load().pilotId)
    }

    @Test
    fun savedValuesLoadBackClamped() {
        store.load()
        // These inputs are chosen to hit limits: a 5 m view-switch distance, 99 km/h stop speed,
        // -4 percent transparency, 1 minute retention and one padded quick message.
        store.savePilotSettings(
            pilotName = "Ala", safeRadiusMeters = 120.0, captureStartOnFlightStart = true,
            recordFlights = false, recordNearbyPilots = true, showOnLiveMap = false, hideOwnPosition = true,
            showOwnFlightTrail = true, autoViewSwitchEnabled = false, autoViewSwitchDistanceMeters = 5.0,
            autoFlightStopSpeedKmh = 99, quickMessages = listOf("  Hej  "), flightMapTransparencyPercent = -4,
            groundPointRetentionMinutes = 1
        )
        // According to the assertions below, these load back as 100 m, 100 m, 200 s and 10 s, so
        // none of the out-of-range inputs is kept as given.
        store.saveVoicePilotWarningSettings(true, 50, 999, true, 120, 1)
        // A blank group name leaves the default name in place instead of being stored.
        store.saveVoiceGroupSettings(true, "   ")
        val settings = store.load()
        assertEquals("Ala", settings.pilotName)
        assertEquals(120.0, settings.safeRadiusMeters, 0.0)
        assertTrue(settings.captureStartOnFlightStart)
        // recordNearbyPilots was passed true but loads false; it is saved alongside recordFlights
        // false.
        assertFalse(settings.recordNearbyPilotsEnabled)
        assertTrue(settings.showOwnFlightTrail)
        // Loaded limits: 5 m becomes 20, 99 km/h becomes 40, -4 percent becomes 0 and 1 minute
        // becomes 3.
        assertEquals(20.0, settings.autoViewSwitchDistanceMeters, 0.0)
        assertEquals(40, settings.autoFlightStopSpeedKmh)
        assertEquals(0, settings.flightMapTransparencyPercent)
        assertEquals(3, settings.groundPointRetentionMinutes)
        // Quick messages are trimmed and padded with empty strings to exactly eight entries.
        assertEquals(listOf("Hej", "", "", "", "", "", "", ""), settings.quickMessages)
        assertEquals(100, settings.voicePilotWarningDistanceMeters)
        assertEquals(100, settings.voiceUrgentPilotWarningDistanceMeters)
        assertEquals(200, settings.voicePilotWarningIntervalSeconds)
        assertEquals(10, settings.voiceUrgentPilotWarningIntervalSeconds)
        assertEquals("Nasza grupa", settings.voiceGroupName)

        // Values stored out of range (or before the limits existed) are pulled back on load.
        raw.edit().putInt("voice_pilot_warning_distance_meters", 600)
            .putInt("voice_urgent_pilot_warning_distance_meters", 700)
            .putString("view_mode", "GONE").apply()
        // Both 600 and 700 exceed the 500 m ceiling and load as 500. The unknown view mode name
        // "GONE" falls back to FLIGHT.
        val reloaded = store.load()
        assertEquals(500, reloaded.voicePilotWarningDistanceMeters)
        assertEquals(500, reloaded.voiceUrgentPilotWarningDistanceMeters)
        assertEquals(pl.allarix.model.ViewMode.FLIGHT, reloaded.viewMode)
    }

    @Test
    fun testSessionIsNotRestoredButARealFlightIs() {
        store.load()
        // A session saved in test mode does not load as active, on the first load or a repeated
        // one.
        store.saveSessionState(active = true, testModeActive = true)
        assertFalse(store.load().flightActive)
        assertFalse(store.load().flightActive)
        store.saveSessionState(active = true, testModeActive = false)
        assertTrue(store.load().flightActive)
    }

    @Test
    fun routeKeepsKnownPlacesOnceAndSelectionOnTheRoute() {
        store.load()
        // The duplicate "a" is kept once, and the place at latitude 95 is not stored.
        store.savePlaces(listOf(place("a"), place("b"), place("c"), place("a"), place("bad", latitude = 95.0)))
        // The route keeps only stored places, once each, in the given order. "x" is unknown, the
        // second "c" is a duplicate and "bad" was never stored. The selection "b" is not on the
        // route, so it moves to the first stop "c", numbered 1.
        store.saveTargetRoute(listOf("c", "x", "c", "a", "bad"), "b")
        val settings = store.load()
        assertEquals(listOf("a", "b", "c"), settings.savedPlaces.map { it.id })
        assertEquals(listOf("c", "a"), settings.targetRouteIds)
        assertEquals("c", settings.selectedTargetId)
        assertEquals(1, settings.selectedTargetNumber)
        assertEquals(listOf("c", "a"), settings.targetRoute.map { it.id })

        // A legacy single selection without a stored route becomes a one-stop route.
        raw.edit().remove("target_route_ids").putString("selected_target_id", "b").apply()
        // With target_route_ids gone, load builds the route from selected_target_id alone.
        val legacy = store.load()
        assertEquals(listOf("b"), legacy.orderedTargetIds)
        assertEquals("b", legacy.selectedTarget!!.id)
        store.saveTargetRoute(emptyList(), null)
        // An empty route with no selection gives no stop number.
        assertNull(store.load().selectedTargetNumber)
    }

    @Test
    fun remotePilotsRoundTripWithUnknownAltitude() {
        val pilot = PilotPosition(
            "p1", "Ola", GeoPosition(50.0, 19.0, Double.NaN, 7.0, 90.0, 4.0, 1_000L),
            PilotStatus.FLYING, receivedAtMillis = 2_000L
        )
        // The copy with a blank id is dropped, leaving one pilot.
        store.saveRemotePilots(listOf(pilot, pilot.copy(pilotId = " ")))
        val loaded = store.loadRemotePilots()
        assertEquals(1, loaded.size)
        assertTrue(loaded[0].position.altitudeMeters.isNaN())
        // Comparing against the loaded position sidesteps NaN inequality. Every other field,
        // including receivedAtMillis 2_000, must survive the cache.
        assertEquals(pilot.copy(position = loaded[0].position), loaded[0])
    }

    private fun place(id: String, latitude: Double = 50.0) = SavedPlace(id, "Miejsce $id", latitude, 19.0, 1L)
}
