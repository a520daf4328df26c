/*
 * Runs a foreground service that keeps GPS tracking alive in the background, turns position fixes
 * into flight sessions, and closes the whole app after a long period without a flight. Each fix
 * from the location tracker updates the repository. During a flight, the fix also feeds the
 * recorder, nearby-pilot capture, the distance tally and the automatic-landing check; outside a
 * flight, it feeds the auto-start detector instead. Flight state is held in flags shared by the
 * tracker callback, the main thread and a two-thread scheduler, which runs demo pilots, periodic
 * publishing, the test-flight timer and the inactivity shutdown. Ending a flight happens in two
 * phases: endFlight publishes LANDED and saves the recording, then completeFlightEnd clears the
 * state after a short delay.
 */
package pl.allarix.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import pl.allarix.calculations.AutoFlightStartDetector
import pl.allarix.calculations.FlightSessionPolicy
import pl.allarix.calculations.GeoMath
import pl.allarix.data.FlightRepository
import pl.allarix.location.FlightLocationTracker
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.mqtt.AppMqttManager
import pl.allarix.recording.FlightRecorder
import pl.allarix.simulation.DemoPilotSimulator
import pl.allarix.voice.GroupVoiceService
import pl.allarix.voice.VoiceNavigationService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class FlightForegroundService : Service() {

    private lateinit var repository: FlightRepository
    private lateinit var mqttManager: AppMqttManager
    private lateinit var locationTracker: FlightLocationTracker
    private lateinit var scheduler: ScheduledExecutorService

    private var publishTask: ScheduledFuture<*>? = null
    private var testStopTask: ScheduledFuture<*>? = null
    private var demoTask: ScheduledFuture<*>? = null
    private var inactivityShutdownTask: ScheduledFuture<*>? = null
    private var flightRecorder: FlightRecorder? = null
    private var serviceWakeLock: PowerManager.WakeLock? = null
    /**
     * True from a successful beginMonitoring until shutdown or destroy. beginMonitoring returns
     * early while it is set, so repeated start commands do not restart GPS, and updateNotification
     * posts nothing while it is false.
     */
    @Volatile private var monitoring = false
    @Volatile private var flightRunning = false
    /**
     * Set from endFlight until completeFlightEnd, and permanently once shutdownApplication runs.
     * It blocks auto-start, landing checks, a second endFlight and any publish other than LANDED.
     */
    @Volatile private var ending = false
    @Volatile private var testMode = false
    /**
     * Elapsed-realtime instant when speed first fell below the stop threshold; null while moving
     * or outside a flight.
     */
    private var stationarySinceElapsed: Long? = null
    /**
     * Set when the start point must be captured but no position was known at flight start. The
     * next fix with a finite altitude is saved as the start and clears the flag.
     */
    private var captureStartPending = false
    private var flightStartedAtElapsed = 0L
    /**
     * Wall-clock flight start, reported to the repository together with the distance; null when no
     * flight is running.
     */
    private var flightStartedAtWallClockMillis: Long? = null
    private var flightDistanceMeters = 0.0
    /**
     * Previous fix used for the distance tally; null means the next fix only seeds it.
     */
    private var lastFlightProgressPosition: GeoPosition? = null
    private val autoFlightStartDetector = AutoFlightStartDetector()

    override fun onCreate() {
        super.onCreate()
        repository = FlightRepository.get(this)
        mqttManager = AppMqttManager.get(this)
        mqttManager.ensureStarted(repository.current().settings.pilotId)
        // A single pool with two threads runs every periodic and delayed task in this class,
        // including the final shutdown step.
        scheduler = Executors.newScheduledThreadPool(2)
        locationTracker = FlightLocationTracker(
            context = this,
            onPosition = { position ->
                repository.updateOwnPosition(position)
                if (flightRunning) {
                    // A fix without a finite altitude leaves the capture pending, so the start is
                    // taken from a later fix that has one.
                    if (captureStartPending && position.altitudeMeters.isFinite()) {
                        repository.saveStart(position)
                        captureStartPending = false
                    }
                    flightRecorder?.add(position)
                    recordNearbyPilots(position)
                    // Adds the distance between consecutive fixes and skips non-finite or negative
                    // steps. For example, fixes 120 m and then 80 m apart bring the total to 200
                    // m.
                    lastFlightProgressPosition?.let { previous ->
                        val step = GeoMath.distanceMeters(
                            previous.latitude, previous.longitude, position.latitude, position.longitude
                        )
                        if (step.isFinite() && step >= 0.0) flightDistanceMeters += step
                    }
                    lastFlightProgressPosition = position
                    repository.setActiveFlightProgress(
                        flightStartedAtWallClockMillis, flightDistanceMeters
                    )
                    // Converts m/s to km/h; for example, 5 m/s × 3.6 gives 18 km/h.
                    checkAutomaticLanding(position.speedMetersPerSecond * 3.6)
                } else if (!ending && autoFlightStartDetector.update(position)) {
                    repository.setMessage("Wykryto prędkość powyżej 10 km/h — rozpoczęto lot")
                    beginFlight(testMode = false)
                }
                updateNotification()
            },
            onError = { message ->
                repository.setGpsActive(false, message)
                updateNotification()
            },
            initialHeadingDegrees = repository.current().ownPosition?.headingDegrees ?: 0.0
        )
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every action except shutdown first ensures monitoring. If GPS cannot start,
        // START_NOT_STICKY is returned so the system does not recreate the service.
        when (intent?.action) {
            ACTION_SHUTDOWN_APPLICATION -> {
                shutdownApplication()
                return START_NOT_STICKY
            }
            else -> if (!beginMonitoring()) return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_START_AUTO_FLIGHT -> beginFlight(testMode = false)
            ACTION_START_TEST_FLIGHT -> beginFlight(testMode = true)
            ACTION_STOP_FLIGHT -> endFlight()
            // A null intent is what the system delivers when it recreates a sticky service. If a
            // flight was persisted as active, that flight resumes with its stored test mode.
            ACTION_START_MONITORING, null -> if (repository.current().settings.flightActive) {
                beginFlight(testMode = repository.current().settings.testModeActive)
            }
        }
        return START_STICKY
    }


    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground comes before the tracker is started. On failure, the flag, wake lock and
     * foreground state are undone and the service stops itself. While only monitoring, publishing
     * stays disabled; beginFlight enables it.
     */
    private fun beginMonitoring(): Boolean {
        if (monitoring) return true
        monitoring = true
        startForeground(NOTIFICATION_ID, buildNotification())
        acquireServiceWakeLock()

        if (!locationTracker.start()) {
            monitoring = false
            releaseServiceWakeLock()
            repository.setGpsActive(false, "Nie udało się uruchomić GPS w tle")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return false
        }
        repository.setGpsActive(true)
        mqttManager.ensureStarted(repository.current().settings.pilotId)
        mqttManager.setPublishingEnabled(false)

        // The demo task is created only once and runs every second from the start.
        if (demoTask == null) {
            demoTask = scheduler.scheduleWithFixedDelay(
                { updateDemoPilots() },
                0L,
                1_000L,
                TimeUnit.MILLISECONDS
            )
        }
        // A leftover recording is closed here only when no flight is persisted as active;
        // otherwise beginFlight restores it and keeps recording.
        if (!repository.current().settings.flightActive) recoverInterruptedRecording()
        if (repository.current().settings.flightActive) cancelInactivityShutdown() else scheduleInactivityShutdown()
        updateNotification()
        return true
    }

    private fun beginFlight(testMode: Boolean) {
        if (flightRunning) return
        if (!beginMonitoring()) return
        cancelInactivityShutdown()
        val snapshot = repository.current()
        // Read before setSessionState(true, …) further down, so this tells a resume after restart
        // apart from a new start. The start point is captured only for new flights.
        val restoringInterruptedSession = snapshot.settings.flightActive
        flightRunning = true
        ending = false
        this.testMode = testMode
        testStopTask?.cancel(false)
        testStopTask = null
        stationarySinceElapsed = null
        autoFlightStartDetector.reset()
        captureStartPending = false

        if (!restoringInterruptedSession && snapshot.settings.captureStartOnFlightStart) {
            snapshot.ownPosition?.let(repository::saveStart) ?: run { captureStartPending = true }
        }
        if (snapshot.settings.recordFlightsEnabled) {
            // When resuming, the interrupted recorder is restored; if that yields null, a new
            // recorder is created and seeded with the current position.
            flightRecorder = if (restoringInterruptedSession) FlightRecorder.restore(this) else null
            if (flightRecorder == null) {
                flightRecorder = FlightRecorder.create(
                    context = this,
                    pilotName = snapshot.settings.pilotName,
                    startedAtMillis = System.currentTimeMillis()
                ).also { recorder -> snapshot.ownPosition?.let(recorder::add) }
            }
        }
        // The age of the recorder shifts both start clocks back so that flight time continues
        // across a restart. For example, a recorder started 900 000 ms ago reports its own start
        // time. Without a recorder, the age is 0 and the start is now. coerceAtLeast keeps a wall
        // clock set backwards from producing a negative age.
        val alreadyRecordedAgeMs = flightRecorder?.let {
            (System.currentTimeMillis() - it.startedAtMillis).coerceAtLeast(0L)
        } ?: 0L
        flightStartedAtElapsed = SystemClock.elapsedRealtime() - alreadyRecordedAgeMs
        flightStartedAtWallClockMillis = flightRecorder?.startedAtMillis ?: (System.currentTimeMillis() - alreadyRecordedAgeMs)
        // Distance restarts at zero even when a session is resumed.
        flightDistanceMeters = 0.0
        lastFlightProgressPosition = snapshot.ownPosition
        repository.setActiveFlightProgress(flightStartedAtWallClockMillis, flightDistanceMeters)
        repository.setSessionState(true, testMode)
        val canUseTransmitter = FlightSessionPolicy.canPublishOwnPosition(true)
        mqttManager.setPublishingEnabled(canUseTransmitter)
        if (canUseTransmitter) {
            // Any previous publish task is cancelled before a new one is scheduled every 1.5 s,
            // starting immediately, so publishing is never scheduled twice.
            publishTask?.cancel(false)
            publishTask = scheduler.scheduleWithFixedDelay(
                { publishCurrent(PilotStatus.FLYING) },
                0L,
                1_500L,
                TimeUnit.MILLISECONDS
            )
        }
        if (testMode) {
            // The timer fires after 10 minutes and re-checks the flags, so a flight that has
            // already ended is not ended again.
            testStopTask = scheduler.schedule({
                if (flightRunning && this@FlightForegroundService.testMode && !ending) {
                    repository.setMessage("Test lotu zakończony automatycznie po $TEST_FLIGHT_DURATION_MINUTES minutach")
                    endFlight()
                }
            }, TEST_FLIGHT_DURATION_MINUTES, TimeUnit.MINUTES)
        }
        updateNotification()
    }

    private fun endFlight() {
        // The guard makes a second call a no-op. flightRunning stays true until completeFlightEnd
        // so that publishCurrent still lets the LANDED status through, while the ending flag
        // already suppresses the periodic FLYING publishes.
        if (!flightRunning || ending) return
        ending = true
        publishCurrent(PilotStatus.LANDED)
        finishFlightRecording()
        repository.setSessionState(false, false)
        // Krótki margines przed zerowaniem stanu lotu po publikacji LANDED.
        Handler(mainLooper).postDelayed({ completeFlightEnd() }, 700L)
    }

    /**
     * If finish throws, flightRecorder is kept, so a later call such as shutdown can try again. A
     * null summary drops the recorder without any message.
     */
    private fun finishFlightRecording(endedAtMillis: Long = System.currentTimeMillis()) {
        val recorder = flightRecorder ?: return
        runCatching { recorder.finish(endedAtMillis) }
            .onSuccess { summary ->
                flightRecorder = null
                if (summary != null) {
                    repository.setLastFlightSummary(summary)
                    repository.setMessage("Lot zapisany: ${summary.fileName}")
                }
            }
            .onFailure {
                repository.setMessage("Nie udało się zapisać pliku lotu — zachowano kopię awaryjną")
            }
    }

    /**
     * Keeps only FLYING pilots received 0–5 000 ms ago, received after this recording started, and
     * within 10 km. Timestamps in the future give negative ages and are dropped. For example, a
     * packet 3 000 ms old from 8 km away is kept, while one from 12 km away is dropped. Each kept
     * position is stamped with its receive time.
     */
    private fun recordNearbyPilots(ownPosition: GeoPosition) {
        val recorder = flightRecorder ?: return
        val snapshot = repository.current()
        if (!snapshot.settings.recordNearbyPilotsEnabled) return
        val now = System.currentTimeMillis()
        val nearby = snapshot.pilots.mapNotNull { pilot ->
            val ageMs = now - pilot.receivedAtMillis
            if (pilot.status != PilotStatus.FLYING || !(0L..5_000L).contains(ageMs)) {
                return@mapNotNull null
            }
            // Ignoruj pakiety sprzed startu bieżącego nagrania, nawet jeśli nie wygasły.
            if (pilot.receivedAtMillis < recorder.startedAtMillis) return@mapNotNull null
            val distance = GeoMath.distanceMeters(ownPosition, pilot.position)
            if (!distance.isFinite() || distance > NEARBY_PILOT_RADIUS_METERS) return@mapNotNull null
            val preciseTimedPosition = pilot.position.copy(timestampMillis = pilot.receivedAtMillis)
            pilot.copy(position = preciseTimedPosition)
        }
        recorder.addNearbyPilots(nearby)
    }

    /** Odzyskuje i domyka przerwane nagranie lotu, jeśli takie pozostało. */
    private fun recoverInterruptedRecording() {
        if (flightRecorder != null) return
        val interrupted = FlightRecorder.restore(this) ?: return
        flightRecorder = interrupted
        // The end time is the timestamp of the last recorded fix, not the current time.
        finishFlightRecording(interrupted.lastPositionTimestampMillis)
    }

    /**
     * Runs on the main looper after the delay set in endFlight. It resets all per-flight state and
     * the auto-start detector, so the next fast fix can start a new flight.
     */
    private fun completeFlightEnd() {
        // A shutdown in the meantime already reset the flight, and its ending flag stays.
        if (!flightRunning) return
        publishTask?.cancel(false)
        publishTask = null
        testStopTask?.cancel(false)
        testStopTask = null
        mqttManager.setPublishingEnabled(false)
        flightRunning = false
        ending = false
        testMode = false
        stationarySinceElapsed = null
        captureStartPending = false
        flightStartedAtWallClockMillis = null
        flightDistanceMeters = 0.0
        lastFlightProgressPosition = null
        repository.setActiveFlightProgress(null)
        autoFlightStartDetector.reset()
        // Serwis GPS/MQTT pozostaje w tle; bez aktywnego lotu harmonogram
        // zamknie całą aplikację po 60 minutach.
        scheduleInactivityShutdown()
        updateNotification()
    }

    private fun scheduleInactivityShutdown() {
        // Cancelling first means at most one shutdown is ever pending. Nothing is scheduled while
        // a flight runs, is ending, or is persisted as active.
        cancelInactivityShutdown()
        if (flightRunning || ending || repository.current().settings.flightActive) return
        inactivityShutdownTask = scheduler.schedule({
            // The conditions are re-checked when the timer fires, because a flight may have begun
            // since it was scheduled.
            if (!flightRunning && !ending && !repository.current().settings.flightActive) {
                shutdownApplication()
            }
        }, INACTIVITY_SHUTDOWN_MINUTES, TimeUnit.MINUTES)
    }

    private fun cancelInactivityShutdown() {
        inactivityShutdownTask?.cancel(false)
        inactivityShutdownTask = null
    }

    private fun checkAutomaticLanding(speedKmh: Double) {
        // Test flights never land automatically.
        if (!flightRunning || ending || testMode) return
        val now = SystemClock.elapsedRealtime()
        val threshold = repository.current().settings.autoFlightStopSpeedKmh
        // Written as a negated >= so that a NaN speed also counts as below the threshold. For
        // example, with a 5 km/h threshold and slow fixes from t = 0, the first slow fix at or
        // after t = 60 s ends the flight, and any fix at or above the threshold resets the wait.
        if (!(speedKmh >= threshold)) {
            val started = stationarySinceElapsed
            if (started == null) {
                stationarySinceElapsed = now
            } else if (now - started >= AUTO_LANDING_RETENTION_MS) {
                endFlight()
            }
        } else {
            stationarySinceElapsed = null
        }
    }

    private fun publishCurrent(status: PilotStatus) {
        // Publishing happens only during a flight; once ending is set, only LANDED gets through.
        if (!flightRunning) return
        if (ending && status != PilotStatus.LANDED) return
        if (!FlightSessionPolicy.canPublishOwnPosition(flightRunning)) return
        val snapshot = repository.current()
        // Przy ukrytej własnej pozycji nie publikujemy żadnego statusu, także LANDED.
        if (snapshot.settings.hideOwnPosition) return
        val position = snapshot.ownPosition ?: return
        mqttManager.publish(
            PilotPosition(
                snapshot.settings.pilotId,
                snapshot.settings.pilotName,
                position.copy(timestampMillis = System.currentTimeMillis()),
                status,
                appVersion = "4.05",
                showOnLiveMap = snapshot.settings.showOnLiveMap
            )
        )
    }

    private fun shutdownApplication() {
        // ending is never cleared here, so later shutdown calls and auto-start are blocked for
        // good; a flight that is only ending (flightRunning still true) does not block it. LANDED
        // is published while flightRunning is still true, before the recording is finished and
        // the tasks are cancelled.
        if (ending && !flightRunning) return
        ending = true
        cancelInactivityShutdown()
        // Zatrzymaj wszystkie sygnały dźwiękowe niezależnie od tego, przez jakie wejście
        // polecenie zamknięcia aplikacji trafiło do usługi Foreground.
        stopService(Intent(this, GroupVoiceService::class.java))
        stopService(Intent(this, VoiceNavigationService::class.java))
        if (flightRunning) publishCurrent(PilotStatus.LANDED)
        finishFlightRecording()
        repository.setSessionState(false, false)
        publishTask?.cancel(false)
        publishTask = null
        testStopTask?.cancel(false)
        testStopTask = null
        demoTask?.cancel(false)
        demoTask = null
        locationTracker.stop()
        repository.setGpsActive(false)
        monitoring = false
        flightRunning = false
        flightStartedAtWallClockMillis = null
        flightDistanceMeters = 0.0
        lastFlightProgressPosition = null
        repository.setActiveFlightProgress(null)

        val completeShutdown = Runnable {
            mqttManager.shutdown()
            releaseServiceWakeLock()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Closing the app tasks is wrapped in runCatching, so a failure there still lets the
            // scheduler be shut down. shutdownNow comes last because this runnable normally runs
            // on that scheduler.
            runCatching {
                val activityManager = getSystemService(ActivityManager::class.java)
                activityManager.appTasks.forEach { it.finishAndRemoveTask() }
            }
            if (!scheduler.isShutdown) scheduler.shutdownNow()
        }
        // Zamknięcie następuje z krótkim opóźnieniem, o ile harmonogram jeszcze działa.
        if (scheduler.isShutdown) completeShutdown.run() else scheduler.schedule(completeShutdown, 650L, TimeUnit.MILLISECONDS)
    }

    /**
     * Refreshed every second; the list is cleared when demo pilots are disabled or there is no own
     * position yet.
     */
    private fun updateDemoPilots() {
        val snapshot = repository.current()
        val own = snapshot.ownPosition
        repository.setDemoPilots(
            if (snapshot.settings.demoPilotsEnabled && own != null) {
                DemoPilotSimulator.positionsAround(own)
            } else emptyList()
        )
    }

    /**
     * Neither publishes LANDED, finishes the recorder nor changes the persisted session state, so
     * a sticky restart can resume an active flight through beginFlight.
     */
    override fun onDestroy() {
        locationTracker.stop()
        testStopTask?.cancel(false)
        testStopTask = null
        cancelInactivityShutdown()
        releaseServiceWakeLock()
        mqttManager.setPublishingEnabled(false)
        if (!scheduler.isShutdown) scheduler.shutdownNow()
        monitoring = false
        flightRunning = false
        flightStartedAtWallClockMillis = null
        flightDistanceMeters = 0.0
        lastFlightProgressPosition = null
        repository.setActiveFlightProgress(null)
        super.onDestroy()
    }


    private fun acquireServiceWakeLock() {
        // The isHeld check avoids creating a second lock. Because it is not reference-counted, a
        // single release frees it. It is acquired without a timeout and held until
        // releaseServiceWakeLock runs on a GPS failure, at shutdown or in onDestroy.
        if (serviceWakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        serviceWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:location-monitoring"
        ).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseServiceWakeLock() {
        serviceWakeLock?.let { if (it.isHeld) it.release() }
        serviceWakeLock = null
    }

    private fun createNotificationChannel() {
        ActiveServiceNotification.createChannel(this)
    }

    /**
     * Built from the current repository snapshot each time, so every update shows the latest GPS
     * and flight state.
     */
    private fun buildNotification(): Notification = ActiveServiceNotification.build(this, repository.current())

    private fun updateNotification() {
        // No notification is posted before monitoring starts or after shutdown clears the flag.
        if (!monitoring) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        const val ACTION_START_MONITORING = "pl.allarix.action.START_MONITORING"
        const val ACTION_STOP_FLIGHT = "pl.allarix.action.STOP_FLIGHT"
        const val ACTION_START_AUTO_FLIGHT = "pl.allarix.action.START_AUTO_FLIGHT"
        const val ACTION_START_TEST_FLIGHT = "pl.allarix.action.START_TEST_FLIGHT"
        const val ACTION_SHUTDOWN_APPLICATION = "pl.allarix.action.SHUTDOWN_APPLICATION"
        private const val NOTIFICATION_ID = 1001
        private const val TEST_FLIGHT_DURATION_MINUTES = 10L
        private const val INACTIVITY_SHUTDOWN_MINUTES = 60L
        /**
         * The speed must stay below the stop threshold this long before a flight ends
         * automatically.
         */
        private const val AUTO_LANDING_RETENTION_MS = 60_000L
        /**
         * Pilots farther than this from the own position are not recorded.
         */
        private const val NEARBY_PILOT_RADIUS_METERS = 10_000.0
    }
}
