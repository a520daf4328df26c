/*
 * Listens for the wake word FINDME on the device with a local Vosk model. PCM16 mono 16 kHz
 * chunks, handed in by the voice service or read from its own capture, are decoded on one worker
 * thread. Partial and final hypotheses are checked with VoicePhraseMatcher, and one detection per
 * startListening is reported. Every 20 s of audio the decoder is reset and the last 2 s replayed,
 * so a long run of noise never grows one utterance without end. Callbacks arrive on the main
 * thread.
 */
package pl.allarix.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService

class LocalWakeWordRecognizer(
    context: Context,
    private val onReady: () -> Unit,
    private val onWake: () -> Unit,
    private val onError: (String) -> Unit
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val window = WakeWordAudioWindow(maximumBytes = 640_000, overlapBytes = 64_000)
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(50), ThreadPoolExecutor.DiscardOldestPolicy()
    )
    private var model: Model? = null
    private var decoder: Recognizer? = null
    private var ownCapture: BluetoothVoiceInputCapture? = null
    @Volatile private var loading = false
    @Volatile private var listening = false
    @Volatile private var detected = false
    /** Raised by every start and stop, so chunks queued for an earlier session are dropped. */
    @Volatile private var generation = 0L
    @Volatile private var chunks = 0L

    @Volatile var lastProcessedAudioAtMillis = 0L
        private set
    @Volatile var lastProcessedAudioCapturedAtMillis = 0L
        private set

    /** With externalAudio the service hands in the PCM; otherwise the recognizer opens the microphone itself. */
    fun startListening(externalAudio: Boolean = false) {
        synchronized(lock) {
            generation++
            listening = true
            detected = false
            window.clear()
            decoder?.reset()
        }
        executor.queue.clear()
        if (!externalAudio && ownCapture == null) {
            ownCapture = BluetoothVoiceInputCapture(::acceptExternalPcm16) { message -> main.post { onError(message) } }
                .also { if (!it.start(null)) main.post { onError("Nie można uruchomić mikrofonu dla hasła FINDME") } }
        }
        if (synchronized(lock) { decoder != null }) {
            onReady()
            return
        }
        if (loading) return
        loading = true
        StorageService.unpack(
            context,
            MODEL_ASSET,
            MODEL_FOLDER,
            { loaded ->
                loading = false
                val ready = try {
                    synchronized(lock) {
                        model = loaded
                        decoder = Recognizer(loaded, SAMPLE_RATE.toFloat())
                    }
                    true
                } catch (error: Throwable) {
                    onError("Nie można przygotować lokalnego hasła FINDME: ${error.message ?: error.javaClass.simpleName}")
                    false
                }
                if (ready && listening) onReady()
            },
            { failure ->
                loading = false
                onError("Nie można przygotować lokalnego hasła FINDME: ${failure.message ?: "brak modelu"}")
            }
        )
    }

    fun stopListening() {
        synchronized(lock) {
            generation++
            listening = false
        }
        executor.queue.clear()
        ownCapture?.stop()
        ownCapture = null
    }

    fun acceptExternalPcm16(pcm: ByteArray) {
        if (!listening || detected || pcm.isEmpty()) return
        val capturedAt = SystemClock.elapsedRealtime()
        val token = generation
        val copy = pcm.copyOf()
        executor.execute {
            val heard = synchronized(lock) {
                val recognizer = decoder
                if (token != generation || !listening || detected || recognizer == null) return@execute
                chunks++
                val tail = window.beforeChunk(copy)
                val texts = buildList {
                    if (tail != null) {
                        recognizer.reset()
                        add(decode(recognizer, tail))
                    }
                    add(decode(recognizer, copy))
                }
                lastProcessedAudioAtMillis = SystemClock.elapsedRealtime()
                lastProcessedAudioCapturedAtMillis = capturedAt
                texts.any(VoicePhraseMatcher::containsWakeWord).also { found ->
                    if (found) {
                        detected = true
                        recognizer.reset()
                    }
                }
            }
            if (heard) {
                VoiceDiagnostics.log("wake-word detected chunks=$chunks")
                main.post { if (token == generation) onWake() }
            }
        }
    }

    fun isPreparing(): Boolean = loading

    fun diagnostics(): String =
        "wake model=${if (decoder != null) "ready" else if (loading) "loading" else "none"} " +
            "listening=$listening chunks=$chunks queued=${executor.queue.size} " +
            "lastProcessed=$lastProcessedAudioAtMillis"

    fun close() {
        stopListening()
        executor.shutdownNow()
        synchronized(lock) {
            decoder?.close()
            decoder = null
            model?.close()
            model = null
        }
    }

    private fun decode(recognizer: Recognizer, pcm: ByteArray): String =
        if (recognizer.acceptWaveForm(pcm, pcm.size)) {
            JSONObject(recognizer.result).optString("text")
        } else {
            JSONObject(recognizer.partialResult).optString("partial")
        }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /** The Polish Vosk model the app ships once; the video command recognizer unpacks the same one. */
        const val MODEL_ASSET = "model-command-pl"
        const val MODEL_FOLDER = "vosk-video-command-pl"
    }
}
