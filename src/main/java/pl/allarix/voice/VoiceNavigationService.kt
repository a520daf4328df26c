/*
 * Runs a foreground Polish voice assistant. Microphone PCM, or group-call PCM, feeds a local
 * wake-word recognizer. After a wake detection, a command recognizer turns one phrase into an
 * action and a spoken text-to-speech reply, then wake-word listening resumes. The command
 * recognizer is the platform SpeechRecognizer, or the video command recognizer while video is
 * active. A four-value phase field gates every callback in the order WAKE_WORD, COMMAND_ARMING,
 * COMMAND, SPEAKING, then back to WAKE_WORD. Work is serialized on one main-looper handler, where
 * delayed runnables provide timeouts, restarts, a 250 ms approach tick and a one-second health
 * check. While idle it speaks queued announcements, quick messages, nearby-pilot warnings and
 * landing-approach height callouts.
 */
package pl.allarix.voice

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import pl.allarix.airspace.AirspaceEvaluator
import pl.allarix.airspace.AirspaceFileStore
import pl.allarix.calculations.GeoMath
import pl.allarix.calculations.PilotRetentionPolicy
import pl.allarix.calculations.PilotRetentionState
import pl.allarix.data.FlightRepository
import pl.allarix.media.MediaAudioBus
import pl.allarix.media.TtsRecordingTap
import pl.allarix.media.VideoCommandRecognizer
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.LandingApproach
import pl.allarix.model.PilotStatus
import pl.allarix.model.QuickMessage
import pl.allarix.mqtt.AppMqttManager
import pl.allarix.persistence.SettingsStore
import pl.allarix.service.ActiveServiceNotification
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The service is its own RecognitionListener, but command recognizers reach these overrides only
 * through the wrapper built in createRecognizer. That wrapper drops callbacks from any recognizer
 * whose generation is no longer current.
 */
class VoiceNavigationService : Service(), RecognitionListener {
    /**
     * WAKE_WORD is the only phase that accepts wake audio and may start queued alerts or approach
     * callouts. COMMAND_ARMING is the gap between the ding and the start of recognition. COMMAND
     * owns a command recognizer. SPEAKING waits for one text-to-speech response to finish or time
     * out.
     */
    private enum class Phase { WAKE_WORD, COMMAND_ARMING, COMMAND, SPEAKING }

    private lateinit var repository: FlightRepository
    private lateinit var mqttManager: AppMqttManager
    private lateinit var airspaceFileStore: AirspaceFileStore
    /**
     * Every runnable, device callback and text-to-speech completion is posted here, so phase
     * changes happen in one order. The few fields marked volatile are the ones read from callbacks
     * that may run outside this handler.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var localWakeWordRecognizer: LocalWakeWordRecognizer? = null
    /**
     * Written by createRecognizer: it is true only when the Android 12+ on-device factory was
     * chosen and did not throw.
     */
    private var usesOnDeviceRecognizer = false

    @Volatile
    private var active = false

    @Volatile
    private var phase = Phase.WAKE_WORD
    /**
     * Set just before a deliberate cancel, so that onError swallows exactly one following error
     * instead of ending or retrying the command.
     */
    private var ignoreCancellationError = false
    private var audioRouteConfigured = false
    private lateinit var audioManager: AudioManager
    /**
     * Uptime deadline that is COMMAND_WAIT_MILLIS (10 s) after COMMAND begins. Before it, onError
     * retries a session with no speech; after it, onError ends the command.
     */
    private var commandDeadlineMillis = 0L
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    /**
     * A non-null value means an approach height callout is in flight. The text-to-speech listener
     * matches this id to route completion to finishApproachSpeech.
     */
    internal var approachUtteranceId: String? = null
    /**
     * A non-null value means a spoken response is in flight. It is matched in the progress
     * listener and cleared by the speech timeout, so that a late onDone for the same id is
     * ignored.
     */
    internal var activeUtteranceId: String? = null
    /**
     * Group-status announcements queued by onStartCommand. speakPendingVoiceAlertIfIdle speaks
     * them before messages and warnings.
     */
    private val pendingSystemAnnouncements = ArrayDeque<String>()
    private val pendingIncomingMessages = ArrayDeque<QuickMessage>()
    /**
     * Insertion-ordered ids of quick messages already queued. A repeated snapshot carrying the
     * same message is therefore spoken once; the set is capped at MAX_ANNOUNCED_MESSAGE_IDS by
     * evicting the oldest id.
     */
    private val announcedMessageIds = LinkedHashSet<String>()
    /**
     * FIFO of pilot warnings waiting to be spoken, with urgent entries taken first.
     */
    private val pendingPilotWarnings = ArrayDeque<PilotWarning>()
    /**
     * Holds exactly the contents of pendingPilotWarnings, for constant-time duplicate checks. The
     * two must always be added to and removed from together.
     */
    private val queuedPilotWarnings = LinkedHashSet<PilotWarning>()
    /**
     * Time, in wall-clock ms, that each pilot id last had a normal or urgent warning queued.
     * Entries are pruned to pilots currently in range and are used for the per-pilot rate limit.
     */
    private val lastPilotWarningAtMillis = mutableMapOf<String, Long>()
    private val lastUrgentPilotWarningAtMillis = mutableMapOf<String, Long>()
    /**
     * A non-null value marks an active repository subscription, so startVoiceNavigation never
     * subscribes twice.
     */
    private var unsubscribeRepository: (() -> Unit)? = null
    /**
     * Decides which height level, if any, to announce next for the approach. It is reset whenever
     * guidance disappears or the approach context changes.
     */
    private val approachAltitudeCallouts = LandingApproachAltitudeCallouts()

    /**
     * Watchdog posted 8 s after a callout is queued. A missing onDone therefore cannot leave
     * approachUtteranceId set forever, which would block all later callouts.
     */
    private val approachSpeechTimeoutRunnable = Runnable {
        stopApproachSpeech()
    }

    /**
     * Re-posts itself every 250 ms while active. The only way it stops is by returning when active
     * is false, or by the handler being cleared.
     */
    private val approachSpeechTickRunnable = object : Runnable {
        override fun run() {
            if (!active) return
            speakApproachIfAvailable()
            handler.postDelayed(this, 250)
        }
    }
    /**
     * Shared by response and approach ids so that every utterance id is unique. For example, after
     * two utterances the next response id ends in "_3".
     */
    private var utteranceSequence = 0L

    @Volatile
    private var groupAudioActive = false

    /**
     * Device add and remove events all reschedule this single runnable 600 ms ahead. A burst of
     * route changes therefore ends in one debounced recovery.
     */
    private val restartWakeWordForAudioDeviceChange = Runnable {
        recoverLocalWakeWordAudio(600)
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            scheduleWakeWordAudioRouteRefresh()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            scheduleWakeWordAudioRouteRefresh()
        }
    }

    /**
     * Listener on MediaAudioBus state. When group mode takes the microphone, local capture is
     * stopped at once on the calling thread; everything else is posted to the handler. A group
     * flip re-routes audio and switches the wake input. When video becomes active, capture is
     * restarted and any platform command recognizer is released and rescheduled after 150 ms, so
     * startListeningRunnable picks the video path.
     */
    private val recordingStateChanged: () -> Unit = {
        // Group mode owns the microphone, so the local wake-word capture is released.
        if (MediaAudioBus.groupActive) wakeWordAudioCapture?.stop()
        handler.post {
            val nextGroupState = MediaAudioBus.groupActive
            if (active && groupAudioActive != nextGroupState) {
                groupAudioActive = nextGroupState
                CommunicationAudioRoute.ensure()
                switchWakeWordInput()
            }
            if (active && MediaAudioBus.videoActive) {
                ensureAudioRoute()
                if (!groupAudioActive) {
                    wakeWordAudioCapture?.start(preferredBluetoothInputDevice())
                }
                if (phase == Phase.COMMAND && !VideoCommandRecognizer.active) {
                    releaseCommandRecognizer()
                    // The release also removed both timeouts; they are posted again so a command
                    // that hears nothing still ends and wake listening returns.
                    handler.postDelayed(
                        commandTimeoutRunnable,
                        (commandDeadlineMillis - SystemClock.uptimeMillis()).coerceAtLeast(0L)
                    )
                    handler.postDelayed(commandHardTimeoutRunnable, COMMAND_HARD_TIMEOUT_MILLIS)
                    scheduleListening(150)
                }
            }
        }
    }
    /**
     * Runs only in COMMAND. Without video, it creates the platform recognizer on demand and starts
     * free-form Polish recognition that prefers offline mode and returns partial results and up to
     * five alternatives. With video or the video recognizer active, it keeps the shared capture
     * running and feeds each phrase from the video recognizer into handleRecognizedPhrases as a
     * final result.
     */
    private val startListeningRunnable = Runnable {
        if (!active || phase != Phase.COMMAND) return@Runnable
        ensureAudioRoute()
        if (!MediaAudioBus.videoActive && !VideoCommandRecognizer.active) {
            // Creation is attempted only when no recognizer exists. If it fails, the command ends
            // and wake listening returns.
            if (recognizer == null && !createRecognizer()) {
                sendEvent(EVENT_ERROR, "Nie można uruchomić rozpoznawania mowy")
                finishCommandWithoutText("Rozpoznawanie komendy nie jest dostępne")
                return@Runnable
            }
            // Cleared so that a genuine error from this new session is handled and not mistaken
            // for an earlier deliberate cancel.
            ignoreCancellationError = false
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE_POLISH)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LANGUAGE_POLISH)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
            }
            // If startListening throws, recreateRecognizerSoon destroys the recognizer and retries
            // after RECOGNIZER_RECREATE_DELAY_MILLIS.
            try {
                recognizer?.startListening(intent)
            } catch (error: Throwable) {
                recreateRecognizerSoon()
            }
            return@Runnable
        }
        if (!groupAudioActive) wakeWordAudioCapture?.start(preferredBluetoothInputDevice())
        // The phrase callback checks active and phase because it can fire after the command has
        // already ended or moved to SPEAKING.
        val videoStarted = VideoCommandRecognizer.start { phrase ->
            if (active && phase == Phase.COMMAND) {
                handleRecognizedPhrases(
                    Bundle().apply {
                        putStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION,
                            arrayListOf(phrase)
                        )
                    },
                    final = true
                )
            }
        }
        // A false return means the video command recognizer could not start, so the command is
        // abandoned and wake listening resumes.
        if (!videoStarted) {
            sendEvent(EVENT_ERROR, "Polskie komendy do filmu nie są jeszcze gotowe")
            finishCommandWithoutText("Poczekaj na przygotowanie komend do nagrania")
        }
    }
    /**
     * Soft timeout, posted COMMAND_WAIT_MILLIS after COMMAND begins. It does nothing once speech
     * has started, because onBeginningOfSpeech removes it. The flag is set before cancel so the
     * cancellation error does not finish the command a second time.
     */
    private val commandTimeoutRunnable = Runnable {
        if (!active || phase != Phase.COMMAND || commandSpeechStarted) return@Runnable
        ignoreCancellationError = true
        recognizer?.cancel()
        finishCommandWithoutText("Nie usłyszano komendy", EVENT_COMMAND_TIMEOUT)
    }
    private var commandSpeechStarted = false

    /**
     * Hard deadline, 25 s from wake detection. It covers both arming and command phases and
     * ignores commandSpeechStarted, so a recognizer that hears speech but never returns results
     * cannot hold the command forever.
     */
    private val commandHardTimeoutRunnable = Runnable {
        if (active && (phase == Phase.COMMAND || phase == Phase.COMMAND_ARMING)) {
            Log.w("FindMeVoice", "command deadline reached; restoring wake input")
            finishCommandWithoutText("Nie rozpoznano komendy", EVENT_COMMAND_TIMEOUT)
        }
    }

    /**
     * Fires when a response outlives the deadline set in speakResponse. activeUtteranceId is
     * cleared before stop(), so a later onDone for that id no longer matches and cannot finish the
     * response twice.
     */
    private val speechTimeoutRunnable = Runnable {
        if (active && phase == Phase.SPEAKING) {
            Log.w("FindMeVoice", "speech deadline reached; restoring wake input")
            activeUtteranceId = null
            textToSpeech?.stop()
            finishSpokenResponse()
        }
    }

    /**
     * Starts wake-word listening. During a phone call, it keeps deferring itself
     * by LOCAL_WAKE_RESTART_DELAY_MILLIS. Otherwise it stamps the start time, reuses or lazily
     * creates the wake recognizer, and attaches exactly one PCM source: the group bridge or the
     * local capture. If local capture cannot start, the recognizer is stopped and the whole start
     * is retried after 1.5 s.
     */
    private val localWakeRestartRunnable = Runnable {
        if (!active || phase != Phase.WAKE_WORD) return@Runnable
        if (audioManager.mode == AudioManager.MODE_IN_CALL) {
            startLocalWakeWordListening(LOCAL_WAKE_RESTART_DELAY_MILLIS)
            return@Runnable
        }
        wakeListeningStartedAtMillis = SystemClock.elapsedRealtime()
        lastWakeAudioFrameAtMillis = 0L
        // The recognizer is built once and kept across restarts. Its callbacks check phase because
        // they may arrive after a wake or a stop.
        val wakeRecognizer = localWakeWordRecognizer ?: LocalWakeWordRecognizer(
            context = applicationContext,
            onReady = {
                if (active && phase == Phase.WAKE_WORD) {
                    sendEvent(
                        EVENT_MODE,
                        "Nawigacja głosowa aktywna — lokalne hasło FINDME"
                    )
                    updateNotification("Lokalnie oczekuję na hasło FINDME")
                }
            },
            onWake = {
                if (active && phase == Phase.WAKE_WORD) activateCommandListening()
            },
            onError = { message ->
                if (active && phase == Phase.WAKE_WORD) {
                    sendEvent(EVENT_ERROR, message)
                    updateNotification("Ponawiam lokalny nasłuch FINDME")
                    startLocalWakeWordListening(LOCAL_WAKE_RESTART_DELAY_MILLIS)
                }
            }
        ).also { localWakeWordRecognizer = it }
        // In group mode, local capture is stopped and group PCM is routed through the bridge,
        // tagged fromGroup so acceptWakeAudio accepts it.
        if (groupAudioActive) {
            wakeWordAudioCapture?.stop()
            GroupVoiceAudioBridge.setConsumer { pcm ->
                acceptWakeAudio(pcm, fromGroup = true)
            }
        } else {
            // In local mode, the bridge consumer is detached so group frames cannot reach the
            // recognizer.
            GroupVoiceAudioBridge.setConsumer(null)
            ensureAudioRoute()
        }
        wakeRecognizer.startListening(externalAudio = true)
        if (!groupAudioActive) {
            val captureStarted = wakeWordAudioCapture
                ?.start(preferredBluetoothInputDevice()) == true
            if (!captureStarted) {
                wakeRecognizer.stopListening()
                sendEvent(
                    EVENT_ERROR,
                    "Nie można uruchomić ciągłego nasłuchu mikrofonu"
                )
                updateNotification("Ponawiam nasłuch mikrofonu")
                startLocalWakeWordListening(LOCAL_WAKE_RESTART_DELAY_MILLIS)
            }
        }
    }
    /**
     * Created in onCreate. Its PCM goes to acceptWakeAudio as local audio, and its errors trigger
     * a debounced recovery, but only in local WAKE_WORD mode. The video command path restarts this
     * same capture.
     */
    private var wakeWordAudioCapture: BluetoothVoiceInputCapture? = null
    /**
     * Receives started and finished notifications from the text-to-speech progress listener for
     * every utterance, whether response or callout.
     */
    internal val recordingTts = TtsRecordingTap("navigation")
    private var toneGenerator: ToneGenerator? = null
    /**
     * Run once by finishSpokenResponse after the reply has been spoken. JoinGroup uses it to
     * connect after the confirmation; DisconnectGroup and stopVoiceNavigation clear it.
     */
    private var pendingAfterSpeechAction: (() -> Unit)? = null
    /**
     * elapsedRealtime time at which wake listening last started. stopWakeWordListening zeroes it,
     * and the health policy uses it with the model-preparation grace period.
     */
    private var wakeListeningStartedAtMillis = 0L

    @Volatile
    private var lastWakeAudioFrameAtMillis = 0L
    /**
     * Uses the uptime clock, unlike the other timestamps, and is compared only with
     * SystemClock.uptimeMillis in recoverLocalWakeWordAudio.
     */
    private var lastLocalAudioRecoveryAtMillis = 0L
    private var lastVoiceDiagnosticsAtMillis = 0L
    /**
     * Incremented by createRecognizer and releaseCommandRecognizer. For example, a recognizer
     * created at generation 3 is released, which moves the counter to 4. Its late onResults then
     * compares 3 with 4 and is dropped.
     */
    private var commandRecognizerGeneration = 0L
    /**
     * Runs every second while active. It logs diagnostics at most once per 15 s. In WAKE_WORD
     * outside a phone call, it either resyncs a changed group state or, if the policy
     * reports stalled input, restarts audio. No stall is declared during the 15 s
     * model-preparation grace or while group audio is not yet connected.
     */
    private val voiceHealthCheckRunnable = object : Runnable {
        override fun run() {
            if (!active) return
            val diagnosticsNow = SystemClock.elapsedRealtime()
            if (
                diagnosticsNow - lastVoiceDiagnosticsAtMillis >= 15_000L
            ) {
                lastVoiceDiagnosticsAtMillis = diagnosticsNow
                VoiceDiagnostics.log(
                    "voice-health phase=${phase} group=${groupAudioActive} " +
                        "route=${wakeWordAudioCapture?.routedInputType} " +
                        localWakeWordRecognizer?.diagnostics()
                )
            }
            // Checks are skipped during a phone call and outside WAKE_WORD, because wake audio
            // is intentionally stopped in those states.
            if (phase == Phase.WAKE_WORD && audioManager.mode != AudioManager.MODE_IN_CALL) {
                val actualGroupState = MediaAudioBus.groupActive
                if (actualGroupState != groupAudioActive) {
                    groupAudioActive = actualGroupState
                    CommunicationAudioRoute.ensure()
                    switchWakeWordInput()
                } else {
                    val wakeRecognizer = localWakeWordRecognizer
                    val now = SystemClock.elapsedRealtime()
                    val recognizerStartupGraceActive =
                        wakeRecognizer?.isPreparing() == true &&
                            now - wakeListeningStartedAtMillis <
                            MODEL_PREPARE_GRACE_MILLIS
                    // The group service state is compared as a plain string; only "connected"
                    // counts as ready here.
                    val groupServiceState = GroupVoiceService.currentState
                    val groupAudioConnecting =
                        groupAudioActive && groupServiceState != "connected"
                    if (
                        !recognizerStartupGraceActive &&
                        !groupAudioConnecting &&
                            VoiceInputHealthPolicy.isStalled(
                            nowMillis = now,
                            startedAtMillis =
                                wakeListeningStartedAtMillis,
                            lastFrameAtMillis =
                                lastWakeAudioFrameAtMillis,
                            lastProcessedAtMillis =
                                wakeRecognizer?.lastProcessedAudioAtMillis
                                    ?: 0L,
                            lastProcessedCapturedAtMillis =
                                wakeRecognizer?.lastProcessedAudioCapturedAtMillis
                                    ?: 0L
                        )
                    ) {
                        Log.w(
                            "FindMeVoice",
                            "wake input stalled group=$groupAudioActive"
                        )
                        // For a group stall, the group service is asked to recover its audio and
                        // wake listening is restarted 350 ms later. For a local stall, the
                        // debounced local recovery is used.
                        if (groupAudioActive) {
                            startService(
                                Intent(
                                    this@VoiceNavigationService,
                                    GroupVoiceService::class.java
                                ).setAction("pl.allarix.voice.group.RECOVER_AUDIO")
                            )
                            stopWakeWordListening()
                            startLocalWakeWordListening(350L)
                        } else {
                            recoverLocalWakeWordAudio(
                                LOCAL_WAKE_RESTART_DELAY_MILLIS
                            )
                        }
                    }
                }
            }
            handler.postDelayed(
                this,
                VOICE_HEALTH_INTERVAL_MILLIS
            )
        }
    }

    /**
     * Sets up long-lived objects but does not start listening; onStartCommand does that. The tone
     * generator can fail to construct, in which case it stays null and the ding is skipped.
     * Text-to-speech initializes asynchronously, so responses spoken before it is ready report an
     * error instead.
     */
    override fun onCreate() {
        super.onCreate()
        VoiceDiagnostics.initialize(applicationContext)
        VoiceDiagnostics.log("voice-service-create version=4.05")
        repository = FlightRepository.get(applicationContext)
        mqttManager = AppMqttManager.get(applicationContext)
        airspaceFileStore = AirspaceFileStore(applicationContext)
        audioManager = getSystemService(AudioManager::class.java)
        wakeWordAudioCapture = BluetoothVoiceInputCapture(
            onPcm = { pcm ->
                acceptWakeAudio(pcm, fromGroup = false)
            },
            onError = { message ->
                handler.post {
                    if (active && phase == Phase.WAKE_WORD && !groupAudioActive) {
                        sendEvent(EVENT_ERROR, message)
                        recoverLocalWakeWordAudio(
                            LOCAL_WAKE_RESTART_DELAY_MILLIS
                        )
                    }
                }
            }
        )
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler)
        toneGenerator = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
        } catch (error: Throwable) {
            null
        }
        MediaAudioBus.listenState(recordingStateChanged)
        initializeTextToSpeech()
        createNotificationChannel()
    }

    /**
     * Group audio actions are applied first, whatever the setting. ACTION_STOP then stops. Any
     * action other than ACTION_START, including a null intent on sticky restart, stops the service
     * when the setting is disabled. Missing microphone permission also stops it.
     * ACTION_LISTEN_COMMAND is ignored while a command or response is running. Otherwise the
     * service goes foreground and starts if idle, may jump straight to command listening, and
     * queues any announcement.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a missing extra, yields an empty string, which the isNotBlank check
        // further down ignores.
        val groupStatusAnnouncement =
            if (intent?.action == ACTION_GROUP_STATUS_ANNOUNCEMENT) {
                intent.getStringExtra(EXTRA_GROUP_ANNOUNCEMENT).orEmpty()
            } else {
                ""
            }
        when (intent?.action) {
            ACTION_GROUP_AUDIO_ACTIVE -> {
                // The bus state decides whether group audio is really active.
                groupAudioActive = MediaAudioBus.groupActive
                // Group audio now feeds the wake recognizer, so the local capture is stopped
                // before the input is switched.
                wakeWordAudioCapture?.stop()
                CommunicationAudioRoute.ensure()
                if (active) switchWakeWordInput()
            }
            ACTION_GROUP_AUDIO_INACTIVE -> {
                // Local input resumes: the communication route is re-ensured and wake listening is
                // moved back to the local capture.
                groupAudioActive = false
                if (active) startCommunicationKeepAlive()
                if (active) switchWakeWordInput()
            }
        }
        if (intent?.action == ACTION_STOP) {
            stopVoiceNavigation()
            return START_NOT_STICKY
        }
        val enabled = SettingsStore(applicationContext).load().voiceNavigationEnabled
        if (intent?.action != ACTION_START && !enabled) {
            stopVoiceNavigation()
            return START_NOT_STICKY
        }
        if (
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            sendEvent(EVENT_ERROR, "Brak dostępu do mikrofonu")
            stopVoiceNavigation()
            return START_NOT_STICKY
        }
        // A running command or response is left untouched, and the service is still kept sticky.
        if (intent?.action == ACTION_LISTEN_COMMAND && active && phase != Phase.WAKE_WORD) {
            return START_STICKY
        }
        // Called on every accepted start, which also resets the notification text to waiting for
        // the wake word.
        startForeground(NOTIFICATION_ID, buildNotification("Oczekuję na hasło FINDME"))
        if (!active) {
            startVoiceNavigation()
        }
        // This has no effect unless the phase is WAKE_WORD, so a duplicate request cannot restart
        // a command in progress.
        if (intent?.action == ACTION_LISTEN_COMMAND) {
            activateCommandListening()
        }
        if (groupStatusAnnouncement.isNotBlank()) {
            pendingSystemAnnouncements.addLast(groupStatusAnnouncement)
            speakPendingVoiceAlertIfIdle()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * active is cleared first so that any callback still arriving bails out. Clearing the handler
     * removes the tick, the health check and all timeouts. If GPS tracking is still active, the
     * shared notification is posted again after the foreground detach so that it stays visible.
     */
    override fun onDestroy() {
        MediaAudioBus.unlistenState(recordingStateChanged)
        active = false
        stopApproachSpeech()
        handler.removeCallbacksAndMessages(null)
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
        stopWakeWordListening()
        wakeWordAudioCapture = null
        localWakeWordRecognizer?.close()
        localWakeWordRecognizer = null
        GroupVoiceAudioBridge.setConsumer(null)
        unsubscribeRepository?.invoke()
        unsubscribeRepository = null
        pendingIncomingMessages.clear()
        announcedMessageIds.clear()
        clearPilotWarningState()
        toneGenerator?.release()
        toneGenerator = null
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        textToSpeechReady = false
        resumeGroupAudioAfterAssistant()
        runCatching {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        }
        VideoCommandRecognizer.stop()
        MediaAudioBus.navigationActive = false
        releaseAudioRoute()
        ActiveServiceNotification.setVoiceStatus(null)
        stopForeground(STOP_FOREGROUND_DETACH)
        if (::repository.isInitialized && repository.current().gpsActive) {
            ActiveServiceNotification.post(this, repository.current())
        }
        super.onDestroy()
    }

    /**
     * The audio route is acquired before the navigation flag is published. The repository
     * subscription is made only once. Each repeating runnable is removed before being posted, so a
     * second start cannot double its rate. The keep-alive is started only for local input.
     */
    private fun startVoiceNavigation() {
        configureAudioRoute()
        MediaAudioBus.navigationActive = true
        active = true
        phase = Phase.WAKE_WORD
        groupAudioActive = MediaAudioBus.groupActive
        mqttManager.ensureStarted(repository.current().settings.pilotId)
        if (unsubscribeRepository == null) {
            unsubscribeRepository = repository.subscribe { snapshot ->
                snapshot.incomingQuickMessage?.let(::queueIncomingQuickMessage)
                evaluatePilotWarnings(snapshot)
            }
        }
        handler.removeCallbacks(approachSpeechTickRunnable)
        handler.post(approachSpeechTickRunnable)
        handler.removeCallbacks(voiceHealthCheckRunnable)
        handler.postDelayed(
            voiceHealthCheckRunnable,
            VOICE_HEALTH_INTERVAL_MILLIS
        )
        if (!groupAudioActive) startCommunicationKeepAlive()
        sendEvent(EVENT_MODE, "Przygotowuję lokalne hasło FINDME")
        updateNotification("Przygotowuję lokalne hasło FINDME")
        startLocalWakeWordListening()
    }

    /**
     * All wake starts share one pending runnable, and reposting replaces it, so the latest delay
     * wins. For example, a pending 1500 ms retry followed by a 350 ms input switch leaves only the
     * 350 ms start.
     */
    private fun startLocalWakeWordListening(delayMillis: Long = 0) {
        handler.removeCallbacks(localWakeRestartRunnable)
        handler.postDelayed(localWakeRestartRunnable, delayMillis)
    }

    /**
     * A change of input aborts a command in progress, restarts wake listening 350 ms later when
     * idle, and leaves SPEAKING alone because finishSpokenResponse restarts listening when speech
     * ends.
     */
    private fun switchWakeWordInput() {
        if (!active) return
        Log.i("FindMeVoice", "input switch group=$groupAudioActive phase=$phase")
        when (phase) {
            Phase.COMMAND,
            Phase.COMMAND_ARMING -> {
                // Abort the running command and return to wake-word listening.
                finishCommandWithoutText("Zmieniono źródło mikrofonu", EVENT_MODE)
            }
            Phase.WAKE_WORD -> {
                stopWakeWordListening()
                startLocalWakeWordListening(GROUP_AUDIO_SWITCH_DELAY_MILLIS)
            }
            Phase.SPEAKING -> Unit
        }
    }

    /**
     * Frames are dropped unless the service is in WAKE_WORD and the frame's source matches the
     * current mode. For example, a local frame still arriving after group mode began is ignored.
     * Each accepted frame refreshes the timestamp that the stall policy reads.
     */
    private fun acceptWakeAudio(pcm: ByteArray, fromGroup: Boolean) {
        if (
            !active ||
            phase != Phase.WAKE_WORD ||
            fromGroup != groupAudioActive ||
            pcm.isEmpty()
        ) {
            return
        }
        lastWakeAudioFrameAtMillis = SystemClock.elapsedRealtime()
        localWakeWordRecognizer?.acceptExternalPcm16(pcm)
    }

    /**
     * Only local WAKE_WORD outside a phone call qualifies. Calls within 1000 ms of the
     * previous recovery are dropped; for example, a device removal at t=0 recovers, and a capture
     * error at t=400 is ignored.
     */
    private fun recoverLocalWakeWordAudio(delayMillis: Long) {
        if (!active || phase != Phase.WAKE_WORD || groupAudioActive) return
        if (audioManager.mode == AudioManager.MODE_IN_CALL) return
        val now = SystemClock.uptimeMillis()
        if (now - lastLocalAudioRecoveryAtMillis < LOCAL_AUDIO_RECOVERY_DEBOUNCE_MILLIS) {
            return
        }
        lastLocalAudioRecoveryAtMillis = now
        updateNotification("Przywracam nasłuch FINDME")
        stopWakeWordListening()
        ensureAudioRoute()
        startCommunicationKeepAlive()
        startLocalWakeWordListening(delayMillis)
    }

    /**
     * Always cancels any pending start and detaches the group consumer. The local capture keeps
     * running only while active, in local mode, with video or the video recognizer using it. In
     * every other case it is stopped.
     */
    private fun stopWakeWordListening() {
        handler.removeCallbacks(localWakeRestartRunnable)
        wakeListeningStartedAtMillis = 0L
        lastWakeAudioFrameAtMillis = 0L
        GroupVoiceAudioBridge.setConsumer(null)
        if (
            !active ||
            groupAudioActive ||
            MediaAudioBus.groupActive ||
            (!MediaAudioBus.videoActive && !VideoCommandRecognizer.active)
        ) {
            wakeWordAudioCapture?.stop()
        }
        localWakeWordRecognizer?.stopListening()
    }

    private fun scheduleWakeWordAudioRouteRefresh() {
        handler.removeCallbacks(restartWakeWordForAudioDeviceChange)
        handler.postDelayed(
            restartWakeWordForAudioDeviceChange,
            AUDIO_DEVICE_CHANGE_DELAY_MILLIS
        )
    }

    /**
     * Only re-ensures the communication route. It does nothing when inactive or already in
     * communication mode.
     */
    private fun startCommunicationKeepAlive() {
        if (!active || audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) return
        ensureAudioRoute()
    }

    /**
     * The generation is bumped before the old recognizer is destroyed, so its late callbacks are
     * dropped. On Android 12+ the on-device recognizer is preferred; if creation throws, the
     * default factory is tried. Returns false when recognition is unavailable or both factories
     * fail. Only beginning-of-speech, partial results, results and errors are forwarded.
     */
    private fun createRecognizer(): Boolean {
        val generation = ++commandRecognizerGeneration
        recognizer?.destroy()
        recognizer = null
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return false
        recognizer = runCatching {
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(this)
            ) {
                usesOnDeviceRecognizer = true
                SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
            } else {
                usesOnDeviceRecognizer = false
                SpeechRecognizer.createSpeechRecognizer(this)
            }
        }.getOrElse {
            usesOnDeviceRecognizer = false
            runCatching { SpeechRecognizer.createSpeechRecognizer(this) }.getOrNull()
        }
        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() {
                if (generation == commandRecognizerGeneration) this@VoiceNavigationService.onBeginningOfSpeech()
            }
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) {
                if (generation == commandRecognizerGeneration) this@VoiceNavigationService.onPartialResults(partialResults)
            }
            override fun onResults(results: Bundle?) {
                if (generation == commandRecognizerGeneration) this@VoiceNavigationService.onResults(results)
            }
            override fun onError(error: Int) {
                if (generation == commandRecognizerGeneration) this@VoiceNavigationService.onError(error)
            }
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        return recognizer != null
    }

    /**
     * Uses the same single-pending pattern as wake starts: a new schedule replaces any earlier
     * one.
     */
    private fun scheduleListening(delayMillis: Long) {
        handler.removeCallbacks(startListeningRunnable)
        handler.postDelayed(startListeningRunnable, delayMillis)
    }

    override fun onReadyForSpeech(params: Bundle?) = Unit

    /**
     * Once speech begins, the soft timeout is removed and onError stops retrying, so a later error
     * ends the command as not recognized.
     */
    override fun onBeginningOfSpeech() {
        if (phase == Phase.COMMAND) {
            commandSpeechStarted = true
            handler.removeCallbacks(commandTimeoutRunnable)
        }
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    /**
     * Partial results are forwarded but ignored by handleRecognizedPhrases; only final results
     * act.
     */
    override fun onPartialResults(partialResults: Bundle?) =
        handleRecognizedPhrases(partialResults, final = false)

    override fun onResults(results: Bundle?) =
        handleRecognizedPhrases(results, final = true)

    /**
     * Takes the first non-blank trimmed phrase and acts only in COMMAND. The quick-message
     * processor is tried first. If it does not apply, navigation processing runs; airspace is
     * evaluated only when the phrase has airspace intent and an own position is known. A failed
     * airspace file load passes null to the evaluator. The final reply is sent as an event and
     * spoken, which moves the phase to SPEAKING.
     */
    private fun handleRecognizedPhrases(results: Bundle?, final: Boolean) {
        val phrases = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            .orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        when (phase) {
            Phase.WAKE_WORD,
            Phase.COMMAND_ARMING,
            Phase.SPEAKING -> Unit
            Phase.COMMAND -> {
                // Returning here leaves the recognizer running until a final result arrives.
                if (!final) return
                val command = phrases.firstOrNull()
                // A final result with no usable phrase ends the command as not recognized.
                if (command == null) {
                    finishCommandWithoutText("Nie rozpoznano komendy")
                    return
                }
                handler.removeCallbacks(commandTimeoutRunnable)
                sendEvent(EVENT_COMMAND, command)
                val messageCommand = VoiceQuickMessageCommandProcessor.process(
                    command,
                    repository.current()
                )
                val response = when (messageCommand) {
                    VoiceQuickMessageCommandResult.NotApplicable -> {
                        val snapshot = repository.current()
                        val airspace = if (
                            VoiceNavigationCommandProcessor
                                .containsAirspaceIntent(command)
                        ) {
                            snapshot.ownPosition?.let { position ->
                                AirspaceEvaluator.evaluate(
                                    runCatching { airspaceFileStore.load() }.getOrNull(),
                                    position.latitude,
                                    position.longitude,
                                    position.altitudeMeters,
                                    snapshot.settings.airspaceUseMeters
                                )
                            }
                        } else {
                            null
                        }
                        val result = VoiceNavigationCommandProcessor.process(
                            command = command,
                            snapshot = snapshot,
                            airspace = airspace,
                            groupVoiceActive =
                                groupAudioActive ||
                                    GroupVoiceService.currentState !=
                                    "disconnected"
                        )
                        // The target is changed only when the processor selected a place different
                        // from the current one.
                        result.selectedPlaceId?.takeIf { it != snapshot.settings.selectedTargetId }?.let {
                            repository.selectTarget(it)
                        }
                        // Text returned by the action, for example from camera control, replaces
                        // the processor's own response.
                        applyVoiceAction(result.action) ?: result.response
                    }
                    is VoiceQuickMessageCommandResult.Rejected -> messageCommand.response
                    is VoiceQuickMessageCommandResult.Ready -> {
                        // A false return from sendQuickMessage produces the offline reply instead
                        // of a confirmation.
                        val sent = mqttManager.sendQuickMessage(
                            target = messageCommand.pilot,
                            text = messageCommand.text
                        )
                        if (sent) {
                            "Wiadomość do pilota ${messageCommand.pilot.pilotName} została wysłana."
                        } else {
                            "Nie udało się wysłać wiadomości do " +
                                "${messageCommand.pilot.pilotName}. Serwer jest offline."
                        }
                    }
                }
                sendEvent(EVENT_RESPONSE, response)
                speakResponse(response)
            }
        }
    }

    /**
     * Only camera control can supply its own spoken text; every other action changes repository or
     * group-service state and returns null. View-mode and scale changes turn map positioning on
     * first. The warning toggle keeps the stored distances and intervals and applies the same
     * enabled value to normal and urgent warnings.
     */
    private fun applyVoiceAction(action: VoiceNavigationAction): String? =
        when (action) {
            VoiceNavigationAction.None -> null
            is VoiceNavigationAction.ControlCamera ->
                CameraVoiceControl.execute(action.command)
            is VoiceNavigationAction.SetApproachVoiceEnabled -> {
                repository.setLandingApproachVoiceEnabled(action.enabled)
                null
            }

            is VoiceNavigationAction.SetViewMode -> {
                repository.setMapPositioningEnabled(true)
                repository.setViewMode(action.mode)
                null
            }
            is VoiceNavigationAction.SetMapScale -> {
                repository.setMapPositioningEnabled(true)
                repository.setRadarScale(action.scale)
                null
            }
            is VoiceNavigationAction.SetPilotWarningsEnabled -> {
                val settings = repository.current().settings
                repository.updateVoicePilotWarningSettings(
                    enabled = action.enabled,
                    distanceMeters =
                        settings.voicePilotWarningDistanceMeters,
                    intervalSeconds =
                        settings.voicePilotWarningIntervalSeconds,
                    urgentEnabled = action.enabled,
                    urgentDistanceMeters =
                        settings.voiceUrgentPilotWarningDistanceMeters,
                    urgentIntervalSeconds =
                        settings.voiceUrgentPilotWarningIntervalSeconds
                )
                null
            }
            VoiceNavigationAction.DisconnectGroup -> {
                // Any deferred join is dropped, and group state is cleared locally at once, so the
                // following response is spoken without waiting for group audio.
                pendingAfterSpeechAction = null
                startService(
                    Intent(this, GroupVoiceService::class.java)
                        .setAction(
                            "pl.allarix.voice.group.DISCONNECT"
                        )
                )
                groupAudioActive = false
                GroupVoiceAudioBridge.setConsumer(null)
                null
            }
            is VoiceNavigationAction.JoinGroup -> {
                // Deferred until finishSpokenResponse, so the connection starts only after the
                // reply has been spoken. On Android O+ it uses a foreground-service start.
                pendingAfterSpeechAction = {
                    val intent = Intent(
                        this,
                        GroupVoiceService::class.java
                    ).setAction(
                        "pl.allarix.voice.group.CONNECT"
                    ).putExtra(
                        "group_name",
                        action.groupName
                    ).putExtra(
                        "pilot_id",
                        action.pilotId
                    ).putExtra(
                        "pilot_name",
                        action.pilotName
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                }
                null
            }
        }

    /**
     * Acts only from WAKE_WORD. It enters COMMAND_ARMING, arms the 25 s hard timeout, stops wake
     * input, pauses group audio and dings. After 350 ms, or 700 ms with group audio, it enters
     * COMMAND, sets the 10 s deadline and soft timeout, and starts listening. The delayed lambda
     * cannot be removed by reference, so it checks that the phase is still COMMAND_ARMING.
     */
    private fun activateCommandListening() {
        if (phase != Phase.WAKE_WORD) return
        stopApproachSpeech()
        phase = Phase.COMMAND_ARMING
        Log.i("FindMeVoice", "wake detected group=$groupAudioActive")
        handler.removeCallbacks(commandHardTimeoutRunnable)
        handler.postDelayed(commandHardTimeoutRunnable, COMMAND_HARD_TIMEOUT_MILLIS)
        commandSpeechStarted = false
        stopWakeWordListening()
        prepareGroupAudioForAssistant()
        updateNotification("FINDME — słucham komendy")
        sendEvent(EVENT_WAKE_WORD, "FINDME — mów komendę")
        playDing()
        handler.postDelayed({
            if (!active || phase != Phase.COMMAND_ARMING) return@postDelayed
            phase = Phase.COMMAND
            commandDeadlineMillis = SystemClock.uptimeMillis() + COMMAND_WAIT_MILLIS
            handler.removeCallbacks(commandTimeoutRunnable)
            handler.postDelayed(commandTimeoutRunnable, COMMAND_WAIT_MILLIS)
            scheduleListening(0)
        }, if (groupAudioActive) GROUP_COMMAND_LISTEN_DELAY_MILLIS else COMMAND_LISTEN_DELAY_MILLIS)
    }

    /**
     * Clears both timeouts, releases the recognizer and returns to WAKE_WORD before any alert is
     * considered. If an alert starts speaking, group audio stays paused. Otherwise group audio
     * resumes and wake listening restarts after 800 ms.
     */
    private fun finishCommandWithoutText(message: String, event: String = EVENT_ERROR) {
        handler.removeCallbacks(commandTimeoutRunnable)
        handler.removeCallbacks(commandHardTimeoutRunnable)
        playDing()
        sendEvent(event, message)
        releaseCommandRecognizer()
        phase = Phase.WAKE_WORD
        if (!speakPendingVoiceAlertIfIdle()) {
            resumeGroupAudioAfterAssistant()
            updateNotification("Oczekuję na hasło FINDME")
            startLocalWakeWordListening(COMMAND_COMPLETE_DELAY_MILLIS)
        }
    }

    /**
     * The generation is bumped and the ignore flag set before cancel, so neither callbacks from
     * this recognizer nor its cancellation error can affect later phases. Pending listen and
     * timeout runnables are also removed.
     */
    private fun releaseCommandRecognizer() {
        VideoCommandRecognizer.stop()
        commandRecognizerGeneration++
        handler.removeCallbacks(startListeningRunnable)
        handler.removeCallbacks(commandTimeoutRunnable)
        handler.removeCallbacks(commandHardTimeoutRunnable)
        ignoreCancellationError = true
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * One flagged error is swallowed. Errors in ARMING or SPEAKING are ignored. In COMMAND, an
     * error before any speech and before the deadline retries after 150 ms, or recreates the
     * recognizer after a client, busy or disconnected error; for example, a no-match at 4 s
     * retries, while one at 10.2 s ends as a timeout. After speech has started, any error ends the
     * command as not recognized.
     */
    override fun onError(error: Int) {
        if (!active) return
        if (ignoreCancellationError) {
            ignoreCancellationError = false
            return
        }
        if (phase == Phase.COMMAND_ARMING || phase == Phase.SPEAKING) return
        if (phase == Phase.COMMAND) {
            if (!commandSpeechStarted && SystemClock.uptimeMillis() < commandDeadlineMillis) {
                when (error) {
                    SpeechRecognizer.ERROR_CLIENT,
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                    SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> recreateRecognizerSoon()
                    else -> scheduleListening(COMMAND_RETRY_DELAY_MILLIS)
                }
            } else {
                val speechTimedOut = !commandSpeechStarted
                finishCommandWithoutText(
                    if (speechTimedOut) "Nie usłyszano komendy" else "Nie rozpoznano komendy",
                    if (speechTimedOut) EVENT_COMMAND_TIMEOUT else EVENT_ERROR
                )
            }
        }
    }

    /**
     * The recognizer is destroyed immediately and recreated after 800 ms, but only if still in
     * COMMAND. If recreation fails, startListeningRunnable tries creation once more and then ends
     * the command.
     */
    private fun recreateRecognizerSoon() {
        recognizer?.destroy()
        recognizer = null
        handler.postDelayed({
            if (active && phase == Phase.COMMAND) {
                createRecognizer()
                scheduleListening(0)
            }
        }, RECOGNIZER_RECREATE_DELAY_MILLIS)
    }

    /**
     * When not recording, the tone generator plays the beep directly. While recording, the tone is
     * synthesized on a separate thread so the same PCM can also be offered to the media bus.
     */
    private fun playDing() {
        if (!MediaAudioBus.recording) {
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, DING_DURATION_MILLIS.toInt())
            return
        }
        Thread({ playDingSound() }, "FindMe-command-beep").start()
    }

    /**
     * At 16 kHz, 130 ms gives 2080 samples, or 4160 little-endian bytes. Each sample is a 1 kHz
     * sine at amplitude 10000 with linear fades over the first and last 80 samples; index 40 gets
     * fade 0.5. The static track is sized exactly to the buffer. The thread sleeps for the
     * duration plus 80 ms before releasing the track, so playback is not cut off.
     */
    private fun playDingSound() {
        var track: AudioTrack? = null
        try {
            val sampleRate = 16_000
            val samples = (sampleRate * DING_DURATION_MILLIS / 1000).toInt()
            val buffer = ByteBuffer.allocate(samples * Short.SIZE_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
            for (index in 0 until samples) {
                val fade = minOf(1.0, minOf(index / 80.0, (samples - index) / 80.0))
                val sample = kotlin.math.sin(2.0 * Math.PI * 1000.0 * index / sampleRate)
                buffer.putShort((sample * 10_000 * fade).toInt().toShort())
            }
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(buffer.capacity())
                .build()
            track.write(buffer.array(), 0, buffer.capacity())
            track.play()
            MediaAudioBus.offer("command-beep", MediaAudioBus.Kind.APPLICATION, buffer.array())
            Thread.sleep(DING_DURATION_MILLIS + 80)
        } catch (error: Throwable) {
            // The command remains usable when the short feedback tone is unavailable.
        }
        runCatching { track?.release() }
    }

    /**
     * Readiness requires both successful initialization and Polish being supported with its data
     * present. The progress listener posts to the handler and dispatches by utterance id, checking
     * the approach id first. Ids matching neither, such as one already cleared by a timeout, are
     * ignored.
     */
    private fun initializeTextToSpeech() {
        textToSpeech = TextToSpeech(applicationContext) { status ->
            if (status != TextToSpeech.SUCCESS) {
                textToSpeechReady = false
                return@TextToSpeech
            }
            val engine = textToSpeech ?: return@TextToSpeech
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            val result = engine.setLanguage(Locale("pl", "PL"))
            textToSpeechReady = result != TextToSpeech.LANG_MISSING_DATA &&
                result != TextToSpeech.LANG_NOT_SUPPORTED
            engine.setOnUtteranceProgressListener(TtsProgressListener(this))
        }
    }

    /**
     * Approach speech is stopped and the command recognizer released before SPEAKING begins. The
     * deadline is 8 s plus 100 ms per character, clamped to 12–60 s: 30 characters give 11 s,
     * raised to 12 s; 200 give 28 s; 600 give 68 s, capped at 60 s. When a group is connected,
     * group audio is paused and speech waits 140 ms.
     */
    private fun speakResponse(text: String) {
        stopApproachSpeech()
        releaseCommandRecognizer()
        phase = Phase.SPEAKING
        utteranceSequence++
        activeUtteranceId = "${TTS_UTTERANCE_ID}_$utteranceSequence"
        handler.removeCallbacks(speechTimeoutRunnable)
        handler.postDelayed(
            speechTimeoutRunnable,
            (8_000L + text.length * 100L).coerceIn(12_000L, 60_000L)
        )
        updateNotification("Podaję wskazówki nawigacyjne")
        val speakResponse = Runnable { performSpeech(text) }
        if (
            groupAudioActive &&
            GroupVoiceService.currentState != "disconnected"
        ) {
            prepareGroupAudioForAssistant()
            handler.postDelayed(
                speakResponse,
                GROUP_TTS_PREPARE_DELAY_MILLIS
            )
        } else {
            speakResponse.run()
        }
    }

    /**
     * The phase is rechecked because this may run after the group delay. If the engine is
     * unavailable, the response finishes at once so the service returns to wake listening.
     * QUEUE_FLUSH drops anything already queued, and the rate is reset to 1.0 because callouts use
     * 1.3.
     */
    private fun performSpeech(text: String) {
        if (!active || phase != Phase.SPEAKING) return
        ensureAudioRoute()
        val engine = textToSpeech
        if (!textToSpeechReady || engine == null) {
            sendEvent(EVENT_TTS_ERROR, "Polski syntezator mowy nie jest dostępny")
            finishSpokenResponse()
            return
        }
        engine.setSpeechRate(1.0f)
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        }
        VoiceDiagnostics.log(
            "tts-request id=$activeUtteranceId chars=${text.length} " +
                "video=${MediaAudioBus.videoActive} group=$groupAudioActive"
        )
        val queued = engine.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            params,
            activeUtteranceId
        )
        if (queued == TextToSpeech.ERROR) {
            sendEvent(EVENT_TTS_ERROR, "Nie udało się odtworzyć rozpoznanego tekstu")
            finishSpokenResponse()
        }
    }

    /**
     * Called by the 250 ms tick. Guidance exists only while both voice settings are on. A change
     * of profile or flight start resets the callouts. Nothing is spoken outside WAKE_WORD, in
     * a phone call, while any utterance is in flight, or while any alert is queued. A null
     * from nextLevel means there is nothing new to say. A spoken level gets an 8 s watchdog.
     */
    private fun speakApproachIfAvailable() {
        val snapshot = repository.current()
        val settings = snapshot.settings
        val guidance = if (
            settings.voiceNavigationEnabled &&
            settings.landingApproachVoiceEnabled
        ) {
            repository.currentApproachGuidance()
        } else {
            null
        }
        if (guidance == null) {
            approachAltitudeCallouts.reset()
            approachCalloutContext = null
            stopApproachSpeech()
            return
        }
        val callContext = guidance.profile to snapshot.activeFlightStartedAtMillis
        if (callContext != approachCalloutContext) {
            stopApproachSpeech()
            approachAltitudeCallouts.reset()
            approachCalloutContext = callContext
        }
        if (phase != Phase.WAKE_WORD || audioManager.mode == AudioManager.MODE_IN_CALL) {
            stopApproachSpeech()
            return
        }
        if (
            approachUtteranceId != null ||
            activeUtteranceId != null ||
            !textToSpeechReady ||
            pendingSystemAnnouncements.isNotEmpty() ||
            pendingIncomingMessages.isNotEmpty() ||
            pendingPilotWarnings.isNotEmpty()
        ) {
            return
        }
        val engine = textToSpeech ?: return
        ensureAudioRoute()
        val level = approachAltitudeCallouts.nextLevel(
            guidance.relativeHeightMeters,
            SystemClock.elapsedRealtime()
        ) ?: return
        val text = level.toString()
        utteranceSequence += 1
        val utteranceId = "allarix_ils_$utteranceSequence"
        approachUtteranceId = utteranceId
        engine.setSpeechRate(1.3f)
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        }
        val queued = engine.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            params,
            utteranceId
        )
        if (queued == TextToSpeech.ERROR) {
            finishApproachSpeech()
        } else {
            Log.i("FindMeVoice", "approach-height level=$level")
            handler.postDelayed(
                approachSpeechTimeoutRunnable,
                8_000L
            )
        }
    }

    /**
     * The approach profile paired with the active flight start time. A different pair means a new
     * approach and restarts callouts from scratch.
     */
    private var approachCalloutContext: Pair<LandingApproach, Long?>? =
        null

    /**
     * Clears the callout id and its watchdog, and restores the normal speech rate for later
     * responses.
     */
    internal fun finishApproachSpeech() {
        approachUtteranceId = null
        handler.removeCallbacks(approachSpeechTimeoutRunnable)
        textToSpeech?.setSpeechRate(1.0f)
    }

    /**
     * The engine is stopped only when a callout was actually in flight.
     */
    private fun stopApproachSpeech() {
        val hadUtterance = approachUtteranceId != null
        finishApproachSpeech()
        if (hadUtterance) textToSpeech?.stop()
    }

    /**
     * The guard makes repeated calls, from onDone, onError or the timeout, act only once. The
     * deferred action runs after the phase returns to WAKE_WORD. The next queued alert then takes
     * priority over resuming group audio and wake listening.
     */
    internal fun finishSpokenResponse() {
        if (!active || phase != Phase.SPEAKING) return
        handler.removeCallbacks(speechTimeoutRunnable)
        activeUtteranceId = null
        releaseCommandRecognizer()
        phase = Phase.WAKE_WORD
        val action = pendingAfterSpeechAction
        pendingAfterSpeechAction = null
        action?.invoke()
        if (!speakPendingVoiceAlertIfIdle()) {
            resumeGroupAudioAfterAssistant()
            updateNotification("Oczekuję na hasło FINDME")
            startLocalWakeWordListening(COMMAND_COMPLETE_DELAY_MILLIS)
        }
    }

    private fun prepareGroupAudioForAssistant() {
        if (GroupVoiceService.currentState == "disconnected") return
        GroupVoiceAudioBridge.setConsumer(null)
        startService(
            Intent(
                this,
                GroupVoiceService::class.java
            ).setAction("pl.allarix.voice.group.PAUSE_FOR_ASSISTANT")
        )
    }

    private fun resumeGroupAudioAfterAssistant() {
        if (GroupVoiceService.currentState == "disconnected") return
        startService(
            Intent(
                this,
                GroupVoiceService::class.java
            ).setAction("pl.allarix.voice.group.RESUME_AFTER_ASSISTANT")
        )
    }

    /**
     * A message id already seen is dropped. The insertion-ordered set evicts its oldest id beyond
     * 100, so the 101st new id removes the first one.
     */
    private fun queueIncomingQuickMessage(message: QuickMessage) {
        if (!active || !repository.current().settings.voiceNavigationEnabled) return
        if (!announcedMessageIds.add(message.messageId)) return
        while (announcedMessageIds.size > MAX_ANNOUNCED_MESSAGE_IDS) {
            val oldest = announcedMessageIds.iterator()
            if (oldest.hasNext()) {
                oldest.next()
                oldest.remove()
            }
        }
        pendingIncomingMessages.addLast(message)
        speakPendingVoiceAlertIfIdle()
    }

    private fun speakPendingVoiceAlertIfIdle(): Boolean {
        // Returns true when it started speaking; callers then skip restarting wake listening.
        // Priority runs from announcements to quick messages to pilot warnings, with urgent
        // warnings taken first.
        if (!active || phase != Phase.WAKE_WORD) return false
        pendingSystemAnnouncements.pollFirst()?.let { announcement ->
            stopWakeWordListening()
            sendEvent(EVENT_RESPONSE, announcement)
            updateNotification("Informacja o rozmowie grupowej")
            speakResponse(announcement)
            return true
        }
        // The returns inside run exit this method: true after a warning is spoken, false when no
        // warning yields text.
        val message = pendingIncomingMessages.pollFirst() ?: run {
            while (pendingPilotWarnings.isNotEmpty()) {
                val warning = pendingPilotWarnings
                    .firstOrNull { it.urgent }
                    ?.also(pendingPilotWarnings::remove)
                    ?: pendingPilotWarnings.removeFirst()
                queuedPilotWarnings.remove(warning)
                val snapshot = repository.current()
                // A warning that no longer applies to the current snapshot gives null, is dropped,
                // and the next warning is tried.
                val response = buildPilotWarningText(snapshot, warning)
                    ?: continue
                stopWakeWordListening()
                sendEvent(EVENT_RESPONSE, response)
                updateNotification(
                    if (warning.urgent) {
                        "Pilne ostrzeżenie o pilocie"
                    } else {
                        "Ostrzegam o pilocie w pobliżu"
                    }
                )
                speakResponse(response)
                return true
            }
            return false
        }
        stopWakeWordListening()
        val response = "Wiadomość od: ${message.fromPilotName}. ${message.text}"
        sendEvent(EVENT_RESPONSE, response)
        updateNotification("Odczytuję wiadomość od ${message.fromPilotName}")
        speakResponse(response)
        return true
    }

    /**
     * Runs on every repository snapshot. When disabled or without an own position, all warning
     * state is cleared. Candidates are other pilots that are flying, still active under the
     * retention policy, and within a finite maximum distance, sorted nearest first. The urgent
     * radius is clamped to the normal one; for example, normal 500 with urgent 800 becomes 500.
     * Timers for pilots that are out of range are forgotten.
     */
    private fun evaluatePilotWarnings(snapshot: FlightSnapshot) {
        val settings = snapshot.settings
        val ownPosition = snapshot.ownPosition
        if (
            !active ||
            !settings.voiceNavigationEnabled ||
            !settings.voicePilotWarningsEnabled ||
            ownPosition == null
        ) {
            clearPilotWarningState()
            return
        }

        val now = System.currentTimeMillis()
        val retentionMillis = settings.groundPointRetentionMinutes * 60_000L
        val maximumDistance =
            settings.voicePilotWarningDistanceMeters
        val urgentMaximumDistance =
            settings.voiceUrgentPilotWarningDistanceMeters
                .coerceIn(0, maximumDistance)
        val closePilots = snapshot.pilots.asSequence()
            .filterNot { it.pilotId == settings.pilotId }
            .filter { it.status == PilotStatus.FLYING }
            .filter {
                PilotRetentionPolicy.state(
                    it.receivedAtMillis,
                    now,
                    retentionMillis
                ) == PilotRetentionState.ACTIVE
            }
            .map { it to GeoMath.distanceMeters(ownPosition, it.position) }
            .filter { (_, distance) ->
                distance.isFinite() && distance <= maximumDistance
            }
            .sortedBy { it.second }
            .toList()

        val activePilotIds = closePilots.map { it.first.pilotId }.toSet()
        lastPilotWarningAtMillis.keys.retainAll(activePilotIds)
        lastUrgentPilotWarningAtMillis.keys.retainAll(activePilotIds)
        if (!settings.voiceUrgentPilotWarningsEnabled) {
            lastUrgentPilotWarningAtMillis.clear()
        }
        for ((pilot, distance) in closePilots) {
            // An urgent radius of zero disables urgent warnings even when they are enabled in
            // settings.
            val urgent = settings.voiceUrgentPilotWarningsEnabled &&
                urgentMaximumDistance > 0 &&
                distance <= urgentMaximumDistance
            val warning = PilotWarning(pilot.pilotId, urgent)
            // An urgent warning removes any queued normal warning for the same pilot, so the pilot
            // is never announced twice.
            if (urgent) discardQueuedNormalWarning(pilot.pilotId)
            val lastWarningMap =
                if (urgent) {
                    lastUrgentPilotWarningAtMillis
                } else {
                    lastPilotWarningAtMillis
                }
            val intervalMillis =
                if (urgent) {
                    settings.voiceUrgentPilotWarningIntervalSeconds
                } else {
                    settings.voicePilotWarningIntervalSeconds
                } * 1_000L
            val lastWarningAt = lastWarningMap[pilot.pilotId]
            // The interval is counted from the time the warning was queued. For example, with 60
            // s, a warning queued at t is skipped again until t+60 s. The set add also rejects a
            // warning already waiting.
            if (
                (lastWarningAt == null ||
                    now - lastWarningAt >= intervalMillis) &&
                queuedPilotWarnings.add(warning)
            ) {
                lastWarningMap[pilot.pilotId] = now
                pendingPilotWarnings.addLast(warning)
            }
        }
        speakPendingVoiceAlertIfIdle()
    }

    /**
     * Re-validates the queued warning against the current snapshot and returns null when the pilot
     * is gone, no longer flying or active, out of range, or has changed urgency. Relative bearing
     * chooses the direction: within 35° is front, 145° or more is rear, otherwise positive is
     * right. For example, bearing 100 with heading 30 gives 70, which is right. Distances of 100 m
     * and above round to 10 m, so 347.4 becomes 350.
     */
    private fun buildPilotWarningText(
        snapshot: FlightSnapshot,
        queuedWarning: PilotWarning
    ): String? {
        val settings = snapshot.settings
        val ownPosition = snapshot.ownPosition
        if (
            !settings.voiceNavigationEnabled ||
            !settings.voicePilotWarningsEnabled ||
            ownPosition == null
        ) return null
        val pilot = snapshot.pilots.firstOrNull {
            it.pilotId == queuedWarning.pilotId
        } ?: return null
        if (pilot.status != PilotStatus.FLYING) return null
        if (
            PilotRetentionPolicy.state(
                pilot.receivedAtMillis,
                expireAfterMillis = settings.groundPointRetentionMinutes * 60_000L
            ) != PilotRetentionState.ACTIVE
        ) return null

        val distance = GeoMath.distanceMeters(ownPosition, pilot.position)
        if (!distance.isFinite() || distance > settings.voicePilotWarningDistanceMeters) {
            return null
        }
        val urgent = settings.voiceUrgentPilotWarningsEnabled &&
            settings.voiceUrgentPilotWarningDistanceMeters
                .coerceIn(
                    0,
                    settings.voicePilotWarningDistanceMeters
                ) > 0 &&
            distance <= settings.voiceUrgentPilotWarningDistanceMeters
                .coerceIn(
                    0,
                    settings.voicePilotWarningDistanceMeters
                )
        // The urgency is recomputed with the same clamping used when queuing. A pilot who crossed
        // the urgent radius since then gives null here and is re-queued by a later snapshot.
        if (queuedWarning.urgent != urgent) return null

        val bearing = GeoMath.initialBearingDegrees(
            ownPosition,
            pilot.position
        )
        val relativeBearing = GeoMath.normalizeSignedDegrees(
            bearing - ownPosition.headingDegrees
        )
        val direction = when {
            abs(relativeBearing) <=
                FRONT_DIRECTION_LIMIT_DEGREES -> "z przodu"
            abs(relativeBearing) >=
                REAR_DIRECTION_LIMIT_DEGREES -> "z tyłu"
            relativeBearing > 0 -> "z prawej"
            else -> "z lewej"
        }
        val roundedDistance = if (distance < 100.0) {
            distance.roundToInt()
        } else {
            (distance / 10.0).roundToInt() * 10
        }
        if (urgent) {
            return "Uważaj, $direction, " +
                "${formatMeters(roundedDistance)}."
        }
        // Only normal warnings name the pilot and describe the height difference. A delta under 5
        // m counts as similar, and a non-finite altitude on either side gives an unknown
        // difference.
        val ownAltitude = ownPosition.altitudeMeters
        val pilotAltitude = pilot.position.altitudeMeters
        val altitudeMessage = if (
            !pilotAltitude.isFinite() || !ownAltitude.isFinite()
        ) {
            "Nie znam różnicy wysokości."
        } else {
            val altitudeDelta =
                (pilotAltitude - ownAltitude).roundToInt()
            when {
                abs(altitudeDelta) < SIMILAR_ALTITUDE_METERS ->
                    "Jest na podobnej wysokości."
                altitudeDelta > 0 ->
                    "Jest ${formatMeters(altitudeDelta)} wyżej."
                else -> "Jest " +
                           "${formatMeters(abs(altitudeDelta))} niżej."
            }
        }
        return "Uważaj. $direction, " +
            "${formatMeters(roundedDistance)} od ciebie jest " +
            "${pilot.pilotName}. $altitudeMessage"
    }

    private fun discardQueuedNormalWarning(pilotId: String) {
        val normalWarning = PilotWarning(
            pilotId = pilotId,
            urgent = false
        )
        if (!queuedPilotWarnings.remove(normalWarning)) return
        val remainingWarnings = pendingPilotWarnings.filterNot {
            it == normalWarning
        }
        pendingPilotWarnings.clear()
        pendingPilotWarnings.addAll(remainingWarnings)
    }

    /**
     * Picks the Polish plural form from the absolute value: 1 uses "metr"; values ending in 12–14
     * use "metrów"; otherwise a last digit of 2–4 uses "metry". So 22 uses "metry", 112 and 5 use
     * "metrów". The sign is dropped.
     */
    private fun formatMeters(value: Int): String {
        val absoluteValue = abs(value)
        val unit = when {
            absoluteValue == 1 -> "metr"
            absoluteValue % 100 in 12..14 -> "metrów"
            absoluteValue % 10 in 2..4 -> "metry"
            else -> "metrów"
        }
        return "$absoluteValue $unit"
    }

    private fun clearPilotWarningState() {
        pendingPilotWarnings.clear()
        queuedPilotWarnings.clear()
        lastPilotWarningAtMillis.clear()
        lastUrgentPilotWarningAtMillis.clear()
    }

    /**
     * Route acquisition and release use the same "navigation" tag and are paired between start and
     * destroy or stop.
     */
    private fun configureAudioRoute() {
        CommunicationAudioRoute.acquire(applicationContext, "navigation")
        audioRouteConfigured = true
    }

    private fun ensureAudioRoute() = CommunicationAudioRoute.ensure()

    /**
     * Returns the first Bluetooth SCO input, or on Android 12+ a BLE headset input, and null when
     * none is present.
     */
    private fun preferredBluetoothInputDevice(): AudioDeviceInfo? =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { device ->
                // Bluetooth SCO input, or a BLE headset on Android 12 and later.
                @Suppress("DEPRECATION")
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        )
            }

    private fun releaseAudioRoute() {
        CommunicationAudioRoute.release("navigation")
        audioRouteConfigured = false
    }

    /**
     * Stops all listening and speech and clears every handler post. Recognizer and engine objects
     * are left for onDestroy, which runs after stopSelf. The shared notification is reposted after
     * the foreground detach.
     */
    private fun stopVoiceNavigation() {
        active = false
        stopApproachSpeech()
        activeUtteranceId = null
        handler.removeCallbacksAndMessages(null)
        pendingAfterSpeechAction = null
        stopWakeWordListening()
        recognizer?.cancel()
        textToSpeech?.stop()
        resumeGroupAudioAfterAssistant()
        ActiveServiceNotification.setVoiceStatus(null)
        stopForeground(STOP_FOREGROUND_DETACH)
        ActiveServiceNotification.post(this, repository.current())
        stopSelf()
    }

    private fun createNotificationChannel() {
        ActiveServiceNotification.createChannel(this)
    }

    /**
     * Sets the shared voice status first, so the combined notification built from the repository
     * snapshot shows it.
     */
    private fun buildNotification(status: String): Notification {
        ActiveServiceNotification.setVoiceStatus(status)
        return ActiveServiceNotification.build(this, repository.current())
    }

    private fun updateNotification(status: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(status))
    }

    /**
     * The broadcast is restricted to this app's package. The type is one of the EVENT_* values.
     */
    internal fun sendEvent(type: String, text: String) {
        sendBroadcast(
            Intent(ACTION_EVENT)
                .setPackage(packageName)
                .putExtra(EXTRA_EVENT_TYPE, type)
                .putExtra(EXTRA_EVENT_TEXT, text)
        )
    }

    /**
     * ACTION_* values are the intents handled by onStartCommand. EVENT_* values travel in
     * EXTRA_EVENT_TYPE, with the text in EXTRA_EVENT_TEXT.
     */
    companion object {
        const val ACTION_START = "pl.allarix.voice.action.START"
        const val ACTION_STOP = "pl.allarix.voice.action.STOP"
        const val ACTION_LISTEN_COMMAND = "pl.allarix.voice.action.LISTEN_COMMAND"
        const val ACTION_EVENT = "pl.allarix.voice.action.EVENT"
        const val ACTION_GROUP_STATUS_ANNOUNCEMENT =
            "pl.allarix.voice.action.GROUP_STATUS_ANNOUNCEMENT"
        const val ACTION_GROUP_AUDIO_ACTIVE = "pl.allarix.voice.action.GROUP_AUDIO_ACTIVE"
        const val ACTION_GROUP_AUDIO_INACTIVE =
            "pl.allarix.voice.action.GROUP_AUDIO_INACTIVE"
        const val EXTRA_EVENT_TYPE = "event_type"
        const val EXTRA_EVENT_TEXT = "event_text"
        const val EXTRA_GROUP_ANNOUNCEMENT = "group_announcement"
        const val EVENT_WAKE_WORD = "wake_word"
        const val EVENT_COMMAND = "command"
        const val EVENT_RESPONSE = "response"
        const val EVENT_COMMAND_TIMEOUT = "command_timeout"
        const val EVENT_TTS_ERROR = "tts_error"
        const val EVENT_ERROR = "error"
        const val EVENT_MODE = "mode"

        private const val NOTIFICATION_ID = 1001
        private const val LANGUAGE_POLISH = "pl-PL"
        private const val COMMAND_COMPLETE_DELAY_MILLIS = 800L
        private const val COMMAND_WAIT_MILLIS = 10_000L
        private const val COMMAND_HARD_TIMEOUT_MILLIS = 25_000L
        private const val COMMAND_LISTEN_DELAY_MILLIS = 350L
        private const val COMMAND_RETRY_DELAY_MILLIS = 150L
        private const val DING_DURATION_MILLIS = 130L
        private const val RECOGNIZER_RECREATE_DELAY_MILLIS = 800L
        private const val LOCAL_WAKE_RESTART_DELAY_MILLIS = 1_500L
        private const val LOCAL_AUDIO_RECOVERY_DEBOUNCE_MILLIS = 1_000L
        private const val VOICE_HEALTH_INTERVAL_MILLIS = 1_000L
        private const val MODEL_PREPARE_GRACE_MILLIS = 15_000L
        private const val AUDIO_DEVICE_CHANGE_DELAY_MILLIS = 600L

        private const val TTS_UTTERANCE_ID = "allarix_voice_repeat"
        private const val GROUP_TTS_PREPARE_DELAY_MILLIS = 140L
        private const val GROUP_AUDIO_SWITCH_DELAY_MILLIS = 350L
        private const val GROUP_COMMAND_LISTEN_DELAY_MILLIS = 700L
        private const val MAX_ANNOUNCED_MESSAGE_IDS = 100
        private const val FRONT_DIRECTION_LIMIT_DEGREES = 35.0
        private const val REAR_DIRECTION_LIMIT_DEGREES = 145.0
        private const val SIMILAR_ALTITUDE_METERS = 5
    }

    /**
     * Equality covers both pilot id and urgency, so a pilot can have one normal and one urgent
     * entry. discardQueuedNormalWarning relies on this to remove exactly the normal entry.
     */
    private data class PilotWarning(
        val pilotId: String,
        val urgent: Boolean
    )
}
