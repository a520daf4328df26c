/*
 * Records a 16 kHz mono AAC track into an MP4 file from pilot, app and remote audio frames
 * published on MediaAudioBus. Bus callbacks push frames into a bounded queue, and a dedicated
 * encode thread moves them into AudioTimelineMixer, pulls fixed 20 ms blocks on a timeline
 * anchored at startUs, and feeds them through MediaCodec into MediaMuxer. A scheduled monitor
 * opens a Bluetooth microphone capture when pilot audio is wanted but neither navigation nor group
 * supplies it. start must come before stop, and the companion allows only one active recorder,
 * which other code can reach to cancel sources or mute remote audio.
 */
package pl.allarix.media

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.SystemClock
import pl.allarix.voice.BluetoothVoiceInputCapture
import pl.allarix.voice.CommunicationAudioRoute
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * All timing here uses elapsedRealtime in microseconds: startUs anchors block 0, and the stopUs
 * passed to stop is compared against the same clock.
 */
class VideoAudioRecorder(
    private val context: Context,
    val options: CameraOptions,
    val startUs: Long,
    private val output: File,
) {
    private val mixer = AudioTimelineMixer(
        startUs,
        options.pilotAudio,
        options.appAudio,
        options.remoteAudio,
    )
    /**
     * Counted down only in encode's finally block; stop waits on it for up to 12 s.
     */
    private val finished = CountDownLatch(1)
    private val pilotHealth = PilotAudioHealth(options.pilotAudio, startUs)
    private val microphoneMonitor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "FindMe-video-mic-health")
    }
    /**
     * offer never blocks the bus thread, so when 1024 frames are waiting, new ones are dropped and
     * counted in queueDrops.
     */
    private val pendingFrames = ArrayBlockingQueue<MediaAudioBus.Frame>(1024)
    private val queueDrops = AtomicLong()
    private val rawPilotEnhancer = PilotVoiceEnhancer()
    // Zapasowe przechwytywanie mikrofonu, gdy ani nawigacja, ani grupa nie dostarczają dźwięku pilota.
    private var fallback: BluetoothVoiceInputCapture? = null
    /**
     * Tracks whether this recorder holds the "video" communication route, so acquire and release
     * stay paired; it is touched only inside synchronized methods.
     */
    private var routeOwned = false
    @Volatile private var stopped = false
    /**
     * Long.MAX_VALUE means still recording; stop sets a real end, which disables the fallback and
     * makes encode finish.
     */
    @Volatile private var endUs = Long.MAX_VALUE
    @Volatile var error: Throwable? = null
        private set

    fun start() {
        // Throws IllegalStateException while another recorder is registered in the companion.
        check(active == null) { "Inne nagranie dźwięku jest aktywne" }
        active = this
        MediaAudioBus.listen(busListener)
        MediaAudioBus.listenState(ownerChanged)
        MediaAudioBus.setRecording(true, options.pilotAudio, options.remoteAudio)
        // Polls every 500 ms starting immediately; runCatching keeps one failed refresh from
        // cancelling the periodic task and turns it into warning text.
        microphoneMonitor.scheduleWithFixedDelay({
            runCatching { refreshFallback() }
                .onFailure { microphoneFailure = it.message }
        }, 0L, 500L, TimeUnit.MILLISECONDS)
        // Encoding runs on its own thread until end of stream; stop learns it ended through the
        // finished latch.
        Thread({ encode() }, "FindMe-video-audio").start()
    }

    /**
     * User-facing microphone problem; cleared whenever a pilot frame arrives, since pilot audio is
     * flowing again.
     */
    @Volatile private var microphoneFailure: String? = null

    /**
     * Runs on the bus thread, so it only stamps pilot health and enqueues; mixing and enhancing
     * happen later on the encode thread.
     */
    private val busListener = { frame: MediaAudioBus.Frame ->
        if (frame.kind == MediaAudioBus.Kind.PILOT) {
            pilotHealth.received(SystemClock.elapsedRealtimeNanos() / 1000)
            microphoneFailure = null
        }
        if (!pendingFrames.offer(frame)) queueDrops.incrementAndGet()
    }

    /**
     * Lets ownership changes on the bus start or stop the fallback at once instead of at the next
     * 500 ms poll.
     */
    private val ownerChanged = { refreshFallback() }

    /**
     * Synchronized because the monitor thread, bus state callbacks and stop all reach the fallback
     * and route state.
     */
    @Synchronized
    private fun refreshFallback() {
        // The fallback is needed only when pilot audio is requested, no other source provides it
        // and recording has not been stopped.
        val needsFallback = options.pilotAudio &&
            !MediaAudioBus.navigationActive && !MediaAudioBus.groupActive && endUs == Long.MAX_VALUE
        if (!needsFallback) {
            fallback?.stop()
            fallback = null
            if (routeOwned) {
                CommunicationAudioRoute.release("video")
                routeOwned = false
            }
            return
        }
        val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
        // A running capture is kept unless its error callback has set fallbackFailed.
        if (fallback != null && !fallbackFailed) return
        // Retries are throttled to one per 1.5 s: an attempt at 10.0 s sets the next to 11.5 s, so
        // the polls at 10.5 and 11.0 return here.
        if (nowUs < nextMicrophoneAttemptUs) return
        fallback?.stop()
        fallback = null
        fallbackFailed = false
        nextMicrophoneAttemptUs = nowUs + 1_500_000
        val audio = context.getSystemService(AudioManager::class.java)
        // During a phone call no capture is attempted and the route is not acquired; the throttle
        // already set means another try after 1.5 s.
        if (audio.mode == AudioManager.MODE_IN_CALL) {
            microphoneFailure = "Mikrofon zajęty przez rozmowę telefoniczną — film nagrywa się dalej"
            return
        }
        if (!routeOwned) {
            CommunicationAudioRoute.acquire(context, "video")
            routeOwned = true
        }
        // Takes the first SCO input, or a BLE headset on API 31 and later; it may be null and is
        // passed to start as is.
        val microphone = audio.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
        val capture = BluetoothVoiceInputCapture({ }, {
            microphoneFailure = "$it — film nagrywa się dalej"
            // Marks the capture failed so the next refresh replaces it.
            fallbackFailed = true
        })
        // On a failed start fallback stays null and the next attempt waits for the throttle.
        if (capture.start(microphone)) fallback = capture
        else microphoneFailure = "Ponawiam mikrofon do filmu — film nagrywa się dalej"
    }

    /**
     * Written from the capture's error callback thread, hence volatile.
     */
    @Volatile private var fallbackFailed = false
    private var nextMicrophoneAttemptUs = 0L

    val healthError: String? get() = error?.message
    /**
     * Reports nothing after stop; otherwise PilotAudioHealth decides whether a warning exists, and
     * a specific microphone failure message replaces its text.
     */
    val microphoneWarning: String?
        get() = if (endUs != Long.MAX_VALUE) null else {
            pilotHealth.warning(SystemClock.elapsedRealtimeNanos() / 1_000)
                ?.let { microphoneFailure ?: it }
        }
    val report: String
        get() = "pilotFrames=${mixer.pilotFrames}; appFrames=${mixer.appFrames}; " +
            "remoteFrames=${mixer.remoteFrames}; dropped=${mixer.droppedFrames}; " +
            "lateSamples=${mixer.lateSamples}; reanchors=${mixer.reanchors}; " +
            "queueDrops=${queueDrops.get()}; ${pilotHealth.report}"

    @Synchronized
    fun stop(stopUs: Long): File? {
        // Repeated calls return the same result without waiting again.
        if (stopped) return output.takeIf { error == null && it.length() > 0 }
        stopped = true
        endUs = stopUs
        // The monitor is shut down first so it cannot reopen a capture after the fallback is
        // stopped below.
        microphoneMonitor.shutdownNow()
        MediaAudioBus.unlistenState(ownerChanged)
        fallback?.stop()
        fallback = null
        if (routeOwned) {
            CommunicationAudioRoute.release("video")
            routeOwned = false
        }
        // On timeout error is set, so null is returned even if the file has data.
        val finishedInTime = finished.await(12, TimeUnit.SECONDS)
        if (!finishedInTime) error = IllegalStateException("Przekroczono czas zapisu dźwięku")
        MediaAudioBus.unlisten(busListener)
        MediaAudioBus.setRecording(false, false)
        active = null
        // Frames queued after the encoder ended are discarded.
        pendingFrames.clear()
        return output.takeIf { error == null && it.length() > 0 }
    }

    private fun encode() {
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var track = -1
        var muxerStarted = false
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder.configure(
                MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    AudioTimelineMixer.RATE,
                    1,
                ).apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
                },
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            encoder.start()
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val info = MediaCodec.BufferInfo()
            var frameIndex = 0L
            var inputEnded = false
            var outputEnded = false
            while (!outputEnded) {
                // At most 256 frames per turn, so encoder input and output are still serviced
                // under heavy traffic.
                for (drained in 0 until 256) {
                    val frame = pendingFrames.poll() ?: break
                    // Only raw microphone pilot frames go through the enhancer; other frames reach
                    // the mixer unchanged.
                    mixer.offer(
                        if (
                            frame.kind == MediaAudioBus.Kind.PILOT &&
                            (frame.source == "microphone" || frame.source == "group-microphone-raw")
                        )
                            MediaAudioBus.Frame(
                                frame.source,
                                frame.kind,
                                rawPilotEnhancer.process(frame.samples),
                                frame.timeUs,
                                frame.live,
                            )
                        else frame,
                    )
                }
                if (!inputEnded) {
                    // Block n starts n×20 ms after startUs; frameIndex 50 gives 1_000_000.
                    val presentationUs = frameIndex * 20_000
                    // With startUs 0 and endUs 1_010_000, block 50 at 1_000_000 is still encoded
                    // and block 51 at 1_020_000 triggers end of stream.
                    val shouldFinish = endUs != Long.MAX_VALUE &&
                        startUs + presentationUs >= endUs
                    // Blok trafia do enkodera dopiero 600 ms po swoim czasie, by spóźnione ramki zdążyły dojść.
                    val blockDeadlineUs =
                        startUs + presentationUs + 600_000L
                    // Until a block's deadline passes the thread sleeps briefly; after stop,
                    // blocks before endUs still wait out their 600 ms.
                    if (
                        !shouldFinish &&
                        SystemClock.elapsedRealtimeNanos() / 1_000 < blockDeadlineUs
                    ) {
                        Thread.sleep(3)
                    } else {
                        // With no free buffer within 10 ms, frameIndex does not advance and the
                        // same block is tried next turn.
                        val inputIndex = encoder.dequeueInputBuffer(10_000)
                        if (inputIndex >= 0) {
                            // PCM samples are written as little-endian 16-bit values.
                            val input = encoder.getInputBuffer(inputIndex)!!
                                .order(ByteOrder.LITTLE_ENDIAN)
                            input.clear()
                            if (shouldFinish) {
                                encoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    presentationUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                inputEnded = true
                            } else {
                                mixer.take().forEach { input.putShort(it) }
                                // 640 bytes is 320 16-bit mono samples, the 20 ms step that
                                // frameIndex advances by at 16 kHz.
                                encoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    640,
                                    presentationUs,
                                    0,
                                )
                                frameIndex++
                            }
                        }
                    }
                }
                // Drains every ready output buffer without blocking, then returns to feeding
                // input.
                while (true) {
                    val outputIndex = encoder.dequeueOutputBuffer(info, 0)
                    when {
                        outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                        // The track is added and the muxer started only when the encoder reports
                        // its format; data before that is not written.
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            track = muxer.addTrack(encoder.outputFormat)
                            muxer.start()
                            muxerStarted = true
                        }
                        outputIndex >= 0 -> {
                            // Codec config buffers are skipped because the muxer takes the codec
                            // setup from the format added as the track.
                            if (
                                info.size > 0 &&
                                (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 &&
                                muxerStarted
                            ) {
                                val output = encoder.getOutputBuffer(outputIndex)!!
                                output.position(info.offset)
                                output.limit(info.offset + info.size)
                                muxer.writeSampleData(track, output, info)
                            }
                            // The loop ends only when the encoder passes end of stream through.
                            outputEnded = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            encoder.releaseOutputBuffer(outputIndex, false)
                            if (outputEnded) break
                        }
                    }
                }
            }
        } catch (failure: Throwable) {
            // Any failure ends encoding and is kept in error, so stop returns null.
            error = failure
        } finally {
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            // Stopping an unstarted muxer is skipped; a failure while stopping it is recorded as
            // the error.
            if (muxerStarted) runCatching { muxer?.stop() }.onFailure { error = it }
            runCatching { muxer?.release() }
            // In finally so stop's wait always ends, even after a failure.
            finished.countDown()
        }
    }

    companion object {
        /**
         * Set by start and cleared by stop; the static helpers below do nothing while it is null.
         */
        @Volatile private var active: VideoAudioRecorder? = null

        fun cancelSource(source: String) {
            active?.mixer?.cancel(source)
        }

        fun muteRemote() {
            // Remote audio is cut from the current time onward.
            active?.mixer?.cancelRemote(SystemClock.elapsedRealtimeNanos() / 1_000)
        }
    }
}
