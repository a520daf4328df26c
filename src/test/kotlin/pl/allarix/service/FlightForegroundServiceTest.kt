/*
 * Drives FlightForegroundService end to end under Robolectric. GPS fixes go through the shadow
 * LocationManager, intents arrive as MainActivity or the notification would send them, and results
 * are read from FlightRepository snapshots. Two tests also use a live MQTT broker through a second
 * client. Each test begins with GPS on, the network provider off, fine location granted, a stub
 * MediaStore provider and a cleared AppMqttManager singleton. fly() advances a simulated clock one
 * second per fix and waits for each fix to reach the snapshot, so speed thresholds and 60-second
 * landing waits are counted in fixes.
 */
package pl.allarix.service

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import pl.allarix.config.MqttConfig
import pl.allarix.data.FlightRepository
import pl.allarix.model.GeoPosition
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.mqtt.AppMqttManager
import pl.allarix.mqtt.PilotPayloadCodec
import pl.allarix.recording.FlightRecorder
import pl.allarix.recording.FlightRecordingCheckpointStore
import pl.allarix.stubs.MediaStoreDownloadsProvider
import pl.allarix.summary.FlightKmlParser
import pl.allarix.ui.MainActivity
import pl.allarix.voice.GroupVoiceService
import pl.allarix.voice.VoiceNavigationService

/**
 * GPS fixes go through ShadowLocationManager into the service as the app starts it. MQTT tests need
 * the broker of scripts/mqtt-broker.sh; the peer is another pilot's app on the same topic.
 */
@RunWith(RobolectricTestRunner::class)
class FlightForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var repository: FlightRepository
    /**
     * Null until the first send. Later sends reuse this controller, so onStartCommand reaches the
     * same service instance until a test sets it back to null.
     */
    private var service: ServiceController<FlightForegroundService>? = null
    private var peer: MqttClient? = null
    /**
     * Filled on the peer's MQTT callback thread and drained by awaitHeard.
     */
    private val heard = LinkedBlockingQueue<PilotPosition>()
    /**
     * Simulated fix time and latitude, both advanced by fly() and read by the assertions.
     */
    private var fixTime = 1_800_000_000_000L
    private var latitude = 50.0

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY)
        // The app has one MQTT manager per process; every test has an application of its own.
        AppMqttManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        repository = FlightRepository.get(app)
    }

    @After
    fun tearDown() {
        AppMqttManager.get(app).shutdown()
        service?.destroy()
        peer?.run { disconnectForcibly(); close() }
    }

    /** The app as the user opens it; location is already allowed, so it starts the service. */
    private fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        sendStartedService(FlightForegroundService.ACTION_START_MONITORING)
    }

    /** Delivers what the app just asked of the service, as Android would. */
    private fun sendStartedService(action: String) {
        // Skips any other services the app started until the first intent for
        // FlightForegroundService. When the queue runs out, nextStartedService returns null, the
        // sequence ends and first() throws.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == FlightForegroundService::class.java.name }
        assertEquals(action, intent.action)
        send(intent)
    }

    private fun send(action: String) = send(Intent(app, FlightForegroundService::class.java).setAction(action))

    private fun send(intent: Intent) {
        // The first start gets startId 1 on a freshly created service, and later starts get 2 on
        // the same instance.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(FlightForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /** One GPS fix a second, moving north at the given speed. */
    private fun fly(seconds: Int, speedMetersPerSecond: Float) = repeat(seconds) {
        fixTime += 1_000L
        // One degree of latitude is taken as 111,320 m, so 15 m/s moves about 0.000135° per fix.
        latitude += speedMetersPerSecond / 111_320.0
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = this@FlightForegroundServiceTest.latitude
            longitude = 20.0
            altitude = 600.0
            speed = speedMetersPerSecond
            accuracy = 5f
            time = fixTime
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Waits until the service has put this exact fix into the snapshot. It then advances the
        // main looper one second so the looper clock keeps pace with fixTime.
        awaitState("fix") { it.ownPosition?.timestampMillis == fixTime }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun awaitState(what: String, condition: (pl.allarix.model.FlightSnapshot) -> Boolean) {
        var waits = 0
        while (!condition(repository.current())) {
            // Up to 1_000 rounds of idling plus a 10 ms sleep, about ten seconds, before failing
            // with "no <what>".
            check(waits++ < 1_000) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs now the one-off task the service scheduled that far ahead (the test timer, the inactivity shutdown). */
    private fun runTaskDueIn(minutes: Long) {
        val field = FlightForegroundService::class.java.getDeclaredField("scheduler").apply { isAccessible = true }
        // Reads the service's private scheduler field, which must hold a
        // ScheduledThreadPoolExecutor.
        val scheduler = field.get(service!!.get()) as ScheduledThreadPoolExecutor
        // getDelay truncates to whole minutes, so a ten-minute task a few seconds old reads 9; the
        // window minutes-1..minutes still finds it. single() fails on zero or several matches, and
        // run() executes the task on the test thread.
        scheduler.queue.map { it as RunnableScheduledFuture<*> }
            .single { !it.isCancelled && it.getDelay(TimeUnit.MINUTES) in (minutes - 1)..minutes }.run()
    }

    private fun connectPeer() {
        assertTrue("MqttConfig has no broker settings; run scripts/mqtt-broker.sh", MqttConfig.isConfigured)
        peer = MqttClient(MqttConfig.serverUris.first(), "peer-test", MemoryPersistence()).apply {
            connect(MqttConnectOptions().apply {
                userName = MqttConfig.USERNAME
                password = MqttConfig.PASSWORD.toCharArray()
                socketFactory = SSLSocketFactory.getDefault()
            })
            // Only pilot entries are queued; other payload kinds decode to an empty pilot list.
            subscribe(MqttConfig.POSITION_TOPIC) { _, message -> heard.addAll(PilotPayloadCodec.decode(message.payload).pilots) }
        }
    }

    private fun awaitHeard(status: PilotStatus): PilotPosition {
        val ownId = repository.current().settings.pilotId
        while (true) {
            // Other pilots and other statuses are discarded. Ten seconds with no message fails the
            // test.
            val pilot = heard.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("own $status not published")
            if (pilot.pilotId == ownId && pilot.status == status) return pilot
        }
    }

    @Test
    fun flightStartsPublishesRecordsNearbyPilotAndLands() {
        repository.setRecordingSettings(recordFlights = true, recordNearbyPilots = true)
        // The safe radius is kept and only start capture is turned on, so the start point is saved
        // when the flight begins.
        repository.setLandingSettings(repository.current().settings.safeRadiusMeters, captureStartOnFlightStart = true)
        connectPeer()
        startApp()
        // 1 m/s is below the start speed, so GPS becomes active while no flight starts.
        fly(3, 1f)
        assertTrue(repository.current().gpsActive)
        assertFalse(repository.current().settings.flightActive)
        awaitState("broker connection") { it.mqttState == MqttConnectionState.ONLINE }

        // At 15 m/s (54 km/h), the third fix starts the flight, and the saved start is that fix's
        // latitude.
        fly(3, 15f)
        assertTrue(repository.current().settings.flightActive)
        assertEquals(latitude, repository.current().settings.savedStart!!.latitude, 1e-9)
        assertEquals(latitude, awaitHeard(PilotStatus.FLYING).position.latitude, 1e-9)
        val other = PilotPosition("peer-1", "Kolega", GeoPosition(50.01, 20.0, 700.0, 12.0, 0.0, 5.0, fixTime), PilotStatus.FLYING)
        // QoS 1 and not retained, so only live subscribers, here the service, receive it.
        peer!!.publish(MqttConfig.POSITION_TOPIC, PilotPayloadCodec.encode(other), 1, false)
        awaitState("nearby pilot") { snapshot -> snapshot.pilots.any { it.pilotId == "peer-1" } }
        fly(5, 15f)
        assertTrue(repository.current().activeFlightDistanceMeters > 50.0)
        assertNotNull(repository.current().activeFlightStartedAtMillis)

        // 61 stationary fixes outlast the 60-second landing wait.
        fly(61, 0f)
        assertFalse(repository.current().settings.flightActive)
        awaitHeard(PilotStatus.LANDED)
        assertNull(repository.current().activeFlightStartedAtMillis)
        val summary = repository.current().settings.lastFlightSummary!!
        val flight = FlightKmlParser.parse(app.contentResolver, Uri.parse(summary.fileUri))
        assertEquals("peer-1", flight.nearbyPilotTracks.single().pilotId)
        // The stationary fixes before landing are recorded too, so there are more than 60 points.
        assertTrue(flight.points.size > 60)
    }

    @Test
    fun gpsSwitchedOffAndOnShowsInTheSnapshot() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With GPS disabled at start, the service stops itself and leaves a message in the
        // snapshot.
        send(FlightForegroundService.ACTION_START_MONITORING)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals("Nie udało się uruchomić GPS w tle", repository.current().message)

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Clearing the controller makes the next send build a new service instead of restarting
        // the stopped one.
        service = null
        send(FlightForegroundService.ACTION_START_MONITORING)
        fly(1, 0f)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        awaitState("GPS off") { !it.gpsActive }
        assertEquals("Sygnał GPS jest wyłączony", repository.current().message)
        // The ongoing notification under id 1001 shows the waiting state while GPS is off.
        assertTrue(notifications.getNotification(1001).extras.getString("android.text")!!.startsWith("GPS: oczekiwanie"))
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fly(1, 0f)
        assertTrue(repository.current().gpsActive)
    }

    @Test
    fun automaticLandingWaitsSixtySecondsBelowStopSpeedAndRestartsTheWait() {
        // The flight is started directly by intent, with no activity involved.
        send(FlightForegroundService.ACTION_START_AUTO_FLIGHT)
        fly(50, 0f)
        fly(1, 15f)
        // The single fast fix restarts the landing wait, so 59 stationary fixes after it are not
        // yet enough.
        fly(59, 0f)
        assertTrue(repository.current().settings.flightActive)
        // Two more still fixes pass 60 seconds since the fast one, and the flight lands.
        fly(2, 0f)
        assertFalse(repository.current().settings.flightActive)
        // A new flight needs a fresh 2 s above 10 km/h.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The count starts afresh after landing, so two fast fixes are not enough and the third
        // starts the flight.
        fly(2, 15f)
        assertFalse(repository.current().settings.flightActive)
        fly(1, 15f)
        assertTrue(repository.current().settings.flightActive)
    }

    @Test
    fun testFlightNeverLandsAutomaticallyAndEndsAfterTenMinutes() {
        repository.setRecordingSettings(recordFlights = false, recordNearbyPilots = false)
        // toggleTestFlight returns true and queues ACTION_START_TEST_FLIGHT, which the next line
        // delivers.
        assertTrue(startApp().get().toggleTestFlight())
        sendStartedService(FlightForegroundService.ACTION_START_TEST_FLIGHT)
        assertTrue(repository.current().settings.testModeActive)
        // 70 still fixes exceed the 60-second wait, yet a test flight stays active.
        fly(70, 0f)
        assertTrue(repository.current().settings.flightActive)
        // Runs the ten-minute test timer at once instead of waiting.
        runTaskDueIn(10)
        assertFalse(repository.current().settings.flightActive)
        assertEquals("Test lotu zakończony automatycznie po 10 minutach", repository.current().message)
    }

    @Test
    fun onlyFlyingRecentPilotsWithinTenKilometresAreRecorded() {
        repository.setRecordingSettings(recordFlights = true, recordNearbyPilots = true)
        fun pilot(id: String, latitude: Double, status: PilotStatus = PilotStatus.FLYING) =
            PilotPosition(id, id, GeoPosition(latitude, 20.0, 700.0, 12.0, 0.0, 5.0, 1L), status)
        send(FlightForegroundService.ACTION_START_MONITORING)
        fly(1, 0f)
        repository.updateNetworkPilots(listOf(pilot("before-start", 50.01)))
        // The sleep keeps the before-start update on an earlier millisecond than the flight start.
        Thread.sleep(5)
        send(FlightForegroundService.ACTION_START_AUTO_FLIGHT)
        // Own latitude is about 50.0. "near" at 50.05 is about 5.6 km away and "far" at 50.12
        // about 13.4 km, beyond 10 km. "landed" is close but excluded by its status.
        repository.updateNetworkPilots(listOf(pilot("near", 50.05), pilot("far", 50.12), pilot("landed", 50.01, PilotStatus.LANDED)))
        fly(3, 15f)
        // Stopping the flight finishes the recording and stores lastFlightSummary.
        send(FlightForegroundService.ACTION_STOP_FLIGHT)

        val summary = repository.current().settings.lastFlightSummary!!
        val flight = FlightKmlParser.parse(app.contentResolver, Uri.parse(summary.fileUri))
        assertEquals(listOf("near"), flight.nearbyPilotTracks.map { it.pilotId })
    }

    @Test
    fun interruptedRecordingIsSavedOrResumedWhenTheServiceStarts() {
        // Leaves an unfinished recording with two fixes in the checkpoint journal.
        fun journal(): FlightRecorder = FlightRecorder.create(app, "Jan", 1_700_000_000_000L).apply {
            add(GeoPosition(50.0, 20.0, 600.0, 10.0, 0.0, 5.0, 1_700_000_001_000L))
            add(GeoPosition(50.001, 20.0, 610.0, 10.0, 0.0, 5.0, 1_700_000_002_000L))
        }
        journal()
        // With no active session, the service finishes the journal as a flight summary ending at
        // its last fix and clears the checkpoint.
        send(FlightForegroundService.ACTION_START_MONITORING)
        assertEquals(1_700_000_002_000L, repository.current().settings.lastFlightSummary!!.endedAtMillis)
        assertNull(FlightRecordingCheckpointStore(app).restore())
        service!!.destroy()
        service = null

        // A flight that was still running resumes with its recording and start time.
        journal()
        repository.setSessionState(true, false)
        // With the session marked active, the same journal resumes as the running flight, keeping
        // its original start time.
        send(FlightForegroundService.ACTION_START_MONITORING)
        assertTrue(repository.current().settings.flightActive)
        assertEquals(1_700_000_000_000L, repository.current().activeFlightStartedAtMillis)
        fly(1, 15f)
        // The journal's two fixes plus the new one.
        assertEquals(3, FlightRecordingCheckpointStore(app).restore()!!.positions.size)
    }

    @Test
    fun demoPilotCirclesTheOwnPositionWhenEnabled() {
        repository.setDemoPilotsEnabled(true)
        send(FlightForegroundService.ACTION_START_MONITORING)
        fly(1, 0f)
        awaitState("demo pilot") { snapshot -> snapshot.pilots.any { it.pilotId == "demo-start-orbit" } }
    }

    @Test
    fun notificationShowsTheStateAndItsActionsStopTheFlightAndAskToClose() {
        send(FlightForegroundService.ACTION_START_MONITORING)
        fly(1, 0f)
        assertTrue(notifications.getNotification(1001).extras.getString("android.text")!!.startsWith("GPS: aktywny"))
        send(FlightForegroundService.ACTION_START_AUTO_FLIGHT)
        val notification = notifications.getNotification(1001)
        assertEquals("AllaRix Voice — Lot aktywny", notification.extras.getString("android.title"))
        // Delivers the intent behind the notification's first action to the service, which ends
        // the flight.
        send(shadowOf(notification.actions.first().actionIntent).savedIntent)
        assertFalse(repository.current().settings.flightActive)
    }

    @Test
    fun shutdownFromTheNotificationPublishesLandedSavesTheFlightAndStopsEverything() {
        connectPeer()
        val screen = startApp()
        awaitState("broker connection") { it.mqttState == MqttConnectionState.ONLINE }
        fly(5, 15f)
        assertTrue(repository.current().settings.flightActive)
        // The notification's close action asks the app to confirm.
        screen.newIntent(shadowOf(notifications.getNotification(1001).actions.last().actionIntent).savedIntent)
        // Takes the latest dialog with this title, in case other dialogs were shown earlier.
        ShadowDialog.getShownDialogs().map { it as AlertDialog }
            .last { shadowOf(it).title == "Zamknąć AllaRix Voice?" }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the confirmation's work run so the shutdown intent is queued before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        sendStartedService(FlightForegroundService.ACTION_SHUTDOWN_APPLICATION)
        awaitHeard(PilotStatus.LANDED)
        assertNotNull(repository.current().settings.lastFlightSummary)
        assertFalse(repository.current().settings.flightActive)
        assertFalse(repository.current().gpsActive)
        // The two voice services must be stopped, group voice first.
        val stopped = listOf(shadowOf(app).nextStoppedService, shadowOf(app).nextStoppedService).map { it.component!!.className }
        assertEquals(listOf(GroupVoiceService::class.java.name, VoiceNavigationService::class.java.name), stopped)
        val shadowService = shadowOf(service!!.get())
        // The service stops itself only after its shutdown work, so the test waits for it.
        awaitState("service stop") { shadowService.isStoppedBySelf }
        // No notification under 1001 means it was removed when the service stopped.
        assertNull(notifications.getNotification(1001))
    }

    @Test
    fun applicationShutsDownAfterSixtyMinutesWithoutAFlight() {
        send(FlightForegroundService.ACTION_START_MONITORING)
        // Runs the 60-minute inactivity task at once. No flight was started, so the service shuts
        // down and GPS goes inactive.
        runTaskDueIn(60)
        awaitState("service stop") { shadowOf(service!!.get()).isStoppedBySelf }
        assertFalse(repository.current().gpsActive)
    }
}
