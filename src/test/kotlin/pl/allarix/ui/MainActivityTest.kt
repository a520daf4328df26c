package pl.allarix.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.allarix.R
import pl.allarix.calculations.GeoMath
import pl.allarix.data.FlightRepository
import pl.allarix.license.AppLicenseResult
import pl.allarix.license.AppLicenseStore
import pl.allarix.model.FlightMapMode
import pl.allarix.model.GeoPosition
import pl.allarix.model.LandingApproach
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.RadarScale
import pl.allarix.model.ViewMode
import pl.allarix.mqtt.AppMqttManager
import pl.allarix.mqtt.GatewayRecorder
import pl.allarix.mqtt.MqttGateway
import pl.allarix.persistence.SettingsStore
import pl.allarix.persistence.WelcomeMessageStore
import standin.api.ApiStandInServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository by lazy { FlightRepository.get(context) }
    /**
     * Captured once per test instance, so every fix made by fix() in one test carries the same
     * timestamp.
     */
    private val now = System.currentTimeMillis()

    @After
    fun stopServer() = ApiStandInServer.stop()

    /**
     * Runs the main looper's queued tasks so that repository updates, clicks and async callbacks
     * reach the views before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start, resume and visible; the controller is
     * returned so a test can deliver a new intent later.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun launch(): MainActivity = start().get()

    /**
     * Builds a fresh fix at the given place, with fixed speed, heading and accuracy-like fields
     * and the shared timestamp.
     */
    private fun fix(latitude: Double, longitude: Double, altitude: Double = 400.0) =
        GeoPosition(latitude, longitude, altitude, 10.0, 90.0, 5.0, now)

    private fun pilot(id: String, position: GeoPosition) = PilotPosition(id, "Pilot $id", position, PilotStatus.FLYING)

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Found by title: the licence answer may add its dialog at any moment. */
    private fun dialog(title: String) =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { shadowOf(it).title == title }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, children in
     * index order, and the first match wins; null if nothing in the subtree matches.
     */
    private fun <T : View> View.find(type: Class<T>, match: (T) -> Boolean = { true }): T? = when {
        type.isInstance(this) && match(type.cast(this)!!) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, match) }
        else -> null
    }

    /**
     * The map callback is delivered through the main looper, so idle() must run before the point
     * is read; the !! fails the test if the map was never handed over.
     */
    private fun mapPoint(mapView: MapView, latitude: Double, longitude: Double): Point {
        var point: Point? = null
        mapView.getMapAsync { point = it.projection.toScreenLocation(LatLng(latitude, longitude)) }
        idle()
        return point!!
    }

    @Test
    fun ownPositionAndPilotsReachTheRadar() {
        val activity = launch()
        // Setting the own position before the pilot lets the pilot's distance and height
        // difference be taken relative to it.
        repository.updateOwnPosition(fix(50.0, 19.0))
        repository.updateNetworkPilots(listOf(pilot("a", fix(50.0, 19.01, 450.0))))
        idle()

        val radar = activity.findViewById<RadarView>(R.id.radarView)
        // The stored map mode is NONE by default: no map layer.
        assertEquals(View.GONE, activity.findViewById<MapView>(R.id.flightMapView).visibility)
        val described = radar.contentDescription.toString()
        // The pilot is 0.01° of longitude east at 50° latitude, about 1113 m × cos 50° ≈ 716 m
        // away, and 450 − 400 = +50 m higher.
        assertTrue(described, described.contains("własna pozycja; Pilot a 716 m +50 m"))
        assertEquals(50.0, radar.origin!!.latitude, 1e-9)
        assertTrue(activity.findViewById<TextView>(R.id.statusText).text.startsWith("GPS ✓"))
    }

    @Test
    fun scaleAndPositioningButtonsChangeTheRepository() {
        val activity = launch()
        // Starting from KM50, one tap gives AUTO and a second gives M250, so the button steps from
        // KM50 to AUTO and from AUTO to M250.
        repository.setRadarScale(RadarScale.KM50)
        idle()
        activity.click(R.id.scaleButton)
        assertEquals(RadarScale.AUTO, repository.current().settings.radarScale)
        activity.click(R.id.scaleButton)
        assertEquals(RadarScale.M250, repository.current().settings.radarScale)
        assertEquals("SKALA\n250 m", activity.findViewById<Button>(R.id.scaleButton).text.toString())

        // Reading the current value first makes the toggle check hold whatever the default is.
        val positioning = repository.current().settings.mapPositioningEnabled
        activity.click(R.id.positioningButton)
        assertEquals(!positioning, repository.current().settings.mapPositioningEnabled)
    }

    @Test
    fun targetButtonSetsTheRouteInTapOrder() {
        val activity = launch()
        repository.addPlace("Alfa", 50.0, 19.0)
        repository.addPlace("Beta", 50.1, 19.1)
        idle()
        activity.click(R.id.targetButton)
        val selection = dialog("Wybierz cele i ich kolejność")!!.window!!.decorView
        // Beta is tapped before Alfa, and the saved route keeps that tap order rather than the
        // order in which the places were added.
        listOf("Beta", "Alfa", "OK").forEach { label -> selection.find(Button::class.java) { it.text == label }!!.performClick() }
        idle()
        assertEquals(listOf("Beta", "Alfa"), repository.current().settings.targetRoute.map { it.name })
        assertTrue(activity.findViewById<RadarView>(R.id.radarView).contentDescription.contains("1. Beta"))
    }

    @Test
    fun closeButtonAndShutdownNotificationAskBeforeClosing() {
        val controller = start()
        val activity = controller.get()
        activity.click(R.id.closeApplicationButton)
        val dialog = dialog(CLOSE_TITLE)!!
        dialog.press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)

        // Delivering the shutdown action as a new intent must raise a fresh confirmation dialog,
        // not reuse the one dismissed above.
        controller.newIntent(Intent(activity, MainActivity::class.java).setAction(MainActivity.ACTION_CONFIRM_APP_SHUTDOWN))
        val confirmation = dialog(CLOSE_TITLE)!!
        assertTrue(confirmation !== dialog)
        confirmation.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onboardingTakesANonBlankNameThenAsksForPermissions() {
        val activity = launch()
        val dialog = dialog("Witaj w AllaRix Voice")!!
        val input = dialog.window!!.decorView.find(EditText::class.java)!!
        val next = dialog.window!!.decorView.find(Button::class.java) { it.text == "DALEJ" }!!
        // The DALEJ button stays disabled for empty and whitespace-only input and becomes enabled
        // once the text holds a non-blank character.
        assertFalse(next.isEnabled)
        input.setText("   ")
        assertFalse(next.isEnabled)
        input.setText(" Ala ")
        assertTrue(next.isEnabled)
        next.performClick()
        idle()

        // The name is stored trimmed: " Ala " becomes "Ala".
        assertEquals("Ala", repository.current().settings.pilotName)
        assertTrue(WelcomeMessageStore(context).isOnboardingCompleted())
        assertFalse(dialog.isShowing)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)))
        // A second start goes straight to the permissions.
        ShadowDialog.reset()
        launch()
        assertEquals(null, dialog("Witaj w AllaRix Voice"))
    }

    /** The licence answer comes from a network thread; gives the refusal dialog once shown. */
    private fun awaitLicenceRefusal(timeoutMillis: Long): AlertDialog? {
        // Sleeping lets the network thread answer, and idle() delivers that answer to the main
        // thread; null means no refusal dialog appeared before the deadline.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
            dialog("Brak licencji")?.let { return it }
        }
        return null
    }

    @Test
    fun licenceRefusalFromTheServerBlocksTheApp() {
        ApiStandInServer.start()
        val activity = launch()
        val dialog = awaitLicenceRefusal(10_000)!!
        assertTrue(shadowOf(dialog).message.toString().contains("nie ma aktywnej licencji"))
        assertFalse(shadowOf(dialog).isCancelable)
        // A refusal from the server also leaves no offline permission behind.
        assertFalse(AppLicenseStore(context).canUseOffline())
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAnAnswerOnlyARecentAllowedCheckLetsTheAppRun() {
        // The tests' API endpoint is a closed local port.
        AppLicenseStore(context).save(AppLicenseResult("d", true, "ACTIVE", 0L, ""))
        // With only the stored allowed answer and no reachable server, no refusal dialog appears
        // within 1.5 s.
        launch()
        assertEquals(null, awaitLicenceRefusal(1_500))

        AppLicenseStore(context).save(AppLicenseResult("d", false, "NO_LICENSE", 0L, ""))
        // With a stored refused answer and no server, the refusal dialog carries the
        // could-not-check message instead.
        launch()
        assertTrue(shadowOf(awaitLicenceRefusal(10_000)!!).message.toString().startsWith("Nie udało się sprawdzić licencji"))
    }

    @Test
    fun radarScaleFollowsSettingsAutoAndLandingView() {
        val activity = launch()
        val radar = activity.findViewById<RadarView>(R.id.radarView)
        repository.updateOwnPosition(fix(50.0, 19.0))
        repository.setRadarScale(RadarScale.M500)
        idle()
        assertEquals(500.0, radar.rangeMeters, 0.0)

        // AUTO: the nearest active flying pilot (~300 m) brings 2 km down to 500 m.
        repository.updateNetworkPilots(listOf(pilot("near", fix(50.0027, 19.0))))
        repository.setRadarScale(RadarScale.AUTO)
        idle()
        assertEquals(500.0, radar.rangeMeters, 0.0)

        // LANDING: centred on the field, the range is the larger of the distance and the safe radius.
        val field = repository.current().settings.savedStart!!
        repository.setViewMode(ViewMode.LANDING)
        idle()
        assertEquals(field.latitude, radar.origin!!.latitude, 1e-9)
        val distance = GeoMath.distanceMeters(50.0, 19.0, field.latitude, field.longitude)
        assertEquals(maxOf(distance, field.safeRadiusMeters), radar.rangeMeters, 1e-6)
        // A mapTop of 0 means the map fills the whole radar, with no split.
        assertEquals(0f, radar.mapTop)

        // An approach guiding (inbound from the north): the split view, profile above, the map turned to the approach.
        val fieldPosition = GeoPosition(field.latitude, field.longitude, field.altitudeMeters, 0.0, 0.0, 5.0, now)
        // The approach entry point lies 600 m due north of the field.
        val entry = GeoMath.destinationPoint(fieldPosition, 0.0, 600.0)
        assertTrue(repository.saveLandingApproach(
            LandingApproach(1, field.latitude, field.longitude, field.altitudeMeters, field.safeRadiusMeters, entry.latitude, entry.longitude)
        ))
        repository.setSessionState(active = true, testModeActive = false)
        val inbound = GeoMath.destinationPoint(fieldPosition, 0.0, 200.0)
        // The own position is 200 m north of the field and 70 m above it, heading 180°, which
        // means flying south toward the field along the approach.
        repository.updateOwnPosition(inbound.copy(altitudeMeters = field.altitudeMeters + 70.0, speedMetersPerSecond = 10.0, headingDegrees = 180.0))
        idle()
        // In the split view the map starts at half the radar's height, and it is rotated to the
        // 180° inbound heading.
        assertEquals(radar.height / 2f, radar.mapTop)
        assertEquals(180.0, radar.mapBearingDegrees, 1e-6)
    }

    @Test
    fun autoViewSwitchTurnsToLandingNearTheFieldAfterDeparture() {
        launch()
        val field = repository.current().settings.savedStart!!
        repository.setViewMode(ViewMode.FLIGHT)
        repository.setSessionState(active = true, testModeActive = false)
        // The first fix is at the field itself while the session is active.
        repository.updateOwnPosition(fix(field.latitude, field.longitude))
        idle()
        // Still at the field after the start: the view is held until the pilot has left.
        assertEquals(ViewMode.FLIGHT, repository.current().settings.viewMode)
        // 0.05° of latitude north is about 5.6 km away, far enough to count as having left the
        // field.
        repository.updateOwnPosition(fix(field.latitude + 0.05, field.longitude))
        idle()
        // Coming back to within 0.0001° (about 11 m) of the field then switches the view to
        // LANDING.
        repository.updateOwnPosition(fix(field.latitude + 0.0001, field.longitude))
        idle()
        assertEquals(ViewMode.LANDING, repository.current().settings.viewMode)
    }

    @Test
    fun mapLayerFollowsTheSettingsAndTheRadar() {
        // The mode stored before the start is shown at once.
        SettingsStore(context).saveFlightMapMode(FlightMapMode.SATELLITE)
        val activity = launch()
        val mapView = activity.findViewById<MapView>(R.id.flightMapView)
        repository.updateOwnPosition(fix(50.0, 19.0))
        idle()
        assertEquals(View.VISIBLE, mapView.visibility)
        val transparency = repository.current().settings.flightMapTransparencyPercent
        // Alpha is the complement of the transparency: for example, 40 % transparency gives an
        // alpha of 0.6.
        assertEquals(1f - transparency / 100f, mapView.alpha, 1e-6f)
        // The map's centre is the radar's centre.
        val radar = activity.findViewById<RadarView>(R.id.radarView)
        val centre = mapPoint(mapView, 50.0, 19.0)
        // The own position projects to the map's horizontal middle and to the radar's centerY,
        // within one pixel.
        assertEquals(mapView.width / 2f, centre.x.toFloat(), 1f)
        assertEquals(radar.centerY, centre.y.toFloat(), 1f)
    }

    @Test
    fun tenQuickTapsOnTheStatusLineUnlockTheAdditionalOptions() {
        val activity = launch()
        // Nine taps leave no toast, and the tenth shows the unlock message.
        repeat(9) { activity.click(R.id.statusText) }
        assertTrue(ShadowToast.getTextOfLatestToast() == null)
        activity.click(R.id.statusText)
        assertEquals("Opcje dodatkowe odblokowane", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTapOnTheRadarSendsAStoredTextToAPilotOnTheList() {
        val activity = launch()
        activity.click(R.id.radarView)
        // Without an own GPS position, a tap on the radar only explains why no list can be made,
        // and no recipient dialog opens.
        assertEquals("Nie mam pozycji GPS, więc nie mogę ustalić listy pilotów w promieniu 25 kilometrów.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, dialog("Wyślij do"))

        // Marek, a pilot nearby, and the app's client reach the broker of scripts/mqtt-broker.sh.
        val marek = GatewayRecorder()
        val marekGateway = MqttGateway(marek)
        // Clears the manager singleton through reflection so that get() below builds a new manager
        // for this test.
        AppMqttManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val manager = AppMqttManager.get(context)
        try {
            marekGateway.start("p-marek")
            // Marek subscribes right after he is online, before the app's client is even connected.
            assertTrue("the broker (scripts/mqtt-broker.sh)", generateSequence { marek.states.poll(15, TimeUnit.SECONDS) }.any { it == MqttConnectionState.ONLINE })
            manager.ensureStarted(repository.current().settings.pilotId)
            repository.updateOwnPosition(fix(50.0, 19.0))
            repository.updateNetworkPilots(listOf(PilotPosition("p-marek", "Marek", fix(50.0, 19.01), PilotStatus.FLYING)))
            val deadline = System.currentTimeMillis() + 15_000
            // The app's client connects asynchronously; the loop fails the test if its state is
            // not ONLINE within 15 s.
            while (repository.current().mqttState != MqttConnectionState.ONLINE) {
                assertTrue("the broker (scripts/mqtt-broker.sh)", System.currentTimeMillis() < deadline)
                Thread.sleep(50)
            }
            idle()
            activity.click(R.id.radarView)
            val recipients = shadowOf(dialog("Wyślij do")!!)
            // Marek is 0.01° of longitude east, the same 716 m as in the first test.
            val index = recipients.items.indexOfFirst { it.toString() == "Marek · 716 m" }
            recipients.clickOnItem(index)
            idle()
            val texts = shadowOf(dialog("Wiadomość do Marek")!!)
            val text = texts.items.first().toString()
            // The first message offered is the first non-blank stored quick message.
            assertEquals(repository.current().settings.quickMessages.first { it.isNotBlank() }, text)
            texts.clickOnItem(0)
            idle()
            assertEquals("Wiadomość do pilota Marek została wysłana.", ShadowToast.getTextOfLatestToast())
            // The recorder's queue receives the message from the broker; the text and the target
            // pilot id must both match.
            val message = marek.messages.poll(10, TimeUnit.SECONDS)
            assertEquals(text, message?.text)
            assertEquals("p-marek", message?.toPilotId)
        } finally {
            // Both connections are closed even when an assertion fails, so no client remains
            // connected into later tests.
            marekGateway.stop()
            manager.shutdown()
        }
    }

    private companion object {
        /**
         * Both the button's dialog and the shutdown intent's dialog carry this title.
         */
        const val CLOSE_TITLE = "Zamknąć AllaRix Voice?"
    }
}
