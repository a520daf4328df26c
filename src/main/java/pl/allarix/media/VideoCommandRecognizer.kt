/*
 * Loads a Vosk command model once and runs one short recognition session at a time on microphone
 * audio. prepare unpacks the model in the background, and start must follow it, because start
 * returns false until the model is stored. start opens a fresh recognizer and registers the
 * callback. offer copies each PCM chunk and decodes it on a single worker thread. The first
 * non-blank final result is posted to the main thread, where it ends the session and goes to the
 * callback. A generation counter, raised by every stop, makes chunks queued or posted before a
 * stop drop out.
 */
package pl.allarix.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService
import pl.allarix.voice.MicrophoneDiagnostics
import pl.allarix.voice.VoiceDiagnostics

object VideoCommandRecognizer {
    private const val SAMPLE_RATE = 16_000
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val chunks = AtomicLong()

    private var model: Model? = null
    private var decoder: Recognizer? = null
    /**
     * While true, further prepare calls return at once, so only one unpack runs even if prepare is
     * called repeatedly.
     */
    private var loading = false
    @Volatile var preparationError: String? = null
        private set
    /**
     * One worker keeps chunks in arrival order; with 30 queued, a new chunk evicts the oldest
     * pending one rather than being rejected.
     */
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(30), ThreadPoolExecutor.DiscardOldestPolicy()
    )
    /**
     * Each task captures this value when queued and abandons its work once stop has changed it.
     */
    @Volatile private var generation = 0L
    @Volatile private var onResult: ((String) -> Unit)? = null

    val ready: Boolean get() = synchronized(lock) { model != null }

    /**
     * Read without the lock, relying on the volatile field.
     */
    val active: Boolean get() = onResult != null

    fun prepare(context: Context) {
        synchronized(lock) {
            if (model != null || loading) return
            loading = true
            preparationError = null
        }
        StorageService.unpack(
            context.applicationContext,
            "model-command-pl",
            "vosk-video-command-pl",
            { loaded ->
                synchronized(lock) {
                    model = loaded
                    loading = false
                }
            },
            { failure ->
                synchronized(lock) {
                    loading = false
                    preparationError = failure.message ?: "Nie można przygotować komend podczas filmu"
                }
            }
        )
    }

    fun start(callback: (String) -> Unit): Boolean {
        // Closes any previous decoder and invalidates its queued chunks before the new session
        // begins.
        stop()
        synchronized(lock) {
            val current = model ?: return false
            decoder = Recognizer(current, SAMPLE_RATE.toFloat())
            chunks.set(0)
            MicrophoneDiagnostics.reset("command-input")
            onResult = callback
            VoiceDiagnostics.log("command-local-start ready=true video=${MediaAudioBus.videoActive} group=${MediaAudioBus.groupActive}")
            return true
        }
    }

    fun offer(pcm: ByteArray) {
        if (onResult == null) return
        chunks.incrementAndGet()
        MicrophoneDiagnostics.offer("command-input", pcm, SAMPLE_RATE)
        val token = generation
        // The worker may run later, so it gets its own copy in case the caller reuses the buffer.
        val copy = pcm.copyOf()
        executor.execute {
            val text = synchronized(lock) {
                // Checked under the same lock stop uses to close the decoder, so a chunk is never
                // fed to a closed recognizer.
                if (generation != token || onResult == null) return@execute
                val recognizer = decoder ?: return@execute
                // Only a completed utterance yields text; partial hypotheses give an empty string
                // and are skipped below.
                if (recognizer.acceptWaveForm(copy, copy.size)) {
                    JSONObject(recognizer.result).optString("text")
                } else ""
            }
            if (text.isBlank()) return@execute
            main.post {
                // Checked again on the main thread because stop may have run between the post and
                // this moment.
                if (generation == token) {
                    VoiceDiagnostics.log("command-local-result chars=${text.length} chunks=${chunks.get()}")
                    val callback = onResult
                    // Clearing the session before invoking lets the callback start a new session
                    // without it being torn down here.
                    stop()
                    callback?.invoke(text)
                }
            }
        }
    }

    fun stop() {
        if (onResult != null) {
            VoiceDiagnostics.log("command-local-stop chunks=${chunks.get()}")
            MicrophoneDiagnostics.finish("command-input", SAMPLE_RATE)
        }
        // Raised before the decoder closes, so in-flight tasks see a stale token.
        generation++
        synchronized(lock) {
            onResult = null
            decoder?.close()
            decoder = null
        }
        // Drops chunks still waiting for the worker.
        executor.queue.clear()
    }
}
