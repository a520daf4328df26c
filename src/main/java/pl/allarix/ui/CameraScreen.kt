/*
 * The camera screen that MainActivity lays over the map: a live preview (TextureView) with the
 * HUD (VideoHudView) on top and buttons for a photo, a series, a video, the lens, the HUD
 * indicators and the way back to the map. open builds it and starts a CameraEngine once the
 * preview's texture exists; close releases the engine (a running video is saved first) and removes
 * the screen. The capture angle follows the phone's orientation through CameraOrientationPolicy,
 * the preview is fitted with CameraPreviewTransform, and CameraIdleTimeout closes a preview left
 * idle. command runs the spoken camera commands that MainActivity registers with
 * CameraVoiceControl; it opens the preview first when a command needs it.
 */
package pl.allarix.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import pl.allarix.media.CameraEngine
import pl.allarix.media.CameraIdleTimeout
import pl.allarix.media.CameraOptions
import pl.allarix.media.CameraOptionsStore
import pl.allarix.media.CameraOrientationPolicy
import pl.allarix.media.CameraPreviewTransform
import pl.allarix.media.SavedMedia
import pl.allarix.media.VideoCommandRecognizer
import pl.allarix.voice.CameraVoiceCommand

/**
 * Implements CameraEngine.Listener. The engine reports back through ready, state, photo, recorded
 * and failed, and those callbacks update the fields that the buttons, refresh and the voice
 * commands read. A null screen is the closed state that open, close, command and ready all test.
 */
internal class CameraScreen(private val activity: Activity, private val root: FrameLayout) : CameraEngine.Listener {
    /**
     * Runs tick and burst on the main thread, so both may touch the views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val idle = CameraIdleTimeout()
    private val store = CameraOptionsStore(activity)
    /**
     * Reloaded from the store on every open. toggleIndicators changes this copy and writes back
     * only the indicator flag.
     */
    private var options = CameraOptions()
    private var screen: FrameLayout? = null
    private var preview: TextureView? = null
    private var hud: VideoHudView? = null
    private var status: TextView? = null
    private var videoButton: Button? = null
    private var lensButton: Button? = null
    /**
     * The buttons that updateAngle turns as one group to keep them upright.
     */
    private var controls = emptyList<View>()
    private var engine: CameraEngine? = null
    private var texture: SurfaceTexture? = null
    /** Set by ready; null until the preview runs. */
    private var size: Size? = null
    /**
     * Stays at 90 until ready reports the real sensor orientation. applyTransform and updateAngle
     * use this value before then.
     */
    private var sensor = 90
    /**
     * close does not reset this, so a reopened preview asks the engine for the last lens used.
     * lensCommand sets it before open for the same reason.
     */
    private var front = false
    /**
     * The last device orientation in degrees from the listener. It stays 0 until the first event.
     */
    private var physical = 0
    /**
     * The capture angle handed to takePhoto and startVideo. It is also passed back into
     * captureAngle as the previous value.
     */
    private var angle = 0
    /**
     * The last text from the engine's state callback. refresh matches "recording", "starting" and
     * "saving". close does not clear it.
     */
    private var state = ""
    /**
     * Photos still to take in a series. While above zero, it keeps the idle timer busy and shows
     * the count on the status line.
     */
    private var burstLeft = 0
    /** A spoken command that waits for the preview it opened. */
    private var afterReady: (() -> Unit)? = null

    private val orientation = object : OrientationEventListener(activity) {
        override fun onOrientationChanged(degrees: Int) {
            // Unknown readings are skipped, so the last known physical angle stays in force.
            if (degrees == ORIENTATION_UNKNOWN) return
            physical = degrees
            updateAngle()
        }
    }

    /** Closes an idle preview and keeps the status line fresh while the screen is open. */
    private val tick = object : Runnable {
        override fun run() {
            // After close the engine is null, so the chain stops without being reposted.
            val engine = engine ?: return
            val now = SystemClock.elapsedRealtime()
            // A running save, a video or a series left to shoot counts as busy, so the timeout
            // cannot close the preview in the middle of them.
            idle.setBusy(now, engine.busy || engine.recording || burstLeft > 0)
            if (idle.expired(now)) {
                close()
                toast("Kamera zamknięta po 30 s bezczynności")
                return
            }
            refresh()
            // The next run is scheduled for the remaining idle time, clamped to 1–1000 ms. With
            // 400 ms left it runs in 400 ms; with 20 s left it runs in 1 s, so the status line
            // refreshes every second; at zero or below it runs in 1 ms.
            handler.postDelayed(this, idle.remaining(now).coerceIn(1L, 1_000L))
        }
    }

    /** A series: 10 photos, one a second. */
    private val burst = object : Runnable {
        override fun run() {
            val engine = engine ?: return
            // stop and close set the count to 0, so a run that was already queued does nothing.
            if (burstLeft <= 0) return
            burstLeft--
            engine.takePhoto(angle)
            // After the last photo the chain ends, and refresh drops the "Seria" count from the
            // status line.
            if (burstLeft > 0) handler.postDelayed(this, 1_000L) else refresh()
        }
    }

    fun open() {
        if (screen != null) return
        // Without camera permission, open asks for the camera and the microphone together and
        // builds nothing; open must be called again once permission is granted.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), REQUEST_CAMERA)
            toast("Zezwól aplikacji na używanie kamery")
            return
        }
        options = store.load()
        // Loads the offline commands used while a video records.
        if (options.video) VideoCommandRecognizer.prepare(activity)
        // The engine is created first because the texture listener below captures it.
        val engine = CameraEngine(activity, this)
        this.engine = engine
        val preview = TextureView(activity).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    texture = surface
                    // The engine opens only once the preview's surface exists. The surface is kept
                    // in texture so that lens can reopen the engine on it.
                    engine.open(surface, front)
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = applyTransform()
                // Returning true lets TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            }
        }
        val hud = VideoHudView(activity).apply { options = this@CameraScreen.options }
        val status = TextView(activity).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0x99000000.toInt())
            setPadding(16, 8, 16, 8)
        }
        // The photo and series buttons show only when photos are enabled in the stored options,
        // and the video and indicator buttons only when video is. The lens and map buttons always
        // show.
        val photoButton = button("ZDJĘCIE", options.photos) { shoot() }
        val seriesButton = button("SERIA", options.photos) { series() }
        // The same button starts a video and, while recording, stops it.
        val videoButton = button("FILM", options.video) { if (engine.recording) stop() else startVideo() }
        val lensButton = button("OBIEKTYW", true) { lens(!front) }
        val indicatorsButton = button("WSKAŹNIKI", options.video) { toggleIndicators() }
        val mapButton = button("MAPA", true) { close() }
        val bar = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            listOf(photoButton, seriesButton, videoButton, lensButton, indicatorsButton, mapButton).forEach(::addView)
        }
        val screen = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview, FrameLayout.LayoutParams(-1, -1))
            addView(hud, FrameLayout.LayoutParams(-1, -1))
            addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
            addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        this.screen = screen
        this.preview = preview
        this.hud = hud
        this.status = status
        this.videoButton = videoButton
        this.lensButton = lensButton
        controls = listOf(photoButton, seriesButton, videoButton, lensButton, indicatorsButton, mapButton)
        root.addView(screen, FrameLayout.LayoutParams(-1, -1))
        // The listener starts and the angle is computed before the first ready callback. The idle
        // clock starts and the tick chain begins.
        orientation.enable()
        updateAngle()
        idle.opened(SystemClock.elapsedRealtime())
        handler.post(tick)
        refresh()
    }

    fun close() {
        val screen = screen ?: return
        // Pending series shots, a waiting voice action and both runnables are cleared before the
        // engine and views are dropped, so no queued work touches freed objects.
        burstLeft = 0
        afterReady = null
        handler.removeCallbacks(tick)
        handler.removeCallbacks(burst)
        orientation.disable()
        idle.closed()
        // A running video is stopped and saved before the engine lets the camera go.
        engine?.close()
        engine = null
        texture = null
        size = null
        root.removeView(screen)
        this.screen = null
        preview = null
        hud = null
        status = null
        videoButton = null
        lensButton = null
        controls = emptyList()
    }

    fun command(command: CameraVoiceCommand): String? {
        // Voice commands count as activity only while the screen is shown.
        if (screen != null) idle.interacted(SystemClock.elapsedRealtime())
        // Settings are read fresh for each command, so a photo or video command is refused even
        // while the screen is closed.
        val stored = store.load()
        return when (command) {
            CameraVoiceCommand.OPEN_PREVIEW -> { open(); null }
            CameraVoiceCommand.CLOSE_PREVIEW -> { close(); null }
            // STOP is the only command here besides the lens changes that can return a message at
            // once.
            CameraVoiceCommand.STOP -> stop()
            CameraVoiceCommand.PHOTO ->
                if (!stored.photos) PHOTOS_OFF else whenReady { shoot() }
            CameraVoiceCommand.PHOTO_SERIES ->
                if (!stored.photos) PHOTOS_OFF else whenReady { series() }
            CameraVoiceCommand.START_VIDEO ->
                if (!stored.video) VIDEO_OFF else whenReady { startVideo() }
            CameraVoiceCommand.SWITCH_LENS -> lensCommand(!front)
            CameraVoiceCommand.FRONT_LENS -> lensCommand(true)
            CameraVoiceCommand.BACK_LENS -> lensCommand(false)
        }
    }

    private fun whenReady(action: () -> String?): String? {
        // An action runs at once only when the screen is open and the engine has reported ready.
        // Otherwise it waits in afterReady, and its message is shown as a toast, because this call
        // has already returned null.
        if (screen != null && size != null) return action()
        afterReady = { action()?.let(::toast) }
        // If the screen is already open but not yet ready, open returns at once and the action
        // waits for ready.
        open()
        return null
    }

    private fun lensCommand(wantFront: Boolean): String? {
        if (screen != null) return lens(wantFront)
        // With the screen closed, the wanted lens is stored first so that the engine opened by
        // open uses it.
        front = wantFront
        open()
        return null
    }

    private fun shoot(): String? {
        engine?.takePhoto(angle)
        return null
    }

    private fun series(): String? {
        // Pressing a second time restarts at 10. Removing the queued run first keeps two chains
        // from shooting at once.
        burstLeft = 10
        handler.removeCallbacks(burst)
        handler.post(burst)
        refresh()
        return null
    }

    private fun startVideo(): String? {
        // The video takes the options freshly loaded from the store, not this screen's copy.
        engine?.startVideo(angle, store.load())
        return null
    }

    /** Ends the video, or else the series. */
    private fun stop(): String? {
        // A running video is stopped with no message. Otherwise a series counts as stopped, and
        // the message appears only when neither a video nor a series was running.
        val series = burstLeft > 0
        burstLeft = 0
        handler.removeCallbacks(burst)
        val engine = engine
        if (engine != null && engine.recording) {
            engine.stopVideo()
            return null
        }
        refresh()
        return if (series) null else "Nic nie jest nagrywane"
    }

    private fun lens(wantFront: Boolean): String? {
        val engine = engine ?: return null
        // The lens is locked while recording. Asking for the lens already in use does nothing.
        if (engine.recording) return "Obiektyw zmienisz poza nagrywaniem filmu"
        if (wantFront == front) return null
        front = wantFront
        // The engine reopens on the same preview surface. Without a surface, only the wanted lens
        // is stored.
        texture?.let { engine.open(it, front) }
        return null
    }

    private fun toggleIndicators() {
        options = options.copy(indicatorsEnabled = !options.indicatorsEnabled)
        // Only the indicator flag is written onto freshly loaded settings, so other stored
        // settings are not overwritten by this screen's copy.
        store.save(store.load().copy(indicatorsEnabled = options.indicatorsEnabled))
        engine?.setIndicatorsEnabled(options.indicatorsEnabled)
        hud?.options = options
        hud?.invalidate()
    }

    override fun ready(size: Size, sensorOrientation: Int, front: Boolean) {
        // A ready callback that arrives after close is ignored.
        if (screen == null) return
        this.size = size
        sensor = sensorOrientation
        this.front = front
        applyTransform()
        updateAngle()
        // afterReady is cleared before it is invoked, so it runs only once.
        afterReady?.let { afterReady = null; it() }
    }

    override fun state(value: String) {
        state = value
        refresh()
    }

    override fun photo(file: SavedMedia) = toast("Zapisano zdjęcie: ${file.location}")

    override fun recorded(file: SavedMedia, warning: String?) =
        toast(listOfNotNull("Zapisano film: ${file.location}", warning).joinToString("\n"))

    override fun failed(message: String) {
        // A failed start also drops any voice action waiting for ready.
        afterReady = null
        toast(message)
    }

    private fun refresh() {
        val engine = engine ?: return
        // The "starting" state already counts as recording, so the button shows STOP and the lens
        // is locked before engine.recording turns true.
        val recording = engine.recording || state == "starting"
        videoButton?.text = if (recording) "STOP" else "FILM"
        lensButton?.isEnabled = !recording
        val label = when (state) {
            "recording" -> "● NAGRYWANIE"
            "starting" -> "Uruchamiam film…"
            "saving" -> "Zapisuję film…"
            else -> if (burstLeft > 0) "Seria: zostało $burstLeft" else "Podgląd kamery"
        }
        // The microphone warning is shown if present, otherwise the audio error, after the state
        // label.
        status?.text = listOfNotNull(label, engine.microphoneWarning ?: engine.audioError).joinToString("   ")
    }

    private fun applyTransform() {
        val view = preview ?: return
        val size = size ?: return
        // Before layout the view is 0×0. onSurfaceTextureSizeChanged calls this again once a size
        // is known.
        if (view.width == 0 || view.height == 0) return
        view.setTransform(CameraPreviewTransform.matrix(view.width, view.height, size, sensor, displayDegrees()))
    }

    /** The capture angle, and the turn of the buttons and the HUD that keeps them upright. */
    private fun updateAngle() {
        angle = CameraOrientationPolicy.captureAngle(options.orientation, sensor, physical, angle)
        // The turn that counters the difference between the capture angle and the display
        // rotation, so the controls and HUD stay upright.
        val rotation = CameraOrientationPolicy.controlsRotation(angle, displayDegrees())
        controls.forEach { it.rotation = rotation }
        hud?.angle = rotation
        hud?.invalidate()
    }

    @Suppress("DEPRECATION")
    private fun displayDegrees(): Int = activity.windowManager.defaultDisplay.rotation * 90

    private fun button(label: String, visible: Boolean, action: () -> Unit): Button =
        Button(activity).apply {
            text = label
            visibility = if (visible) View.VISIBLE else View.GONE
            setOnClickListener {
                // Every button press resets the idle timeout before its action runs.
                idle.interacted(SystemClock.elapsedRealtime())
                action()
            }
        }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    private companion object {
        // Request code for the permission request made in open.
        const val REQUEST_CAMERA = 8
        const val PHOTOS_OFF = "Zdjęcia są wyłączone w ustawieniach kamery"
        const val VIDEO_OFF = "Film jest wyłączony w ustawieniach kamery"
    }
}
