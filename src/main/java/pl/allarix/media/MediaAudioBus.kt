/*
 * Callers first enable delivery with setRecording, which also sets the pilot and remote flags that
 * gate frames by kind. Scheduled speech sits in a deque guarded by scheduledLock and is pruned
 * once its end time has passed. offerLive defers conversion to the first read of samples, and
 * every consumer shares that one result. Each consumer and state-listener call is wrapped in
 * runCatching, so one that throws does not stop the rest.
 */
package pl.allarix.media

import android.media.AudioFormat
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.roundToInt

/**
 * Canonical 16 kHz mono PCM16 fan-out to registered consumers. Speech from "tts:" sources is
 * kept in a bounded schedule and replayed to consumers when recording starts.
 */
object MediaAudioBus {
    private const val INPUT_SAMPLE_RATE = 16_000
    /**
     * offer still delivers speech timestamped this far ahead, but it does not queue it.
     */
    private const val MAX_SPEECH_FUTURE_US = 60_000_000L
    /**
     * At 16 kHz this is 62.5 s of audio. The total is checked before adding, so one frame can push
     * the queue past the cap.
     */
    private const val MAX_SPEECH_QUEUE_SAMPLES = 1_000_000

    enum class Kind { PILOT, APPLICATION, REMOTE }

    /** @property samples Shared backing. Treat it as strictly read-only. */
    class Frame private constructor(
        val source: String,
        val kind: Kind,
        val timeUs: Long,
        val live: Boolean,
        val sampleCount: Int,
        decode: () -> ShortArray,
    ) {
        constructor(source: String, kind: Kind, samples: ShortArray, timeUs: Long, live: Boolean = false) :
            this(source, kind, timeUs, live, samples.size, { samples })

        /**
         * Kotlin's default lazy is synchronized, so consumers on different threads trigger at most
         * one decode.
         */
        private val decoded: Lazy<ShortArray> = lazy(decode)

        val samples: ShortArray get() = decoded.value
        internal val isDecoded: Boolean get() = decoded.isInitialized()

        companion object {
            /** Keeps a realtime capture callback from converting/copying once per subscriber. */
            internal fun livePcm(
                source: String,
                kind: Kind,
                pcm: ByteArray,
                sampleRate: Int,
                channelCount: Int,
                encodingValue: Int,
                arrivalUs: Long,
            ): Frame {
                val bytesPerSample = when (encodingValue) {
                    AudioFormat.ENCODING_PCM_FLOAT -> 4
                    AudioFormat.ENCODING_PCM_8BIT -> 1
                    else -> 2
                }
                // The copy keeps the deferred decode unaffected by later writes to the caller's
                // buffer.
                val capturedPcm = pcm.copyOf()
                // This uses the same floor formula as toMono16k, so it matches the decoded length.
                // For example, 960 bytes of stereo PCM16 at 48 kHz is 240 frames, which gives 80
                // samples.
                val outputSamples = (((capturedPcm.size / (bytesPerSample * channelCount)).toLong() * INPUT_SAMPLE_RATE) / sampleRate).toInt()
                return Frame(source, kind, arrivalUs, live = true, sampleCount = outputSamples) {
                    toMono16k(capturedPcm, sampleRate, channelCount, encodingValue)
                }
            }
        }
    }

    private val scheduledLock = Any()
    private val scheduledSpeech = ArrayDeque<Frame>()
    private val consumers = CopyOnWriteArraySet<(Frame) -> Unit>()

    @Volatile var groupAudible = true

    /** @return True while recording is active. */
    @Volatile var recording = false
        private set

    /** @return True while recording is active and includes pilot audio. */
    @Volatile var pilotRecording = false
        private set

    /** @return True while recording is active and includes remote audio. */
    @Volatile var remoteRecording = false
        private set

    /** State listeners are notified only when the value changes. */
    @Volatile var videoActive = false
        set(value) {
            if (field == value) return
            field = value
            stateListeners.forEach { runCatching(it) }
        }

    @Volatile var groupActive = false
        set(value) {
            // Unlike videoActive, this notifies listeners even when the value does not change.
            field = value
            stateListeners.forEach { runCatching(it) }
        }

    @Volatile var navigationActive = false
        set(value) {
            field = value
            stateListeners.forEach { runCatching(it) }
        }

    fun listen(listener: (Frame) -> Unit) {
        consumers += listener
    }

    fun unlisten(listener: (Frame) -> Unit) {
        consumers -= listener
    }

    /** Fires after the recording, video, navigation or group state is set. */
    private val stateListeners = CopyOnWriteArraySet<() -> Unit>()

    fun listenState(listener: () -> Unit) {
        stateListeners += listener
    }

    fun unlistenState(listener: () -> Unit) {
        stateListeners -= listener
    }

    fun setRecording(active: Boolean, pilot: Boolean, remote: Boolean = false) {
        // The flags and the replay change under the same lock as offer's scheduled branch, so
        // speech can't be queued or delivered between them.
        synchronized(scheduledLock) {
            recording = active
            pilotRecording = active && pilot
            remoteRecording = active && remote
            val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
            // A frame ends at timeUs plus its duration. For example, 8000 samples at 1,000,000 µs
            // end at 1,500,000 µs and are removed after that.
            scheduledSpeech.removeAll { it.timeUs + it.samples.size.toLong() * 1_000_000L / INPUT_SAMPLE_RATE < nowUs }
            // Every call with active true replays the remaining queue, so a repeated call delivers
            // those frames again.
            if (active) scheduledSpeech.forEach { frame -> consumers.forEach { runCatching { it(frame) } } }
        }
        // State listeners run outside the lock.
        stateListeners.forEach { runCatching(it) }
    }

    /**
     * @param source Contributor identity; sources starting with "tts:" are kept as scheduled speech.
     * @param timeUs Capture time, monotonic microseconds.
     */
    fun offer(
        source: String,
        kind: Kind,
        pcm: ByteArray,
        sampleRate: Int = INPUT_SAMPLE_RATE,
        channels: Int = 1,
        encoding: Int = AudioFormat.ENCODING_PCM_16BIT,
        timeUs: Long = SystemClock.elapsedRealtimeNanos() / 1000,
    ) {
        val scheduled = source.startsWith("tts:")
        // && binds tighter than ||, so each kind check applies only to its own kind. Scheduled
        // speech skips every gate so it can be queued while not recording.
        if (!scheduled && (!recording || consumers.isEmpty() || kind == Kind.PILOT && !pilotRecording || kind == Kind.REMOTE && !remoteRecording)) return
        val samples = toMono16k(pcm, sampleRate, channels, encoding)
        // The result is empty for a bad rate or channel count, or for fewer bytes than one frame.
        if (samples.isEmpty()) return
        val frame = Frame(source, kind, samples, timeUs)
        if (scheduled) {
            synchronized(scheduledLock) {
                val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
                scheduledSpeech.removeAll { it.timeUs + it.samples.size.toLong() * 1_000_000L / INPUT_SAMPLE_RATE < nowUs }
                // Once the bounded queue is full, later speech cannot displace queued cues.
                if (timeUs < nowUs + MAX_SPEECH_FUTURE_US && scheduledSpeech.sumOf { it.samples.size } < MAX_SPEECH_QUEUE_SAMPLES) {
                    scheduledSpeech.addLast(frame)
                }
                // Consumers run while scheduledLock is held. Frames queued while not recording
                // reach consumers through setRecording.
                if (recording) consumers.forEach { runCatching { it(frame) } }
            }
        } else {
            consumers.forEach { runCatching { it(frame) } }
        }
    }

    /** Lower-allocation realtime producer path; non-realtime scheduled speech uses [offer]. */
    fun offerLive(
        source: String,
        kind: Kind,
        pcm: ByteArray,
        sampleRate: Int = INPUT_SAMPLE_RATE,
        channels: Int = 1,
        encoding: Int = AudioFormat.ENCODING_PCM_16BIT,
        arrivalUs: Long = SystemClock.elapsedRealtimeNanos() / 1000,
    ) {
        // Rejecting a zero rate or channel count up front keeps the divisions in livePcm from
        // failing.
        if (!recording || consumers.isEmpty() || kind == Kind.PILOT && !pilotRecording || kind == Kind.REMOTE && !remoteRecording || sampleRate <= 0 || channels <= 0 || pcm.isEmpty()) return
        val frame = Frame.livePcm(source, kind, pcm, sampleRate, channels, encoding, arrivalUs)
        // The count is zero when downsampling floors to nothing, and then no consumer is called.
        if (frame.sampleCount > 0) consumers.forEach { runCatching { it(frame) } }
    }

    /** Drops every scheduled-speech frame from [source]. */
    fun forgetSpeech(source: String) {
        synchronized(scheduledLock) {
            // This only clears the queue: frames already delivered to consumers are unaffected.
            scheduledSpeech.removeAll { it.source == source }
        }
    }

    /** Stateless down-mix/resample (linear interpolation) to the canonical rate. */
    fun toMono16k(pcm: ByteArray, rate: Int, channels: Int, encoding: Int): ShortArray {
        if (rate <= 0 || channels <= 0) return ShortArray(0)
        // Any encoding other than 8-bit and float is read as 16-bit.
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        // Trailing bytes that don't fill a whole frame are ignored.
        val frames = pcm.size / (bytesPerSample * channels)
        if (frames == 0) return ShortArray(0)
        val reader = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        val mono = ShortArray(frames) { _ ->
            var sum = 0L
            repeat(channels) {
                sum += when (encoding) {
                    // Unsigned 8-bit is centered on 128 and scaled by 256, so 0 gives -32768 and
                    // 255 gives 32512.
                    AudioFormat.ENCODING_PCM_8BIT -> (((reader.get().toInt() and 0xff) - 128) * 256)
                    AudioFormat.ENCODING_PCM_FLOAT -> (reader.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt()
                    else -> reader.short.toInt()
                }
            }
            (sum / channels).toInt().toShort()
        }
        if (rate == INPUT_SAMPLE_RATE) return mono
        // The length is floored: 441 frames at 44.1 kHz give 160 samples.
        val out = ShortArray((frames.toLong() * INPUT_SAMPLE_RATE / rate).toInt())
        for (i in out.indices) {
            // At 44.1 kHz, output 1 maps to input 2.75625, giving base 2, next 3 and weight
            // 0.75625.
            val position = i.toDouble() * rate / INPUT_SAMPLE_RATE
            // Clamping makes the last positions reuse the final input sample instead of reading
            // past the end.
            val base = position.toInt().coerceAtMost(frames - 1)
            val next = (base + 1).coerceAtMost(frames - 1)
            out[i] = (mono[base] + (position - base) * (mono[next] - mono[base])).roundToInt().toShort()
        }
        return out
    }
}
