/*
 * Robolectric tests drive the camera screen of MainActivity through its buttons and through
 * CameraVoiceControl, with four shadows standing in for the hardware. FrameSession records which
 * camera each preview ran on and either posts a frame to every capture target or holds the targets
 * for the test to post later. JpegImage gives every image one plane holding JPEG, FileRecorder
 * writes VIDEO when stopped, and FileExtractor serves a file's bytes back as an audio or video
 * track. setUp registers two cameras, a pass-through AAC encoder, a downloads provider and a
 * real-time silent microphone, then clears FrameSession's shared state before building the
 * activity. The camera, encoders and savers run on other threads, so tests alternate between
 * advancing the paused main looper and sleeping in real time, then find views by walking the
 * window's view tree.
 */
package pl.allarix.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import pl.allarix.R
import pl.allarix.data.FlightRepository
import pl.allarix.media.MediaAudioBus
import pl.allarix.model.GeoPosition
import pl.allarix.stubs.MediaStoreDownloadsProvider
import pl.allarix.voice.CameraVoiceCommand
import pl.allarix.voice.CameraVoiceControl

/**
 * The device's camera: each capture draws one frame into every target, or holds the targets until the test
 * delivers; previews record the camera id.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class FrameSession : ShadowCameraCaptureSessionImpl() {
    /**
     * The real session this shadow is attached to; its device's id is what gets recorded.
     */
    @RealObject private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // The id is appended before delegating, so the last entry is always the camera whose
        // preview started most recently; the lens tests wait on that entry.
        previewCameras += session.device.id
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // With held set, the targets are only queued and no frame reaches them until the test
        // posts one. Otherwise each target gets one empty frame posted at once, which completes
        // the capture.
        held?.addAll(request.targets) ?: request.targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        return super.capture(request, callback, handler)
    }

    companion object {
        /**
         * This is a thread-safe list because the camera's thread appends while the test thread
         * reads. It lives in the companion and so outlives each test, which is why setUp clears
         * it.
         */
        val previewCameras = java.util.concurrent.CopyOnWriteArrayList<String>()
        /**
         * Null means capture frames are delivered immediately; a list means they are deferred.
         */
        var held: MutableList<Surface>? = null
    }
}

/** The JPEG the camera hands over in the image's single plane. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class JpegImage : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * Typed as Any because the shadowed class is only reachable by name; it is passed as the
     * enclosing instance of the plane.
     */
    @RealObject private lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(count: Int, format: Int, usage: Long): Any {
        val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        // The inner plane class's four-parameter constructor takes the enclosing image, two
        // integers (given as zero here) and the buffer.
        val create = plane.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
        // Exactly one plane is returned whatever count and format were asked for, and its buffer
        // wraps the JPEG bytes.
        return java.lang.reflect.Array.newInstance(plane, 1).also {
            java.lang.reflect.Array.set(it, 0, create.newInstance(image, 0, 0, ByteBuffer.wrap(JPEG)))
        }
    }
}

/** The encoder writes its file when stopped; the extractor reads back what recorder and muxer wrote. */
@Implements(MediaRecorder::class)
class FileRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        // This runs after the real stop, so the recorder's output file always ends up holding
        // exactly VIDEO. The video tests check the saved file's prefix against it.
        File(outputPath).writeBytes(VIDEO)
    }
}

@Implements(MediaExtractor::class)
class FileExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        // The format is chosen by extension. A ".m4a" path becomes a 16 kHz mono AAC track, and
        // any other path becomes 1280×720 AVC.
        val format = if (path.endsWith(".m4a")) MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
        else MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
        // The track carries the file's bytes as they are at this moment, so whatever the recorder
        // and encoder wrote is what the app reads back.
        addTrack(DataSource.toDataSource(path), format, File(path).readBytes())
        super.setDataSource(path)
    }
}

/**
 * Photo tests compare the saved file against these bytes exactly.
 */
private val JPEG = byteArrayOf(-1, -40, -1, -39)
/**
 * VIDEO is 2,048 bytes, each of value 7, making a prefix that is easy to recognise in the saved
 * video.
 */
private val VIDEO = ByteArray(2048) { 7 }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrameSession::class, JpegImage::class, FileRecorder::class, FileExtractor::class])
class CameraScreenTest {
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView as ViewGroup
    /**
     * The folder that the save toasts name as "Download/mojeMediaPPG/".
     */
    private val saved get() = File(Environment.getExternalStorageDirectory(), "Download/mojeMediaPPG")

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Back camera "0" has a 90° sensor and front camera "1" has 270°. The lens tests expect
        // the preview to alternate between these two ids.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270)
        // The encoder copies its input straight to its output, so PCM samples reach the saved file
        // byte for byte. That is what lets the video test find the tone there.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY)
        // The pilot's microphone delivers silence in real time, as a device does, so it cannot fill the recorder's queue.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // The source sleeps one millisecond per 32 bytes; for example, 3,200 bytes take
                // 100 ms. That matches 16-bit mono at 16 kHz.
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        // Both companion fields survive from the previous test and must be reset before the
        // activity opens a camera.
        FrameSession.previewCameras.clear()
        FrameSession.held = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun previewOpensFromTheMenuAndClosesToTheMap() {
        openFromMenu()
        // A non-identity transform shows that the preview was fitted to the sensor's orientation.
        assertTrue(!preview()!!.getTransform(null).isIdentity)
        button("MAPA").performClick()
        assertNull(preview())
    }

    @Test
    fun photoIsSavedToDownloads() {
        openFromMenu()
        button("ZDJĘCIE").performClick()
        waitFor { toast().startsWith("Zapisano zdjęcie: Download/mojeMediaPPG/") }
        // single() also asserts that exactly one file was saved.
        assertTrue(JPEG.contentEquals(saved.listFiles()!!.single().readBytes()))
    }

    @Test
    fun photoTakenJustBeforeTheScreenClosesIsStillSaved() {
        openFromMenu()
        // Installing the list makes the next capture hold its targets instead of completing.
        val held = java.util.concurrent.CopyOnWriteArrayList<Surface>().also { FrameSession.held = it }
        button("ZDJĘCIE").performClick()
        // This waits until the capture has reached the session, so the close below lands mid-shot.
        waitFor { held.isNotEmpty() }
        // The screen closes while the camera is still taking the shot, which arrives only after the close.
        button("MAPA").performClick()
        // The real-time pause lets the close proceed on the other threads before the frame
        // arrives.
        Thread.sleep(300)
        // Posting the held frames now delivers the shot only after the screen has gone.
        held.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        waitFor { toast().startsWith("Zapisano zdjęcie: Download/mojeMediaPPG/") }
        assertTrue(JPEG.contentEquals(saved.listFiles()!!.single().readBytes()))
    }

    @Test
    fun seriesTakesTenPhotosOneASecond() {
        openFromMenu()
        // Only toasts shown after this count, so earlier toasts cannot satisfy the loop.
        val before = ShadowToast.shownToastCount()
        button("SERIA").performClick()
        // The clock moves on a second only once the photo before is saved, however long the save takes.
        for (taken in 1..10) {
            // settle runs due work without moving the clock, so the next shot cannot fire early.
            // For example, when taken is 3, this waits for the third new toast and then expects
            // three files.
            settle { ShadowToast.shownToastCount() - before == taken }
            assertEquals(taken, saved.list()?.size)
            // This moves the clock exactly one second before the next photo is checked.
            idle(1_000)
        }
        assertEquals("Podgląd kamery", status())
    }

    @Test
    fun videoIsSavedWithTheMixedSoundTrack() {
        openFromMenu()
        button("FILM").performClick()
        waitFor { status() == "● NAGRYWANIE" }
        // A voice prompt during the recording lands in the video's sound track.
        MediaAudioBus.offer("tts:test:1", MediaAudioBus.Kind.APPLICATION, tone(1234, 3_200))
        // Recording continues for a second so that the prompt is mixed in before STOP.
        idle(1_000)
        button("STOP").performClick()
        waitFor { toast().startsWith("Zapisano film: Download/mojeMediaPPG/") }
        val video = saved.listFiles()!!.single().readBytes()
        assertTrue(video.copyOfRange(0, VIDEO.size).contentEquals(VIDEO))
        // ISO-8859-1 maps each byte to one character, so a substring search finds raw bytes. The
        // check looks for 320 consecutive samples of 1234, a tenth of the prompt, which proves the
        // mixed audio reached the file without needing the whole prompt intact.
        assertTrue(String(video, Charsets.ISO_8859_1).contains(String(tone(1234, 320), Charsets.ISO_8859_1)))
        // The preview comes back on the camera's thread after the save.
        waitFor { status() == "Podgląd kamery" }
        assertEquals("FILM", button("FILM").text)
    }

    @Test
    fun videoRecordedBeforeTheCameraIsLostIsStillSaved() {
        openFromMenu()
        button("FILM").performClick()
        waitFor { status() == "● NAGRYWANIE" }
        idle(1_000)
        // Another app takes the camera: the device closes and the recording stops on its own.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).triggerDisconnect()
        waitFor { toast().startsWith("Zapisano film: Download/mojeMediaPPG/") }
        assertTrue(saved.listFiles()!!.single().readBytes().copyOfRange(0, VIDEO.size).contentEquals(VIDEO))
        // The camera's thread outlives the loss, so the screen still closes to the map.
        idle(1_000)
        button("MAPA").performClick()
        assertNull(preview())
    }

    @Test
    fun lensSwitchesBetweenBackAndFront() {
        openFromMenu()
        button("OBIEKTYW").performClick()
        // The preview must restart on the front camera, id "1".
        waitFor { FrameSession.previewCameras.last() == "1" }
        button("OBIEKTYW").performClick()
        waitFor { FrameSession.previewCameras.last() == "0" }
    }

    @Test
    fun idlePreviewClosesAfterThirtySeconds() {
        openFromMenu()
        // At 28 s the preview must still be open and at 31 s closed, so the timeout falls between
        // the two. idle(28_000) runs 1,400 steps of 20 ms.
        idle(28_000)
        assertTrue(preview() != null)
        idle(3_000)
        assertNull(preview())
        assertEquals("Kamera zamknięta po 30 s bezczynności", toast())
    }

    @Test
    fun voiceCommandsDriveTheCamera() {
        CameraVoiceControl.execute(CameraVoiceCommand.OPEN_PREVIEW)
        // The voice path opens the screen without a button click, so only the texture delivery is
        // needed.
        deliverTexture()
        CameraVoiceControl.execute(CameraVoiceCommand.PHOTO)
        waitFor { toast().startsWith("Zapisano zdjęcie") }
        CameraVoiceControl.execute(CameraVoiceCommand.FRONT_LENS)
        waitFor { FrameSession.previewCameras.last() == "1" }
        CameraVoiceControl.execute(CameraVoiceCommand.START_VIDEO)
        waitFor { status() == "● NAGRYWANIE" }
        // execute returns the reply text; here the lens change is refused while recording.
        assertEquals("Obiektyw zmienisz poza nagrywaniem filmu", CameraVoiceControl.execute(CameraVoiceCommand.BACK_LENS))
        // The recording runs for 600 ms of looper time before it is stopped.
        idle(600)
        CameraVoiceControl.execute(CameraVoiceCommand.STOP)
        waitFor { toast().startsWith("Zapisano film") }
        CameraVoiceControl.execute(CameraVoiceCommand.CLOSE_PREVIEW)
        assertNull(preview())
    }

    @Test
    fun hudShowsAltitudeSpeedAndFlightTimeFromTheSnapshot() {
        val repository = FlightRepository.get(activity)
        val now = System.currentTimeMillis()
        repository.setGpsActive(true)
        // The 512.4 is expected to appear rounded as "512 m", and the 10.0 as "36 km/h", that is,
        // multiplied by 3.6.
        repository.updateOwnPosition(GeoPosition(52.0, 21.0, 512.4, 10.0, 0.0, 3.0, now))
        repository.setSessionState(active = true, testModeActive = false)
        // The flight started 3,725,000 ms ago, which is 3,725 s, or 1 h 2 min 5 s, hence
        // "01:02:05".
        repository.setActiveFlightProgress(now - 3_725_000L)
        openFromMenu()
        val hud = find(root) { it is VideoHudView }!!
        val canvas = Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
        hud.draw(canvas)
        // The shadow canvas records every drawText call; this collects their strings in order.
        val texts = shadowOf(canvas).let { shadow -> (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text } }
        assertTrue(texts.toString(), texts.containsAll(listOf("512 m", "36 km/h", "01:02:05")))
    }

    private fun openFromMenu() {
        activity.findViewById<View>(R.id.cameraButton).performClick()
        deliverTexture()
    }

    /** The display system hands the preview its texture; the preview then runs and is fitted. */
    private fun deliverTexture() {
        // A short idle first lets the screen attach its preview before the texture arrives.
        idle(20)
        // The listener is called directly with a 720×1280 portrait texture, as the display system
        // would.
        preview()!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        // This waits for both steps: the camera's preview has started, and the view's transform
        // has been set.
        waitFor { FrameSession.previewCameras.isNotEmpty() && !preview()!!.getTransform(null).isIdentity }
    }

    private fun addCamera(id: String, facing: Int, sensor: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val none = arrayOf<StreamConfigurationDuration>()
        // Each camera offers two output sizes, 1280×720 and 1920×1080.
        val modes = arrayOf(StreamConfiguration(0x22, 1280, 720, false), StreamConfiguration(0x21, 1920, 1080, false))
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, sensor)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMap(modes, none, none, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
            )
        }
        // The camera is registered under its id with the shadowed CameraManager, which is how the
        // app finds it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /**
     * Returns samples × 2 bytes of little-endian 16-bit PCM, all holding the same value;
     * tone(1234, 320) gives 640 bytes.
     */
    private fun tone(value: Int, samples: Int): ByteArray =
        ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(samples) { putShort(value.toShort()) } }.array()

    /**
     * Moves the main looper clock in 20 ms steps, always at least one: idle(1_000) runs 50 steps,
     * and idle(10) still moves 20 ms. Stepping lets delayed work run at its own time rather than
     * in one jump.
     */
    private fun idle(millis: Long) = repeat((millis / 20).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The camera, the encoders and the savers run on their own threads against the test's clock. */
    private fun waitFor(condition: () -> Boolean) {
        // The 30 s limit is real time; the failure message shows the latest toast and status to
        // help diagnosis.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; toast: ${toast()}, status: ${status()}" }
            // Each round moves the clock 20 ms and then sleeps 2 ms of real time, so background
            // threads can progress.
            idle(20)
            Thread.sleep(2)
        }
    }

    /** Like waitFor, but runs only what the main thread has due, without moving the clock. */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; toast: ${toast()}, status: ${status()}" }
            // idle() runs only work that is already due.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    /**
     * An empty string when no toast has been shown, so startsWith checks simply fail rather than
     * throwing.
     */
    private fun toast(): String = ShadowToast.getTextOfLatestToast() ?: ""
    /**
     * Null once the camera screen has been removed from the window.
     */
    private fun preview(): TextureView? = find(root) { it is TextureView } as TextureView?
    private fun status(): String? = (preview()?.parent as ViewGroup?)?.let { screen ->
        (0 until screen.childCount).map(screen::getChildAt).firstOrNull { it is TextView && it !is Button } as TextView?
    }?.text?.toString()
    /**
     * Only a visible button with exactly this text matches; the cast throws if there is none.
     */
    private fun button(text: String): Button = find(root) { it is Button && it.text == text && it.visibility == View.VISIBLE } as Button

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Depth-first search in pre-order: the first match found in child order wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
