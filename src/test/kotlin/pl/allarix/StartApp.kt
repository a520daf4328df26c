/*
 * The start command (README "Start"): runs the app as Android would, under Robolectric.
 *
 *     mvn -B -q test -Dtest=StartApp [-Dstart.seconds=60] [-Dstart.gps=track.csv] [-Dstart.screenshot=target/start.png]
 *
 * It starts the API stand-in, grants the permissions the app asks for (as the user would), launches
 * MainActivity, runs the services the app starts, feeds one GPS fix a second from a track file
 * through the location manager, lets the main looper run, and writes a screenshot of the screen.
 * Its name is outside surefire's test patterns, so the test command leaves it out.
 */
package pl.allarix

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowInstrumentation
import pl.allarix.data.FlightRepository
import pl.allarix.stubs.MediaStoreDownloadsProvider
import pl.allarix.ui.MainActivity
import standin.api.ApiStandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class StartApp {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "30").toInt()
        val screenshot = File(System.getProperty("start.screenshot", "target/start.png"))
        val track = System.getProperty("start.gps")?.let { File(it).readLines() }
            ?: javaClass.getResource("/start/track.csv")!!.readText().lines()
        val fixes = track.filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(',').map(String::toDouble) }

        ApiStandInServer.start()
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY)
        // The app's messages (flight start, landing, saved KML) go to the console too: the licence refusal covers the screen.
        var message: String? = null
        FlightRepository.get(application).subscribe { if (it.message != message) message = it.message?.also(::println) }
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val locationManager = application.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (second in 0 until seconds) {
            fixes.getOrNull(second)?.let { (latitude, longitude, altitude, speed, bearing) ->
                shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude
                    this.longitude = longitude
                    this.altitude = altitude
                    this.speed = speed.toFloat()
                    this.bearing = bearing.toFloat()
                    accuracy = 4f
                    verticalAccuracyMeters = 3f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            // One second in real time (the app's own threads and clock) and on the main looper.
            repeat(10) {
                Thread.sleep(100)
                runStartedServices()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }

        // All windows (the activity and its dialogs); with one window Robolectric's path needs Java 21, so draw it here.
        val bitmap = runCatching { ShadowInstrumentation.getInstrumentation().uiAutomation.takeScreenshot() }.getOrElse {
            val decor = activity.window.decorView
            Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        }
        screenshot.absoluteFile.parentFile.mkdirs()
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
        ApiStandInServer.stop()
    }

    /** Android's part for the services the app starts and stops: create once, deliver each start command, destroy on stop. */
    private fun runStartedServices() {
        val shadow = shadowOf(application)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, services.size)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            intent.component?.className?.let(services::remove)?.destroy()
        }
    }
}
