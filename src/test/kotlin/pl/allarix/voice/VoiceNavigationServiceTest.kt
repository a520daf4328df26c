/*
 * Drives VoiceNavigationService end to end under Robolectric. Each test seeds FlightRepository,
 * starts the service through its intents, feeds it recognized phrases, then reads back what the
 * TextToSpeech shadow spoke and what was broadcast. pump advances the main looper and passes every
 * service start the app requested to one controller per service, so VoiceNavigationService and
 * GroupVoiceService each keep their state across a test. Some replies need wall-clock time,
 * because the microphone source sleeps and the broker and voice server answer over the network, so
 * waitFor polls in real time while stepping the looper. setUp and tearDown rebuild the shared
 * setup around each test.
 */
package pl.allarix.voice

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import io.livekit.android.LiveKit
import io.livekit.android.room.LiveKitStandInServer
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import org.vosk.Recognizer
import pl.allarix.R
import pl.allarix.data.FlightRepository
import pl.allarix.media.MediaAudioBus
import pl.allarix.media.VideoCommandRecognizer
import pl.allarix.model.GeoPosition
import pl.allarix.model.LandingApproach
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.QuickMessage
import pl.allarix.model.RadarScale
import pl.allarix.model.SavedStart
import pl.allarix.model.ViewMode
import pl.allarix.mqtt.AppMqttManager
import pl.allarix.mqtt.GatewayRecorder
import pl.allarix.mqtt.MqttGateway
import pl.allarix.network.AppApiClient
import pl.allarix.ui.MainActivity
import standin.api.ApiStandInServer

/** The voice service as the app starts it: commands, wake word, spoken alerts, approach callouts and group voice. */
@RunWith(RobolectricTestRunner::class)
class VoiceNavigationServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var repository: FlightRepository
    private lateinit var voice: ServiceController<VoiceNavigationService>
    private var group: ServiceController<GroupVoiceService>? = null
    private lateinit var tts: TextToSpeech
    /**
     * Each startCommand takes the next id, as the system would hand out. The counter starts at 1
     * and is shared by both services.
     */
    private var startId = 1
    /**
     * Set once per test, since JUnit builds a new instance for each test. Seeded timestamps are
     * relative to it: ten minutes of flight is now − 600,000 ms.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A service that answers RecognitionService.SERVICE_INTERFACE is what SpeechRecognizer
        // looks for when it checks whether recognition is available.
        val recognition = ComponentName("org.example.speech", "org.example.speech.Recognition")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Marks Polish as available to the TTS shadow, so asking the engine for Polish succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale("pl", "PL"))
        // A microphone that delivers silence in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Blocks 1 ms per 32 bytes, which is 32,000 bytes a second. A 3,200-byte read
                // takes 100 ms and comes back full, so reads keep a live pace instead of spinning.
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        repository = FlightRepository.get(app)
        // Switched on before anything starts, because the first test expects the activity's setup
        // alone to start the service.
        repository.setVoiceNavigationEnabled(true)
    }

    @After
    fun tearDown() {
        group?.destroy()
        // voice is lateinit and stays unset in tests that never start the service, so it is
        // checked before destroy.
        if (::voice.isInitialized) voice.destroy()
        ApiStandInServer.stop()
        Recognizer.clearHeard()
        // Drops any camera handler a test registered, so a later test cannot call the closure of
        // an earlier one.
        CameraVoiceControl.register(null)
        // One MQTT client per process; each test has an application of its own.
        AppMqttManager.get(app).shutdown()
        // Nulls the private static field by reflection, so the next AppMqttManager.get builds a
        // new manager for the next application.
        AppMqttManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun startVoice() {
        // The first start is run directly; pump then handles any further service starts it caused.
        createVoice(voiceIntent(VoiceNavigationService.ACTION_START)).startCommand(0, startId++)
        pump()
    }

    private fun createVoice(intent: Intent): ServiceController<VoiceNavigationService> {
        voice = Robolectric.buildService(VoiceNavigationService::class.java, intent).create()
        // The service builds its TextToSpeech while being created, so the shadow's last instance
        // is its engine. Its init callback is then fired with SUCCESS.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return voice
    }

    private fun voiceIntent(action: String) = Intent(app, VoiceNavigationService::class.java).setAction(action)

    /** Runs the main looper, and hands each service start the app made to that service, as the system would. */
    private fun pump(millis: Long = 0) {
        // First lets virtual time run by millis, firing due main-looper tasks, then drains the
        // queue of started services. An intent for any other class is taken off the queue and
        // ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            when (intent.component?.className) {
                VoiceNavigationService::class.java.name ->
                    (if (::voice.isInitialized) voice else createVoice(intent)).withIntent(intent).startCommand(0, startId++)
                GroupVoiceService::class.java.name -> (group ?: Robolectric.buildService(GroupVoiceService::class.java, intent).create().also { group = it })
                    .withIntent(intent).startCommand(0, startId++)
            }
            // Runs what this start posted before taking the next intent, since that work may start
            // yet another service.
            ShadowLooper.idleMainLooper()
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Ten seconds of wall-clock time, not looper time, so stuck network or audio work fails
        // the test instead of hanging it.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            // Each round sleeps 20 ms and advances the looper by the same 20 ms, keeping virtual
            // time roughly in step with real time.
            pump(20)
        }
    }

    private val spoken: List<String> get() = shadowOf(tts).spokenTextList

    /**
     * Holds the text of every broadcast so far, or null where a broadcast lacks the event extra.
     * Tests look for one text or count its repeats.
     */
    private fun events() = shadowOf(app).broadcastIntents.map { it.getStringExtra(VoiceNavigationService.EXTRA_EVENT_TEXT) }

    /** Asks through ACTION_LISTEN_COMMAND, as the app's button does; returns the spoken reply. */
    private fun ask(phrase: String): String {
        // Counted before asking, so the wait ends only on a new utterance, even if the reply
        // equals an earlier one.
        val before = spoken.size
        voice.withIntent(voiceIntent(VoiceNavigationService.ACTION_LISTEN_COMMAND)).startCommand(0, startId++)
        // The ding, then 350 ms (700 ms during a group call) until the recognizer listens.
        pump(750)
        hear(phrase)
        waitFor("reply to $phrase") { spoken.size > before }
        return spoken.last()
    }

    private fun hear(phrase: String) {
        // Delivers the phrase as the only recognition result to the newest SpeechRecognizer, which
        // is the one the service opened last.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
        pump()
    }

    private fun position(latitude: Double, longitude: Double, altitude: Double, heading: Double = 0.0, speed: Double = 10.0) =
        GeoPosition(latitude, longitude, altitude, speed, heading, 5.0, System.currentTimeMillis())

    private fun pilot(id: String, name: String, at: GeoPosition) = PilotPosition(id, name, at, PilotStatus.FLYING)

    @Test
    fun theAppStartsTheAssistantShowsItsRepliesAndStopsItFromTheHeadsetForm() {
        ApiStandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        // Creating the activity alone must have started the voice service, passed on by pump.
        assertTrue(::voice.isInitialized)
        val reply = ask("która godzina")
        assertEquals(reply, ShadowToast.getTextOfLatestToast())

        activity.get().findViewById<View>(R.id.settingsButton).performClick()
        pump()
        // Finds the headset form's button by its text, walking the settings dialog's view tree.
        dialog("Ustawienia AllaRix Voice").window!!.decorView.views().filterIsInstance<Button>().first { it.text == "ZESTAW SŁUCHAWKOWY" }.performClick()
        pump()
        val form = dialog("Zestaw słuchawkowy")
        form.window!!.decorView.views().filterIsInstance<CheckBox>().first { it.text == "Włącz nawigację głosową" }.isChecked = false
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pump()
        // Unchecking voice navigation and confirming must make the running service stop itself.
        assertTrue(shadowOf(voice.get()).isStoppedBySelf)
        activity.destroy()
    }

    private fun dialog(title: String) =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing && shadowOf(it).title == title }

    private fun View.views(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).views() } } ?: emptySequence())

    @Test
    fun commandFamiliesGiveTheirReplyAndAction() {
        // Seeds the replies below: own fix at 450 m heading north at 10 m/s, a start 0.01° south
        // at 100 m, a ten-minute 2.5 km flight, one place and one pilot.
        repository.updateOwnPosition(position(52.0, 21.0, 450.0))
        repository.saveStart(SavedStart(51.99, 21.0, 100.0, 50.0, now))
        repository.setSessionState(active = true, testModeActive = false)
        repository.setActiveFlightProgress(now - 10 * 60_000L, 2_500.0)
        repository.addPlace("Zalew", 52.0, 21.01)
        repository.setTargetRoute(repository.current().settings.savedPlaces.map { it.id })
        repository.updateNetworkPilots(listOf(pilot("p-marek", "Marek", position(52.0, 20.995, 500.0))))
        var camera: CameraVoiceCommand? = null
        // The handler records which camera command it got, and its return value becomes the spoken
        // reply.
        CameraVoiceControl.register { command -> camera = command; "Robię zdjęcie." }
        startVoice()

        assertEquals("Robię zdjęcie.", ask("Zrób zdjęcie"))
        assertEquals(CameraVoiceCommand.PHOTO, camera)
        assertEquals("Przełączam na lądowanie.", ask("przełącz na lądowanie"))
        assertEquals(ViewMode.LANDING, repository.current().settings.viewMode)
        assertEquals("Skala lotu: 2 kilometry.", ask("skala trzy"))
        assertEquals(RadarScale.KM2, repository.current().settings.radarScale)
        assertTrue(repository.current().settings.mapPositioningEnabled)
        // 36 km/h is the fix speed, 10 m/s × 3.6, while 2.5 km over ten minutes would give only 15
        // km/h. The ten minutes come from the flight start set 600,000 ms back.
        assertEquals("czas lotu 10 minut. Prędkość 36 kilometrów na godzinę.", ask("ile lecę"))
        assertEquals("Dystans lotu wynosi 2,5 kilometra.", ask("dystans"))
        // 450 m above sea level minus the start's 100 m gives 350 m above the start.
        assertEquals("Wysokość wynosi 450 metrów nad poziomem morza, 350 metrów nad startowiskiem.", ask("wysokość"))
        assertEquals("Nie mam dostępnych danych stref. Wgraj aktualny plik Open Air.", ask("jak wysoko mogę lecieć"))
        assertTrue(ask("która godzina").matches(Regex("Jest godzina \\d\\d:\\d\\d\\.")))
        // The start lies 0.01° of latitude south, about 1.1 km away. Heading north it is behind,
        // hence the 180° turn, and it is 450 − 100 = 350 m lower.
        assertEquals("Zawróć w prawo o 180 stopni. Lotnisko jest 1,1 kilometra od ciebie i 350 metrów niżej.", ask("lądowisko"))
        // Zalew is 0.01° of longitude east, about 685 m at 52°, spoken as 690. East of a north
        // heading is a right turn of 90°.
        assertEquals("Skręć w prawo o 90 stopni. Zalew jest 690 metrów od ciebie.", ask("prowadź do celu"))
        // Marek is 0.005° west, about 343 m spoken as 340, on the left and 500 − 450 = 50 m
        // higher.
        assertTrue(ask("najbliższy pilot").startsWith("Najbliżej jest Marek, 340 metrów, po lewej, około 90 stopni"))
        assertEquals("Do Marek jest 340 metrów. Cel jest po lewej, około 90 stopni i 50 metrów wyżej.", ask("jak daleko pilot Marek"))
        assertEquals("Wyciszam komunikaty ILS.", ask("wycisz ILS"))
        assertEquals(false, repository.current().settings.landingApproachVoiceEnabled)
        assertEquals("Wyłączam ostrzeganie o pilotach.", ask("wyłącz ostrzeżenia"))
        assertEquals(false, repository.current().settings.voiceUrgentPilotWarningsEnabled)
        assertEquals("Nie rozpoznałam polecenia.", ask("zaśpiewaj coś"))
        // The ending phrase is still matched inside a longer sentence.
        assertEquals("Kończę połączenie grupowe.", ask("proszę zakończ połączenie teraz"))
    }

    @Test
    fun quickMessageByVoiceReachesThePilotOverMqtt() {
        val marek = GatewayRecorder()
        val marekGateway = MqttGateway(marek)
        marekGateway.start("p-marek")
        try {
            // Marek subscribes right after he is online, before the app's client is even connected.
            assertTrue("the broker (scripts/mqtt-broker.sh)", generateSequence { marek.states.poll(15, TimeUnit.SECONDS) }.any { it == MqttConnectionState.ONLINE })
            repository.updateOwnPosition(position(52.0, 21.0, 450.0))
            repository.updateNetworkPilots(listOf(pilot("p-marek", "Marek", position(52.0, 21.05, 500.0))))
            startVoice()
            waitFor("the broker (scripts/mqtt-broker.sh)") { repository.current().mqttState == MqttConnectionState.ONLINE }
            // Only the words after "że" are sent, and the form "Marka" must resolve to the pilot
            // Marek.
            assertEquals("Wiadomość do pilota Marek została wysłana.", ask("Wyślij wiadomość do Marka że wracam na lądowisko"))
            // Null after 10 s with nothing received, which then fails both assertions.
            val message = marek.messages.poll(10, TimeUnit.SECONDS)
            assertEquals("wracam na lądowisko", message?.text)
            assertEquals("p-marek", message?.toPilotId)
        } finally {
            marekGateway.stop()
        }
    }

    @Test
    fun wakeWordOpensCommandListening() {
        startVoice()
        // The phrase is fed only once the service has announced that wake-word listening is on.
        waitFor("the wake word to listen") { "Nawigacja głosowa aktywna — lokalne hasło FINDME" in events() }
        Recognizer.hear("find me")
        waitFor("the wake word") { "FINDME — mów komendę" in events() }
        // Allows 400 ms after the wake prompt, more than the 350 ms noted in ask, before the
        // phrase.
        pump(400)
        hear("jaka prędkość")
        waitFor("the reply") { spoken.isNotEmpty() }
        // No fix was set in this test, so the reply is the one for a missing speed.
        assertEquals("Nie mam jeszcze aktualnego pomiaru prędkości GPS.", spoken.last())
    }

    @Test
    fun commandWithNoPhraseEndsAlsoWhenAVideoStartsMeanwhile() {
        VideoCommandRecognizer.prepare(app)
        waitFor("the video command model") { VideoCommandRecognizer.ready }
        startVoice()
        voice.withIntent(voiceIntent(VoiceNavigationService.ACTION_LISTEN_COMMAND)).startCommand(0, startId++)
        pump(750)
        // Filming starts: the command goes on in the video recognizer, which hears nothing.
        MediaAudioBus.videoActive = true
        try {
            // Ten seconds of looper time pass at once, so a timeout scheduled on the main looper
            // falls due. waitFor then covers any part that needs real time.
            pump(10_000)
            waitFor("the command timeout") { "Nie usłyszano komendy" in events() }
        } finally {
            // videoActive is a global flag, so it is reset even when the wait fails.
            MediaAudioBus.videoActive = false
        }
    }

    @Test
    fun quickMessagesAndPilotWarningsAreReadAloud() {
        repository.updateOwnPosition(position(52.0, 21.0, 450.0))
        repository.updateVoicePilotWarningSettings(true, 500, 60, true, 150, 10)
        startVoice()
        // An engine may report a start without an utterance id; it is passed over.
        shadowOf(tts).utteranceProgressListener.onStart(null)
        repository.receiveQuickMessage(QuickMessage("m1", "p-ala", "Ala", "me", "Lecę na lądowisko", now))
        waitFor("the message") { spoken.isNotEmpty() }
        assertEquals("Wiadomość od: Ala. Lecę na lądowisko", spoken.last())
        // A pilot last heard 3 minutes ago is no longer active, so it gives no warning.
        repository.setDemoPilots(listOf(pilot("p-old", "Stary", position(52.0, 21.001, 450.0)).copy(receivedAtMillis = now - 180_000)))
        repository.updateNetworkPilots(listOf(pilot("p-marek", "Marek", position(52.0, 21.004, 500.0))))
        waitFor("the warning") { spoken.size == 2 }
        // 0.004° of longitude at 52° is about 274 m, spoken as 270. It is east, so on the right of
        // a north heading, and 500 − 450 = 50 m higher.
        assertEquals("Uważaj. z prawej, 270 metrów od ciebie jest Marek. Jest 50 metrów wyżej.", spoken.last())
        repository.updateNetworkPilots(listOf(pilot("p-marek", "Marek", position(52.0, 20.999, 450.0))))
        waitFor("the urgent warning") { spoken.size == 3 }
        // At 20.999 Marek is about 69 m west at the same height, and the warning takes its shorter
        // urgent form.
        assertEquals("Uważaj, z lewej, 69 metrów.", spoken.last())
        // Within the 10 s interval the same pilot is not announced again.
        repository.updateNetworkPilots(listOf(pilot("p-marek", "Marek", position(52.0, 20.9991, 450.0))))
        // Two seconds of looper time give a repeat room to appear, yet the count must stay at
        // three.
        pump(2_000)
        assertEquals(3, spoken.size)
    }

    @Test
    fun approachHeightIsCalledOutEveryThreeSeconds() {
        repository.saveStart(SavedStart(52.0, 21.0, 100.0, 50.0, now))
        assertTrue(repository.saveLandingApproach(LandingApproach(1, 52.0, 21.0, 100.0, 50.0, 52.009, 21.0)))
        repository.setSessionState(active = true, testModeActive = false)
        // 162.4 m minus the start's 100 m is 62.4 m above it, called out as "62".
        repository.updateOwnPosition(position(52.0045, 21.0, 162.4, heading = 180.0))
        startVoice()
        waitFor("the first callout") { spoken.isNotEmpty() }
        assertEquals("62", spoken.last())
        // 2.5 s after the first callout none is due yet; after 3.25 s in all, the second one is.
        pump(2_500)
        assertEquals(1, spoken.size)
        pump(750)
        assertEquals(listOf("62", "62"), spoken)
    }

    @Test
    fun groupVoiceConnectsAnnouncesParticipantsReconnectsAndDisconnects() {
        ApiStandInServer.start()
        repository.setVoiceGroupSettings(true, "Zespół Mazury")
        startVoice()
        assertEquals("Łączę z grupą Zespół Mazury.", ask("dołącz do grupy"))
        waitFor("the connection") { GroupVoiceService.currentState == "connected" }
        waitFor("the announcement") { spoken.last() == "Połączono z grupą Zespół Mazury." }
        // Uses the same conversion as the service, so the test can act on the service's room on
        // the LiveKit server.
        val roomName = VoiceRoomNames.toRoomId("Zespół Mazury")

        val other = LiveKit.create(app)
        // replaceFirst changes only the leading scheme, so http becomes ws and https becomes wss.
        // The second client joins as pilot-ewa with a token from the API.
        runBlocking { other.connect(AppApiClient.endpoint.replaceFirst("http", "ws"), token(roomName, "pilot-ewa")) }
        waitFor("the join announcement") { spoken.last() == "Dołączyła jedna osoba." }
        other.disconnect()
        waitFor("the leave announcement") { spoken.last() == "Rozłączyła się jedna osoba." }

        // Removing the app's own participant from the room must push the service into
        // reconnecting.
        LiveKitStandInServer.removeParticipant(roomName, VoiceParticipantIdentities.fromPilotId(repository.current().settings.pilotId))
        waitFor("the reconnect to begin") { GroupVoiceService.currentState == "connecting" }
        pump(2_000)
        waitFor("the reconnection") { spoken.count { it == "Połączono z grupą Zespół Mazury." } == 2 }

        // In the call the wake word listens to the call's microphone.
        val wakes = events().count { it == "FINDME — mów komendę" }
        Recognizer.hear("find me")
        waitFor("the wake word") { events().count { it == "FINDME — mów komendę" } > wakes }
        // 750 ms covers the 700 ms delay that applies during a group call.
        pump(750)
        hear("rozłącz")
        waitFor("the reply") { spoken.last() == "Rozłączam rozmowę grupową." }
        pump()
        assertEquals("disconnected", GroupVoiceService.currentState)
        // No participant may remain in the room once the service has disconnected.
        assertEquals(emptyList<String>(), LiveKitStandInServer.participants(roomName))
    }

    private fun token(room: String, identity: String): String =
        AppApiClient.request(
            AppApiClient.endpoint + "/voice/token",
            JSONObject().put("room", room).put("identity", identity).put("name", "Ewa")
        ).getString("token")
}
