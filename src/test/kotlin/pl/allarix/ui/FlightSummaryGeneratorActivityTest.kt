package pl.allarix.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import com.google.android.gms.maps.MapView
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.allarix.R
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.recording.FlightRecorder
import pl.allarix.stubs.MediaStoreDownloadsProvider
import pl.allarix.summary.FlightVideoCaptureService
import pl.allarix.summary.SummaryGenerationMode

/** The JPG and MP4 summaries made from a flight the app has recorded. */
@RunWith(RobolectricTestRunner::class)
class FlightSummaryGeneratorActivityTest {
    /**
     * The application that the recorder, provider, services and started intents all go through.
     */
    private val app = RuntimeEnvironment.getApplication()

    private lateinit var flightFile: String
    private lateinit var flightTitle: String
    private lateinit var flightUri: Uri
    /**
     * The recorded fixes, kept so that route points can be counted against them.
     */
    private val fixes = mutableListOf<GeoPosition>()

    @Before
    fun recordFlight() {
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY)
        // A 10-minute loop climbing to 520 m with a fix every 30 s; another pilot flies beside it.
        val start = 1_777_629_600_000L
        // The recorder runs on the test's application and starts at a fixed time, so the flight
        // file's name is the same on every run.
        val recorder = FlightRecorder.create(app, "Jan", start)
        // Indices 0 to 20 give 21 fixes, 30 s apart. Altitude is 300 + 11·index, so fix 20 is at
        // 520 m, the top of the expected "300–520 m" range.
        for (index in 0..20) {
            val fix = GeoPosition(
                50.0 + 0.01 * sin(index * 0.3), 19.0 + 0.015 * (1 - cos(index * 0.3)), 300.0 + index * 11,
                9.0, 0.0, 5.0, start + index * 30_000L,
            )
            recorder.add(fix)
            fixes += fix
            // The nearby pilot sits 0.001° of latitude north of each fix.
            recorder.addNearbyPilots(listOf(PilotPosition("p-ala", "Ala", fix.copy(latitude = fix.latitude + 0.001), PilotStatus.FLYING)))
        }
        // The flight finishes 600,000 ms after the start, which gives the "Czas lotu: 00:10:00"
        // shown at the end. The assertion requires a summary to come back.
        val summary = recorder.finish(start + 600_000)!!
        flightUri = Uri.parse(summary.fileUri)
        flightFile = summary.fileName
        flightTitle = summary.title
    }

    /**
     * This runs only due main-thread work and never moves the clock. It sleeps 5 ms of real time
     * per round, with a 20 s limit.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Moves the main looper clock by whole seconds in one call.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The newest showing dialog with this title wins, because the menus can be opened more than
     * once in a test.
     */
    private fun dialogTitled(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && shadowOf(it).title == title }

    /** Settings → REJESTRACJA I PODSUMOWANIA LOTU → the button with the label, on a freshly started main screen. */
    private fun summariesMenu(label: String) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.settingsButton).performClick()
        // There are two steps: the category button in the settings dialog, then the requested
        // label in the category dialog.
        for ((title, button) in listOf("Ustawienia AllaRix Voice" to "REJESTRACJA I PODSUMOWANIA LOTU", "Rejestracja i podsumowania lotu" to label)) {
            dialogTitled(title)!!.window!!.decorView.find { it is Button && it.text == button }!!.performClick()
        }
    }

    private fun View.find(match: (View) -> Boolean): View? =
        if (match(this)) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(match) } }

    private fun start(mode: SummaryGenerationMode): FlightSummaryGeneratorActivity {
        summariesMenu(if (mode == SummaryGenerationMode.IMAGE) "GENERUJ GRAFIKĘ JPG" else "GENERUJ ANIMACJĘ MP4")
        // The activity is built from the intent the menu started, so it receives whatever the menu
        // put into that intent.
        val activity = Robolectric.buildActivity(FlightSummaryGeneratorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val kind = if (mode == SummaryGenerationMode.IMAGE) "Grafika JPG" else "Animacja MP4"
        idleUntil { dialogTitled("$kind — wybierz lot") != null }
        val flights = dialogTitled("$kind — wybierz lot")!!
        // An item's first line must be the recorded file's name.
        assertEquals(flightFile, shadowOf(flights).items[0].toString().substringBefore('\n'))
        shadowOf(flights).clickOnItem(0)
        idleUntil { dialogTitled(kind) != null }
        dialogTitled(kind)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    @Test
    fun jpgSummaryIsSavedFromTheRouteMapWithTheSummaryPanel() {
        val activity = start(SummaryGenerationMode.IMAGE)
        idleFor(10)
        idleUntil { activity.statusText.text.startsWith("Zapisano") }
        // The picture takes the KML file's name with a .jpg extension.
        val pictureName = flightFile.replace(".kml", ".jpg")
        assertEquals("Zapisano grafikę: Download/mojeMediaPPG/$pictureName", activity.statusText.text)

        val picture = BitmapFactory.decodeFile(File(Environment.getExternalStorageDirectory(), "Download/mojeMediaPPG/$pictureName").path)
        // The map view's snapshot over the top 70% of the picture, the summary panel under it.
        val mapView = activity.root.getChildAt(0) as MapView
        // The picture's height is the map's height divided by 0.70 and rounded; for example, a 700
        // px map gives a 1,000 px picture.
        assertEquals(mapView.width to (mapView.height / 0.70f).roundToInt(), picture.width to picture.height)
        // The snapshotted map: the route line in the default yellow, 6 dp wide, through every fix, all of them in view.
        val canvas = Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888))
        mapView.draw(canvas)
        val route = shadowOf(canvas).getDrawnPath(0)
        // The stroke width is 6 dp converted to pixels with the screen's density.
        assertEquals(0xFFFFC107.toInt() to 6f * app.resources.displayMetrics.density,
            shadowOf(canvas).getDrawnPathPaint(0).let { it.color to it.strokeWidth })
        val routePoints = shadowOf(route).points.map { it.x.toInt() to it.y.toInt() }
        // One path point per fix, 21 in all.
        assertEquals(fixes.size, routePoints.size)
        assertTrue(routePoints.toString(), routePoints.all { (x, y) -> x in 0..mapView.width && y in 0..mapView.height })
    }

    @Test
    fun flightListOpensTheChosenFileInGoogleEarth() {
        summariesMenu("OTWÓRZ W GOOGLE EARTH")
        val flights = dialogTitled("Otwórz lot w Google Earth")!!
        // The Google Earth list shows file names only, one per flight.
        assertEquals(listOf(flightFile), shadowOf(flights).items.map { it.toString() })
        shadowOf(flights).clickOnItem(0)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(flightUri to "application/vnd.google-earth.kml+xml", opened.data to opened.type)
        assertEquals("com.google.earth", opened.`package`)
        // The read grant lets the viewer open the content URI.
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Once the file is deleted, reopening the list must show the toast, and no second list
        // dialog may appear.
        app.contentResolver.delete(flightUri, null, null)
        summariesMenu("OTWÓRZ W GOOGLE EARTH")
        assertEquals(FlightSummaryGeneratorActivity.NO_FLIGHTS_MESSAGE, ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == "Otwórz lot w Google Earth" })
    }

    @Test
    fun mp4PathPlaysTheFlightIntoTheScreenCapture() {
        val activity = start(SummaryGenerationMode.VIDEO)
        // 31 warm-up frames, the whole route, the first frame again and the tile checks.
        idleFor(40)
        // The activity asks for screen-capture consent with the system's capture intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, request.intent.component)

        // The consent carries the system's projection token; a token that grants everything stands in for it.
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IMediaProjection
        val consent = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", object : Binder() {
                // Returning the proxy from queryLocalInterface makes the interface lookup yield it
                // locally, with no IPC.
                override fun queryLocalInterface(descriptor: String) = token
            })
        })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent)
        // The capture service is started only after the consent result arrives.
        assertEquals(FlightVideoCaptureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        idleFor(3)
        // The status text is hidden while the flight plays.
        assertEquals(View.GONE, activity.statusText.visibility)
        // The host's MediaRecorder encodes nothing; these bytes stand in for the screen recording it writes.
        File(activity.cacheDir, "summary-capture.mp4").writeBytes(ByteArray(4096) { it.toByte() })
        idleFor(30)
        // After the remaining 30 s of playback the capture service has been stopped.
        assertEquals(FlightVideoCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Only the root's direct children are searched, and only the text views among them.
        val texts = (activity.root as ViewGroup).let { root -> (0 until root.childCount).map(root::getChildAt) }
            .filterIsInstance<TextView>().map { it.text.toString() }
        // The HUD stops at the landing, and the ending summary shows the recorded figures.
        assertTrue(texts.toString(), texts.any { it.contains("Czas lotu: 00:10:00") && it.startsWith("Wysokość: 520 m") })
        assertTrue(texts.toString(), texts.any { it.startsWith(flightTitle) && it.contains("300–520 m n.p.m.") })
        idleUntil { activity.statusText.text.startsWith("Zapisano") }
        // The animation takes the KML file's name with a .mp4 extension.
        assertEquals("Zapisano animację: Download/mojeMediaPPG/${flightFile.replace(".kml", ".mp4")}", activity.statusText.text)
    }

}
