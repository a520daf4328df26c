/*
 * Runs one camera2 device on a dedicated worker thread and provides a live preview, JPEG stills,
 * and video with a HUD overlay plus separately recorded audio. open picks the lens and stream
 * sizes, then opens the device and hands over to configurePreview, which builds a session for the
 * preview and JPEG surfaces. takePhoto reuses that session. startVideo swaps in a
 * preview-plus-encoder session, and stopVideo returns to configurePreview once saving ends. Camera
 * and session state is changed on the worker handler, file writing and publishing run on the
 * single io executor, and listener callbacks are posted to the main looper. A generation counter
 * and the closeRequested flag let late device and session callbacks see that they belong to an
 * outdated open or a closing engine, so they close what they receive.
 */
package pl.allarix.media

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import pl.allarix.data.FlightRepository

/**
 * videoDataProvider supplies HUD data while recording. When it is null or returns null, the HUD
 * reads the current state from FlightRepository instead.
 */
class CameraEngine(
    context: Context,
    private val listener: Listener,
    private val videoDataProvider: ((CameraOptions) -> VideoFlightData?)? = null,
) {
    /**
     * Every call into this listener is posted to the main looper, so implementations run on the UI
     * thread.
     */
    interface Listener {
        /**
         * size is the mode shared by the preview and the encoder, and sensorOrientation is in
         * degrees, defaulting to 90 when the device does not report it.
         */
        fun ready(size: Size, sensorOrientation: Int, front: Boolean)
        /**
         * Values sent here are preview, starting, recording and saving.
         */
        fun state(value: String)
        fun photo(file: SavedMedia)
        /**
         * warning is non-null when the video was saved without sound or its audio failed.
         */
        fun recorded(file: SavedMedia, warning: String?)
        /**
         * Receives the throwable's message, or a generic camera-error text when the message is
         * null.
         */
        fun failed(message: String)
    }

    private val context = context.applicationContext
    /**
     * The thread starts at construction, and every public operation is posted to its handler, so
     * the operations run one at a time in the order they were called.
     */
    private val thread = HandlerThread("FindMe-camera").also { it.start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    // Saving and publishing run on one ordered thread, off the camera worker.
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "FindMe-media-save")
    }
    /**
     * Set only while recording. Camera frames pass through it before they reach the encoder
     * surface.
     */
    private var videoHud: VideoHudCompositor? = null

    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var jpeg: ImageReader? = null
    private var texture: SurfaceTexture? = null
    private var preview: Surface? = null
    /**
     * The initial value holds until open selects a supported mode. The same size also configures
     * the video encoder.
     */
    private var size = Size(1280, 720)
    private var sensor = 90
    private var front = false
    /**
     * Holds the file waiting for the next JPEG. It is cleared by whichever comes first: the image
     * arriving, a capture failure, the timeout or an exception.
     */
    private var pendingPhoto: File? = null
    private var finalVideo: File? = null
    /**
     * rawVideo and rawAudio are cache files that are merged into finalVideo when the recording
     * stops.
     */
    private var rawVideo: File? = null
    private var rawAudio: File? = null
    private var audio: VideoAudioRecorder? = null
    /**
     * Start time in microseconds of elapsedRealtime. It is shared with the audio recorder as a
     * time base and used to enforce the minimum clip length.
     */
    private var recordingStartedUs = 0L
    private var outputRotation = 0
    @Volatile var recording = false
        private set

    /**
     * True while an open, still capture, recording start or save is in progress. New photo and
     * video requests are ignored while it is set.
     */
    @Volatile var busy = false
        private set

    val audioError: String?
        get() = audio?.healthError

    val microphoneWarning: String?
        get() = audio?.microphoneWarning

    /**
     * Incremented by every open and by dispose. Callbacks compare it with the value they captured
     * to detect that they are stale.
     */
    private var generation = 0L
    /**
     * Set once by close and never cleared, so every later operation becomes a no-op.
     */
    private var closeRequested = false

    fun open(surface: SurfaceTexture, frontCamera: Boolean) {
        worker.post {
            if (closeRequested) return@post
            busy = true; generation++
            val token = generation
            // The previous device and its surfaces are released before the new texture is adopted,
            // so two devices are never held at once.
            releaseCamera(); texture = surface
            runCatching {
                val manager = context.getSystemService(CameraManager::class.java)
                val wanted = if (frontCamera) CameraCharacteristics.LENS_FACING_FRONT
                else CameraCharacteristics.LENS_FACING_BACK
                // Takes the first camera whose lens faces the requested way. If none matches, the
                // error thrown here is caught below and reported.
                val id = manager.cameraIdList.firstOrNull {
                    manager.getCameraCharacteristics(it)
                        .get(CameraCharacteristics.LENS_FACING) == wanted
                } ?: error(if (frontCamera) "Telefon nie ma przedniej kamery" else "Telefon nie ma tylnej kamery")
                val characteristics = manager.getCameraCharacteristics(id)
                front = frontCamera
                sensor = characteristics
                    .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
                val map = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: error("Brak trybów kamery")
                // Video sizes are limited to those the SurfaceTexture can also take, so a single
                // size can serve both the preview and the encoder.
                val previewSizes = map.getOutputSizes(SurfaceTexture::class.java).toSet()
                val videoSizes = map.getOutputSizes(MediaRecorder::class.java)
                    .filter { it in previewSizes }
                // Prefer a 16:9 mode at or below 720p; otherwise fall back to the
                // smallest supported video mode.
                size = videoSizes
                    .filter { it.width <= 1280 && it.height <= 720 }
                    .minByOrNull {
                        // The aspect deviation is multiplied by a million so that it outweighs the
                        // area, and subtracting the area makes the larger mode win among equal
                        // ratios. For example, 1280x720 scores 0 - 921600 = -921600 and 960x720
                        // scores about 444444 - 691200 = -246756, so 1280x720 is chosen.
                        kotlin.math.abs(
                            it.width.toDouble() / it.height - 16.0 / 9.0
                        ) * 1_000_000 - it.width * it.height
                    } ?: videoSizes.minByOrNull { it.width * it.height }
                    ?: error("Brak trybu wideo")
                // The texture buffer is sized to the chosen mode, so preview frames match what the
                // encoder later receives.
                surface.setDefaultBufferSize(size.width, size.height)
                preview = Surface(surface)

                // Takes the largest JPEG size whose sides are both at most 2560, or else the
                // smallest JPEG size. minBy throws on an empty list, and that exception is
                // reported like any other open failure.
                val photoSize = map.getOutputSizes(ImageFormat.JPEG)
                    .filter { it.width <= 2560 && it.height <= 2560 }
                    .maxByOrNull { it.width * it.height }
                    ?: map.getOutputSizes(ImageFormat.JPEG).minBy { it.width * it.height }
                val reader = ImageReader.newInstance(
                    photoSize.width, photoSize.height, ImageFormat.JPEG, 2
                )
                // Runs on the worker. acquireLatestImage drops any older queued frame, and use
                // closes the image on every path.
                reader.setOnImageAvailableListener({ src ->
                    src.acquireLatestImage()?.use { image ->
                        val target = pendingPhoto ?: return@setOnImageAvailableListener
                        // Clearing the target before writing lets the timeout check see that the
                        // capture was delivered.
                        pendingPhoto = null
                        runCatching {
                            // A JPEG image has a single plane, whose remaining bytes form the
                            // complete encoded file.
                            val buffer = image.planes[0].buffer
                            val bytes = ByteArray(buffer.remaining()); buffer.get(bytes)
                            target.writeBytes(bytes)
                            io.execute {
                                runCatching {
                                    // Publishing runs on io so the worker stays free. Its result
                                    // is the SavedMedia handed to the listener.
                                    MediaFiles.publish(context, target)
                                }.onSuccess {
                                    // busy is cleared only after a successful publish. On failure,
                                    // report clears it.
                                    busy = false
                                    main.post { listener.photo(it); listener.state("preview") }
                                }.onFailure {
                                    report(
                                        IllegalStateException(
                                            "Nie można zapisać zdjęcia w Download/mojeMediaPPG: " +
                                                it.message,
                                            it
                                        )
                                    )
                                }
                            }
                        }.onFailure { target.delete(); report(it) }
                    }
                    // A close that waited for this photo goes on now.
                    if (closeRequested) dispose()
                }, worker)
                jpeg = reader
                manager.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        // A newer open or a close happened while this device was opening, so the
                        // device is closed and left unused.
                        if (token != generation || closeRequested) {
                            device.close()
                            return
                        }
                        camera = device
                        configurePreview()
                    }

                    override fun onDisconnected(device: CameraDevice) {
                        device.close()
                        // Only the current generation reports the loss; devices replaced by a
                        // newer open close silently. The closed device is dropped, so the preview
                        // is not rebuilt on it after a recording is saved.
                        if (token == generation) {
                            camera = null
                            report(IllegalStateException("Kamera została odłączona"))
                        }
                    }

                    override fun onError(device: CameraDevice, error: Int) {
                        device.close()
                        if (token == generation) {
                            camera = null
                            report(IllegalStateException("Kamera niedostępna ($error)"))
                        }
                    }
                }, worker)
            }.onFailure { report(it) }
        }
    }

    /**
     * Needs the device, the preview surface and the JPEG surface, and returns silently if any is
     * missing. The JPEG surface joins the session so takePhoto can capture without reconfiguring,
     * but the repeating request targets only the preview.
     */
    private fun configurePreview() {
        val active = camera ?: return
        val preview = preview ?: return
        val jpeg = jpeg?.surface ?: return
        createSession(listOf(preview, jpeg)) { captureSession ->
            val request = active.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(preview)
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
                set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
            }.build()
            // This runs after every open and after every saved recording, so busy is cleared and
            // ready is re-sent each time the preview returns.
            captureSession.setRepeatingRequest(request, null, worker)
            busy = false
            main.post { listener.ready(size, sensor, front); listener.state("preview") }
        }
    }

    private fun createSession(
        targets: List<Surface>,
        onReady: (CameraCaptureSession) -> Unit,
    ) {
        // The token lets a session configured after a newer open or a dispose close itself instead
        // of being adopted.
        val token = generation
        // The old session is closed before the new one is requested, so at most one session is
        // ever held.
        session?.close(); session = null
        camera?.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(captureSession: CameraCaptureSession) {
                if (closeRequested || generation != token) {
                    captureSession.close(); return
                }
                session = captureSession
                // Failures while building or starting requests are reported instead of escaping
                // into the camera callback.
                runCatching { onReady(captureSession) }.onFailure(::report)
            }

            override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                captureSession.close()
                report(IllegalStateException("Nie można przygotować podglądu kamery"))
            }
        }, worker)
    }

    /** Captures a still through the active camera session. */
    fun takePhoto(deviceAngle: Int) {
        worker.post {
            // Ignored requests get no callback. Stills are refused during recording because the
            // recording session has no JPEG surface.
            if (busy || recording || closeRequested) return@post
            val active = camera ?: return@post
            val captureSession = session ?: return@post
            busy = true
            // The target file is allocated before capture, and every failure path deletes it.
            val target = MediaFiles.next(context, "jpg")
            pendingPhoto = target
            runCatching {
                val request = active.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(jpeg!!.surface)
                    set(CaptureRequest.JPEG_ORIENTATION, rotation(deviceAngle))
                    set(CaptureRequest.JPEG_QUALITY, 95.toByte())
                    set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )
                }.build()
                // This is a single capture; the repeating preview request keeps running. Success
                // is handled by the image listener, not by this callback.
                captureSession.capture(
                    request, object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureFailed(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            failure: CaptureFailure,
                        ) {
                            pendingPhoto = null
                            target.delete()
                            report(IllegalStateException("Nie udało się zrobić zdjęcia"))
                            if (closeRequested) dispose()
                        }
                    }, worker
                )
                // After 7 seconds the check compares identity with this target, so a later photo's
                // pending file is never dropped by an earlier timeout.
                worker.postDelayed({
                    if (pendingPhoto == target) {
                        // The image did not arrive in time; drop the pending
                        // capture so the next shot starts a fresh operation.
                        pendingPhoto = null
                        target.delete()
                        report(IllegalStateException("Upłynął czas wykonania zdjęcia"))
                        if (closeRequested) dispose()
                    }
                }, 7_000L)
            }.onFailure {
                pendingPhoto = null
                target.delete()
                report(it)
            }
        }
    }

    fun startVideo(deviceAngle: Int, options: CameraOptions) {
        worker.post {
            if (busy || recording || closeRequested) return@post
            val active = camera ?: return@post
            busy = true
            // starting is sent before the encoder is built, so the UI reacts even if setup then
            // fails.
            main.post { listener.state("starting") }
            runCatching {
                finalVideo = MediaFiles.next(context, "mp4")
                // Both cache names come from separate nanoTime calls.
                rawVideo = File(context.cacheDir, "camera-${System.nanoTime()}.mp4")
                rawAudio = File(context.cacheDir, "camera-${System.nanoTime()}.m4a")
                // The rotation is fixed when recording starts and is used for the encoder hint,
                // the HUD and the final muxing.
                outputRotation = rotation(deviceAngle)
                val encoder = MediaRecorder()
                recorder = encoder
                // MediaRecorder requires this order: the source, then the output format, then the
                // file, encoder and size settings, and finally prepare.
                encoder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                encoder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                encoder.setOutputFile(rawVideo!!.absolutePath)
                encoder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                encoder.setVideoSize(size.width, size.height)
                encoder.setVideoEncodingBitRate(5_000_000)
                encoder.setVideoFrameRate(30)
                encoder.setOrientationHint(outputRotation)
                // An encoder error goes through the normal stop path, so whatever was recorded
                // still gets saved.
                encoder.setOnErrorListener { _, _, _ -> worker.post { stopVideo() } }
                encoder.prepare()
                videoHud = VideoHudCompositor(
                    encoder.getSurface(),
                    size.width,
                    size.height,
                    outputRotation,
                    options,
                    worker,
                    {
                        videoDataProvider?.invoke(options)
                            ?: VideoFlightData.from(
                                FlightRepository.get(context).current(),
                                options,
                                System.currentTimeMillis()
                            )
                    },
                    ::report,
                    sensor,
                    front
                )
                val encoderSurface = videoHud!!.inputSurface
                // The preview-plus-JPEG session is replaced with one that feeds the preview and
                // the HUD input surface.
                createSession(listOf(preview!!, encoderSurface)) { captureSession ->
                    val request = active.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                        addTarget(preview!!); addTarget(encoderSurface)
                        set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                        )
                    }.build()
                    captureSession.setRepeatingRequest(request, null, worker)
                    // The encoder starts only after the session is configured and frames are
                    // flowing. The start time is elapsedRealtimeNanos divided by 1000, which gives
                    // microseconds.
                    encoder.start(); recording = true; recordingStartedUs = SystemClock.elapsedRealtimeNanos() / 1_000
                    MediaAudioBus.videoActive = true
                    // An audio recorder exists only if some audio source is enabled. Otherwise
                    // audio stays null and stopVideo copies the raw video as it is.
                    if (options.pilotAudio || options.appAudio || options.remoteAudio) {
                        audio = VideoAudioRecorder(
                            context, options, recordingStartedUs,
                            rawAudio!!
                        ).also(VideoAudioRecorder::start)
                    }
                    recording = true; busy = false
                    main.post { listener.state("recording") }
                }
            }.onFailure { report(it) }
        }
    }

    fun setIndicatorsEnabled(enabled: Boolean) {
        worker.post {
            // Has no effect when no recording is running.
            videoHud?.indicatorsEnabled = enabled
        }
    }

    fun stopVideo() {
        worker.post {
            // Ignored unless a recording is running and no start or save is in progress.
            if (!recording || busy) return@post
            // Keep at least 500 ms of recording before stopping MediaRecorder.
            val elapsed = SystemClock.elapsedRealtimeNanos() / 1_000 - recordingStartedUs
            // A stop 200 ms after the start gives elapsed = 200000 µs, so the stop is re-posted
            // after (500000 - 200000) / 1000 = 300 ms.
            if (elapsed < 500_000L) {
                worker.postDelayed({ stopVideo() }, (500_000L - elapsed) / 1_000)
                return@post
            }
            busy = true
            main.post { listener.state("saving") }
            val encoder = recorder
            val audioEncoder = audio
            // Snapshot mutable engine fields before post to the save executor.
            val rawVideo = rawVideo!!
            val rawAudio = rawAudio!!
            val finalVideo = finalVideo!!
            val rotationHint = outputRotation
            // The frame count is read before the HUD is closed below.
            val hudFrames = videoHud?.renderedFrames ?: 0L
            // The end time is taken now, so the audio is trimmed to the moment the stop was
            // handled rather than the moment saving begins.
            val lastAudioUs = SystemClock.elapsedRealtimeNanos() / 1_000
            // The stop result is kept instead of thrown, so the io step can decide whether the raw
            // video can still be used.
            val encoderStop = runCatching {
                // A lost camera fails stopRepeating; the encoder is still stopped so the clip is
                // kept.
                runCatching { session?.stopRepeating() }; encoder?.stop()
            }
            runCatching { videoHud?.close() }
            videoHud = null
            runCatching { encoder?.release() }
            recorder = null; recording = false; audio = null
            MediaAudioBus.videoActive = false
            // The recording session is closed here; configurePreview rebuilds the preview after
            // saving.
            session?.close(); session = null
            io.execute {
                var warning: String? = null
                // If muxing fails, fall back to the raw video without audio.
                runCatching {
                    // Rethrows an encoder stop failure so the recovery branch handles it.
                    encoderStop.getOrThrow()
                    val completedAudio = audioEncoder?.stop(lastAudioUs)
                    // An audio recorder that produced no file still allows a silent video, and the
                    // recorder's error becomes the warning.
                    if (audioEncoder != null && completedAudio == null) {
                        val reason = audioEncoder.error?.message ?: "błąd zapisu audio"
                        warning = "Film bez dźwięku: $reason"
                    }
                    if (completedAudio != null) {
                        MediaFiles.combine(rawVideo, completedAudio, finalVideo, rotationHint)
                    } else {
                        rawVideo.copyTo(finalVideo)
                    }
                }.recoverCatching {
                    runCatching { audioEncoder?.stop(lastAudioUs) }
                    finalVideo.delete()
                    if (rawVideo.length() > 0L && encoderStop.isSuccess) {
                        rawVideo.copyTo(finalVideo)
                        warning = "Zapisano obraz bez dźwięku: ${it.message}"
                    } else {
                        throw it
                    }
                }.onSuccess {
                    val audioReport = audioEncoder?.report ?: "audio disabled"
                    Log.i("FindMeVideo", audioReport)
                    // Write a diagnostic report next to the saved video.
                    runCatching {
                        val report = MediaFiles.diagnosticFile(context, finalVideo.name)
                        report.writeText(
                            JSONObject()
                                .put("audio", audioEncoder?.report ?: "disabled")
                                .put("warning", warning)
                                .put("rotation", rotationHint)
                                .put("hudFrames", hudFrames)
                                .toString(2)
                        )
                    }
                    runCatching { MediaFiles.publish(context, finalVideo) }
                        .onSuccess {
                            // The cache copies are deleted only after a successful publish, so a
                            // failed publish leaves the working copy in place.
                            rawVideo.delete(); rawAudio.delete()
                            main.post { listener.recorded(it, warning) }
                        }
                        .onFailure {
                            report(
                                IllegalStateException(
                                    "Nie można zapisać filmu w Download/mojeMediaPPG. Zachowano kopię roboczą: ${it.message}",
                                    it
                                )
                            )
                        }
                }.onFailure(::report)
                // Back on the worker, busy is cleared, then the engine is disposed if close
                // arrived during saving, or the preview is restored.
                worker.post {
                    busy = false
                    if (closeRequested) dispose()
                    else configurePreview()
                }
            }
        }
    }

    private fun rotation(deviceAngle: Int): Int = CameraOrientationPolicy.outputRotation(
        sensor = sensor,
        front = front,
        device = deviceAngle
    )

    /** Finalizes a running recording, then releases the camera and worker threads. */
    fun close() {
        worker.post {
            // Makes repeated close calls harmless.
            if (closeRequested) return@post
            closeRequested = true
            // A running recording is finalized first; dispose follows once saving ends. A photo
            // being captured is likewise saved first, and dispose follows once it resolves.
            if (recording) stopVideo() else {
                if (busy && recorder != null) {
                    generation++
                    dispose()
                } else if (pendingPhoto == null) {
                    dispose()
                }
            }
        }
    }

    private fun dispose() {
        // Bumping the generation makes pending device and session callbacks discard what they
        // receive.
        generation++
        releaseCamera()
        runCatching { videoHud?.close() }
        videoHud = null
        runCatching { recorder?.release() }; recorder = null
        // Queued posts and timeouts are removed before the looper quits. shutdown lets tasks
        // already queued on io finish but accepts no new ones.
        worker.removeCallbacksAndMessages(null)
        thread.quitSafely()
        io.shutdown()
    }

    /**
     * Releases the session, then the device, the JPEG reader and the preview Surface. The
     * SurfaceTexture passed to open is not released here.
     */
    private fun releaseCamera() {
        session?.close(); session = null
        camera?.close(); camera = null
        jpeg?.close(); jpeg = null
        preview?.release(); preview = null
    }

    /**
     * Clears busy. If recording, it stops and saves what was captured. If an encoder exists but
     * recording never started, it removes the HUD, the encoder and the cache files and restores
     * the preview unless the engine is closing. The failure message is always posted.
     */
    private fun report(error: Throwable) {
        busy = false
        if (recording) stopVideo() else if (recorder != null) {
            runCatching { videoHud?.close() }; videoHud = null
            runCatching { recorder?.release() }; recorder = null
            rawVideo?.delete(); rawAudio?.delete()
            runCatching { if (!closeRequested) configurePreview() }
        }
        main.post { listener.failed(error.message ?: "Błąd kamery") }
    }
}
