/*
 * Makes a summary of one saved flight: a JPG picture of the route with the flight's figures, or an
 * MP4 animation of the flight over the map. The launching intent names the SummaryGenerationMode.
 * The screen lists the saved KML flights, reads the chosen one off the UI thread and shows the
 * options form of the mode. The picture is a snapshot of this screen's map with the route, passed
 * through FlightSummaryBitmapRenderer. The animation is a screen recording (MediaProjection, with
 * FlightVideoCaptureService in the foreground) of the map camera driven by FlightPlayback frames,
 * after MapTilePreloader has warmed up the tiles; VideoTrimmer then cuts off the warm-up. Both
 * results are published to Download/mojeMediaPPG through MediaFiles.
 */
package pl.allarix.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan
import pl.allarix.calculations.GeoMath
import pl.allarix.calculations.MapScaleCalculator
import pl.allarix.media.MediaFiles
import pl.allarix.summary.AltitudeHeightProjection
import pl.allarix.summary.AltitudeVisualizationMode
import pl.allarix.summary.CameraDynamicsTuning
import pl.allarix.summary.FlightAltitudeOverlayView
import pl.allarix.summary.FlightKmlParser
import pl.allarix.summary.FlightPlayback
import pl.allarix.summary.FlightSummaryBitmapRenderer
import pl.allarix.summary.FlightVideoCaptureService
import pl.allarix.summary.ImageSummaryOptions
import pl.allarix.summary.NearbyPilotPlayback
import pl.allarix.summary.NearbyPilotTrackSelection
import pl.allarix.summary.ParsedFlight
import pl.allarix.summary.PlaybackFrame
import pl.allarix.summary.SavedFlightBrowser
import pl.allarix.summary.SavedFlightFile
import pl.allarix.summary.SummaryGenerationMode
import pl.allarix.summary.SummaryMapType
import pl.allarix.summary.VideoOrientationMode
import pl.allarix.summary.VideoSummaryOptions
import pl.allarix.summary.VideoTrimmer

/**
 * The flow runs onCreate, then flight selection, loading, and the options form, ending in
 * generateImage or generateVideo. The video path continues through the tile preload, the
 * screen-capture consent (onActivityResult), startRecording, startPlayback and stopVideo. The map
 * is reached only through whenMapReady. File work runs on worker, and delayed steps run on
 * handler.
 */
class FlightSummaryGeneratorActivity : Activity(), OnMapReadyCallback {
    lateinit var root: FrameLayout
    lateinit var statusText: TextView
    /**
     * Main-thread handler for tile checks, recording starts and playback frames. onDestroy removes
     * everything queued on it.
     */
    val handler = Handler(Looper.getMainLooper())
    private lateinit var mapView: MapView
    private lateinit var altitudeOverlay: FlightAltitudeOverlayView
    private lateinit var markers: PlaybackMarkersView
    private lateinit var hudText: TextView
    private lateinit var endingSummary: TextView
    private lateinit var mode: SummaryGenerationMode
    private var map: GoogleMap? = null
    /**
     * Holds only one action; a second whenMapReady call before the map is ready replaces the
     * first.
     */
    private var pendingMapAction: ((GoogleMap) -> Unit)? = null
    /**
     * A single background thread, so listing, parsing, JPEG encoding and trimming run one at a
     * time off the UI thread. It is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The playback trail, grown frame by frame in showFrame and set to the whole route in
     * showEnding.
     */
    private var trackLine: Polyline? = null
    /** Camera state kept between playback frames: the followed centre and the smoothed bearing. */
    private var cameraTarget: LatLng? = null
    /**
     * A null target or bearing makes the next camera move snap to the frame instead of easing
     * towards it.
     */
    private var cameraBearing: Double? = null
    /**
     * The video run in progress. Every delayed callback compares its own job with this one by
     * identity and does nothing once stopVideo or onDestroy has cleared or replaced it.
     */
    private var video: VideoJob? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown mode extra gives the picture.
        mode = SummaryGenerationMode.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_MODE) }
            ?: SummaryGenerationMode.IMAGE
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(12, 20, 28)) }
        mapView = MapView(this)
        // Views are added bottom to top: the map, the altitude chart, the markers, the HUD, the
        // ending panel, then the status line on top of the panel at the bottom.
        root.addView(mapView, FrameLayout.LayoutParams(-1, -1))
        altitudeOverlay = FlightAltitudeOverlayView(this)
        root.addView(altitudeOverlay, FrameLayout.LayoutParams(-1, -1))
        markers = PlaybackMarkersView(this)
        root.addView(markers, FrameLayout.LayoutParams(-1, -1))
        hudText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 17f
            setShadowLayer(dp(3).toFloat(), 0f, dp(1).toFloat(), Color.BLACK)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            visibility = View.GONE
        }
        root.addView(hudText, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        endingSummary = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            setBackgroundColor(Color.argb(235, 16, 24, 32))
            setPadding(dp(20), dp(14), dp(20), dp(14))
            visibility = View.GONE
        }
        root.addView(endingSummary, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        statusText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.argb(200, 0, 0, 0))
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        root.addView(statusText, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(root)
        // The map view restores its own state from the "map" bundle written in
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState?.getBundle("map"))
        mapView.getMapAsync(this)
        // The flight list loads while the map is still being prepared.
        showFlightSelection()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isCompassEnabled = false
        pendingMapAction?.invoke(googleMap)
        pendingMapAction = null
    }

    /** Runs the action at once when the map is ready, otherwise as soon as it becomes ready. */
    private fun whenMapReady(action: (GoogleMap) -> Unit) {
        // The let result is Unit, which is not null, so the action is stored only when there is no
        // map yet.
        map?.let(action) ?: run { pendingMapAction = action }
    }

    fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    private fun showFlightSelection() {
        statusText.text = "Szukam zapisanych lotów…"
        statusText.visibility = View.VISIBLE
        worker.execute {
            // A listing that throws is treated as no saved flights.
            val flights = runCatching { SavedFlightBrowser.list(this) }.getOrDefault(emptyList())
            runOnUiThread {
                // The activity may have finished while the worker ran, so no dialog is shown then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (flights.isEmpty()) {
                    Toast.makeText(this, NO_FLIGHTS_MESSAGE, Toast.LENGTH_LONG).show()
                    finish()
                    return@runOnUiThread
                }
                // Each entry shows the flight name over the file's modified date and time.
                val labels = flights.map { "${it.displayName}\n${formatDateTime(it.modifiedAtMillis)}" }
                val dialog = SettingsUi.dialogBuilder(this)
                    .setTitle(if (mode == SummaryGenerationMode.IMAGE) "Grafika JPG — wybierz lot" else "Animacja MP4 — wybierz lot")
                    .setItems(labels.toTypedArray()) { _, which -> loadFlight(flights[which]) }
                    .setNegativeButton("ANULUJ") { _, _ -> finish() }
                    .setOnCancelListener { finish() }
                    .show()
                SettingsUi.styleActions(dialog)
                statusText.text = "Wybierz lot"
            }
        }
    }

    private fun loadFlight(file: SavedFlightFile) {
        statusText.text = "Wczytuję lot ${file.displayName}…"
        worker.execute {
            // A parse failure shows its message and returns to the flight list.
            val result = runCatching { FlightKmlParser.parse(contentResolver, file.uri) }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess { flight ->
                    if (mode == SummaryGenerationMode.IMAGE) showImageOptions(flight) else showVideoOptions(flight)
                }.onFailure {
                    Toast.makeText(this, "Nie udało się wczytać lotu: ${it.message}", Toast.LENGTH_LONG).show()
                    showFlightSelection()
                }
            }
        }
    }

    private fun showImageOptions(flight: ParsedFlight) {
        val content = formContent()
        val section = SettingsUi.section(content, "Grafika JPG: ${flight.title}")
        val showSummary = checkBox(section, "Pokaż podsumowanie lotu pod mapą", true)
        val mapType = spinner(section, "Tło mapy", SummaryMapType.entries.map { it.label }, SummaryMapType.SATELLITE.ordinal)
        // The default index 0 is the first entry of COLORS.
        val lineColor = spinner(section, "Kolor trasy", COLORS.map { it.first }, 0)
        val lineWidth = seekRow(section, 2, 16, 6) { "Grubość trasy: $it dp" }
        showForm(content, "Grafika JPG") {
            generateImage(
                flight,
                ImageSummaryOptions(
                    showSummary = showSummary.isChecked,
                    mapType = SummaryMapType.entries[mapType.selectedItemPosition],
                    lineColor = COLORS[lineColor.selectedItemPosition].second,
                    lineWidthDp = lineWidth.progress,
                ),
            )
        }
    }

    private fun showVideoOptions(flight: ParsedFlight) {
        val content = formContent()
        val camera = SettingsUi.section(content, "Kamera: ${flight.title}")
        val tilt = seekRow(camera, 0, 67, 45) { "Pochylenie kamery: $it°" }
        // The slider holds hundredths; for example, 150 shows as ×1.50 and becomes multiplier 1.5
        // below.
        val zoom = seekRow(camera, 50, 300, 100) { String.format(Locale.getDefault(), "Przybliżenie mapy: ×%.2f", it / 100.0) }
        val followRadius = seekRow(camera, 0, 80, 30) { "Promień podążania mapy: $it% ekranu" }
        val orientation = spinner(camera, "Orientacja mapy", VideoOrientationMode.entries.map { it.label }, VideoOrientationMode.HEADING_UP.ordinal)
        val dynamicsLabel = TextView(this)
        camera.addView(dynamicsLabel, matchWrap())
        val dynamics = SeekBar(this).apply { min = 1; max = 20; progress = 10 }
        camera.addView(dynamics, matchWrap())
        // The dynamics label and enabled state are refreshed when the slider moves, when the
        // orientation changes, and once now.
        dynamics.setOnSeekBarChangeListener(SimpleSeekListener { refreshCameraDynamicsControl(orientation, dynamicsLabel, dynamics) })
        orientation.onItemSelectedListener = VideoOptionsSelectionListener(orientation, dynamicsLabel, dynamics)
        refreshCameraDynamicsControl(orientation, dynamicsLabel, dynamics)

        val film = SettingsUi.section(content, "Film")
        val mapType = spinner(film, "Tło mapy", SummaryMapType.entries.map { it.label }, SummaryMapType.SATELLITE.ordinal)
        val duration = seekRow(film, 10, 180, 30) { "Długość filmu: $it s" }
        val leaveTrack = checkBox(film, "Zostawiaj ślad przelotu", true)
        val altitude = checkBox(film, "Aktualna wysokość", true)
        val speed = checkBox(film, "Aktualna prędkość", true)
        val time = checkBox(film, "Czas lotu", true)
        val distance = checkBox(film, "Przebyty dystans", true)
        val endingSummary = checkBox(film, "Podsumowanie lotu na końcu filmu", true)

        val paramotorSection = SettingsUi.section(content, "Paralotnia")
        val showParamotor = checkBox(paramotorSection, "Pokaż paralotnię", true)
        val paramotorColor = spinner(paramotorSection, "Kolor paralotni", COLORS.map { it.first }, 0)
        val paramotorSize = seekRow(paramotorSection, 50, 200, 100) { "Wielkość paralotni: $it%" }
        val bank = checkBox(paramotorSection, "Przechylaj paralotnię w zakrętach", true)

        val heightSection = SettingsUi.section(content, "Wysokość nad mapą")
        // null leads the list, so spinner position 0 means no chart and every mode sits one place
        // later. The default, 1, is the first mode.
        val altitudeModes = listOf<AltitudeVisualizationMode?>(null) + AltitudeVisualizationMode.entries
        val altitudeMode = spinner(heightSection, "Wykres wysokości", altitudeModes.map { it?.label ?: "Bez wykresu" }, 1)
        val altitudeScale = seekRow(heightSection, 2, 5, 3) { "Przewyższenie wysokości: ×$it" }
        val altitudeVisibility = seekRow(heightSection, 0, 100, 70) { "Widoczność wykresu: $it%" }

        val pilotsSection = SettingsUi.section(content, "Inni piloci")
        // One checked box per pilot id; if two tracks share an id, associate keeps only the last
        // one.
        val pilotChecks = flight.nearbyPilotTracks.associate { it.pilotId to CheckBox(this).apply { text = it.pilotName; isChecked = true } }
        val showNearby = checkBox(pilotsSection, "Pokaż pilotów zapisanych w pliku", pilotChecks.isNotEmpty())
        // A file without other pilots leaves the switch unchecked and disabled, with a note in its
        // place.
        if (pilotChecks.isEmpty()) {
            showNearby.isEnabled = false
            pilotsSection.addView(TextView(this).apply { text = "Plik nie zawiera innych pilotów" }, matchWrap())
        }
        pilotChecks.values.forEach { pilotsSection.addView(it, matchWrap()) }

        showForm(content, "Animacja MP4") {
            generateVideo(
                flight,
                VideoSummaryOptions(
                    cameraTiltDegrees = tilt.progress,
                    mapZoomMultiplier = zoom.progress / 100.0,
                    mapFollowRadiusPercent = followRadius.progress,
                    orientationMode = VideoOrientationMode.entries[orientation.selectedItemPosition],
                    cameraDynamics = dynamics.progress,
                    mapType = SummaryMapType.entries[mapType.selectedItemPosition],
                    durationSeconds = duration.progress,
                    leaveTrack = leaveTrack.isChecked,
                    showParamotor = showParamotor.isChecked,
                    showNearbyPilots = showNearby.isChecked,
                    selectedNearbyPilotIds = pilotChecks.filterValues { it.isChecked }.keys,
                    paramotorColor = COLORS[paramotorColor.selectedItemPosition].second,
                    paramotorSizePercent = paramotorSize.progress,
                    showEndingSummary = endingSummary.isChecked,
                    showCurrentAltitude = altitude.isChecked,
                    showCurrentSpeed = speed.isChecked,
                    showFlightTime = time.isChecked,
                    showTravelledDistance = distance.isChecked,
                    bankParamotor = bank.isChecked,
                    altitudeVisualizationMode = altitudeModes[altitudeMode.selectedItemPosition],
                    altitudeScale = altitudeScale.progress.toDouble(),
                    altitudeVisibilityPercent = altitudeVisibility.progress,
                ),
            )
        }
    }

    private fun formContent() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), 0, dp(16), dp(8))
    }

    /**
     * MATCH_PARENT width and WRAP_CONTENT height.
     */
    private fun matchWrap() = LinearLayout.LayoutParams(-1, -2)

    private fun checkBox(parent: LinearLayout, label: String, checked: Boolean) = CheckBox(this).apply {
        text = label
        isChecked = checked
        parent.addView(this, matchWrap())
    }

    private fun spinner(parent: LinearLayout, label: String, items: List<String>, selected: Int): Spinner {
        parent.addView(TextView(this).apply { text = label }, matchWrap())
        return Spinner(this).apply {
            adapter = ArrayAdapter(this@FlightSummaryGeneratorActivity, android.R.layout.simple_spinner_dropdown_item, items)
            setSelection(selected)
            parent.addView(this, matchWrap())
        }
    }

    /** A label over a slider from min to max; the label shows the current value through format. */
    private fun seekRow(parent: LinearLayout, min: Int, max: Int, value: Int, format: (Int) -> String): SeekBar {
        val label = TextView(this).apply { text = format(value) }
        parent.addView(label, matchWrap())
        return SeekBar(this).apply {
            this.min = min
            this.max = max
            progress = value
            // The label follows the slider through the same format used for the starting text.
            setOnSeekBarChangeListener(SeekListener { label.text = format(it) })
            parent.addView(this, matchWrap())
        }
    }

    /**
     * The form sits in a scrolling dialog. GENERUJ runs onGenerate; cancelling in either way
     * closes the activity.
     */
    private fun showForm(content: LinearLayout, title: String, onGenerate: () -> Unit) {
        SettingsUi.styleButtons(content)
        val dialog = SettingsUi.dialogBuilder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton("GENERUJ") { _, _ -> onGenerate() }
            .setNegativeButton("ANULUJ") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
        SettingsUi.styleActions(dialog)
        statusText.text = "Ustaw opcje i wybierz GENERUJ"
    }

    private fun applyMapType(map: GoogleMap, type: SummaryMapType) {
        // Satellite uses the hybrid type, imagery with labels; any other type uses the normal map.
        map.mapType = if (type == SummaryMapType.SATELLITE) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL
    }

    private fun generateImage(flight: ParsedFlight, options: ImageSummaryOptions) {
        statusText.text = "Przygotowuję mapę…"
        // With the summary panel the map fills only the top 70% of the picture, so the map view
        // takes the same share of the screen and its snapshot keeps its proportions.
        if (options.showSummary) mapView.layoutParams = FrameLayout.LayoutParams(-1, (root.height * 0.70f).roundToInt())
        whenMapReady { map ->
            applyMapType(map, options.mapType)
            val route = flight.points.map { LatLng(it.latitude, it.longitude) }
            // The route is drawn before the camera moves, so the snapshot contains it.
            map.addPolyline(PolylineOptions().color(options.lineColor).width(dp(options.lineWidthDp).toFloat())).points = route
            // Posting waits for the layout pass after the resize above, so
            // calculateWholeRouteCamera reads the map view's new height.
            mapView.post {
                // No bottom padding is needed, because the map view itself is already shortened
                // for the panel.
                map.moveCamera(CameraUpdateFactory.newCameraPosition(calculateWholeRouteCamera(map, route, 0)))
                statusText.text = "Wczytuję mapę…"
                verifySatelliteTiles(map, 0) {
                    statusText.text = "Tworzę grafikę…"
                    // A null snapshot ends with an error; otherwise the bitmap goes to saveImage
                    // on the worker.
                    map.snapshot { snapshot ->
                        if (snapshot == null) fail("Nie udało się pobrać obrazu mapy") else saveImage(snapshot, flight, options)
                    }
                }
            }
        }
    }

    private fun saveImage(mapBitmap: Bitmap, flight: ParsedFlight, options: ImageSummaryOptions) {
        worker.execute {
            val result = runCatching {
                // This restores the full picture height from the map part. For example, a 700 px
                // snapshot gives 1000 px, leaving 300 px for the summary panel.
                val height = if (options.showSummary) (mapBitmap.height / 0.70f).roundToInt() else mapBitmap.height
                val picture = FlightSummaryBitmapRenderer.render(mapBitmap, flight, mapBitmap.width, height, options.showSummary)
                val file = File(cacheDir, "${flight.outputBaseName}.jpg")
                // JPEG at quality 92, written to the cache first and then published.
                file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                MediaFiles.publish(this, file)
            }
            // Only the published location string goes back to the UI thread.
            runOnUiThread { finishWithResult(result.map { it.location }, "Zapisano grafikę") }
        }
    }

    private fun finishWithResult(result: Result<String>, savedLabel: String) {
        // The activity may have been destroyed while the worker ran.
        if (isDestroyed) return
        result.onSuccess {
            statusText.text = "$savedLabel: $it"
            statusText.visibility = View.VISIBLE
            Toast.makeText(this, "$savedLabel: $it", Toast.LENGTH_LONG).show()
        }.onFailure { fail("Nie udało się zapisać pliku: ${it.message}") }
    }

    private fun fail(message: String) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * A camera showing the whole route in the map view above bottomPaddingPx, looking straight
     * down with north up: the zoom fits the route's Web Mercator extent into that area less a
     * 10% margin on each side.
     */
    fun calculateWholeRouteCamera(map: GoogleMap, points: List<LatLng>, bottomPaddingPx: Int): CameraPosition {
        // points must not be empty, because maxOf and minOf throw on an empty list.
        val north = points.maxOf { it.latitude }
        val south = points.minOf { it.latitude }
        val east = points.maxOf { it.longitude }
        val west = points.minOf { it.longitude }
        // Using 80% of each side leaves a 10% margin on every edge. The sizes are in dp to match
        // the 256 dp world width.
        val widthDp = mapView.width * 0.80 / resources.displayMetrics.density
        val heightDp = (mapView.height - bottomPaddingPx) * 0.80 / resources.displayMetrics.density
        // At zoom z the world is 256 * 2^z dp wide, so a span covering a fraction f of the world
        // fits into d dp at zoom log2(d / (256 f)).
        fun fit(sizeDp: Double, fraction: Double) =
            if (fraction <= 0.0 || sizeDp <= 0.0) MAX_ROUTE_ZOOM else log2(sizeDp / (256.0 * fraction))
        // Taking the smaller zoom fits both the width and the height. The result is then kept
        // within 2–18.
        val zoom = min(fit(widthDp, (east - west) / 360.0), fit(heightDp, (mercatorY(north) - mercatorY(south)) / (2 * PI)))
            .coerceIn(MIN_ROUTE_ZOOM, MAX_ROUTE_ZOOM)
        // The centre is the midpoint of the Mercator extent turned back into a latitude, not the
        // mean of north and south; the two differ more the farther the route is from the equator.
        val centreLatitude = Math.toDegrees(2 * kotlin.math.atan(exp((mercatorY(north) + mercatorY(south)) / 2)) - PI / 2)
        return CameraPosition(LatLng(centreLatitude, (east + west) / 2), zoom.toFloat(), 0f, 0f)
    }

    private fun mercatorY(latitude: Double): Double {
        // Limiting to ±85° keeps tan finite near the poles.
        val radians = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
        return ln(tan(PI / 4 + radians / 2))
    }

    /**
     * Waits until the map shows loaded imagery: a snapshot whose sampled pixels are nearly all one
     * colour means the tiles are still blank, and the check repeats each second up to
     * MAX_TILE_CHECKS times before onReady runs anyway.
     */
    fun verifySatelliteTiles(map: GoogleMap, attempt: Int, onReady: () -> Unit) {
        map.snapshot { snapshot ->
            if (snapshot != null && !tilesLoaded(snapshot) && attempt < MAX_TILE_CHECKS) {
                statusText.text = "Czekam na zdjęcia satelitarne… (${attempt + 1}/$MAX_TILE_CHECKS)"
                handler.postDelayed({ verifySatelliteTiles(map, attempt + 1, onReady) }, 1000)
            } else {
                onReady()
            }
        }
    }

    private fun tilesLoaded(bitmap: Bitmap): Boolean {
        // A 15×15 grid of 225 samples at sixteenths of the width and height, skipping the edges.
        val samples = (1..15).flatMap { x -> (1..15).map { y -> bitmap.getPixel(bitmap.width * x / 16, bitmap.height * y / 16) } }
        // The mask keeps the top four bits of each colour channel and drops alpha, so
        // near-identical colours fall into one group.
        val mostCommon = samples.groupingBy { it and 0xF0F0F0 }.eachCount().values.max()
        // Loaded only when the largest group has fewer than 191.25 samples. For example, 200 of
        // 225 in one colour still counts as blank.
        return mostCommon < samples.size * 0.85
    }

    /**
     * Moves the camera to one playback frame. The camera centre stays put while the pilot is
     * within mapFollowRadiusPercent of the half screen around it, then follows at that distance.
     * North-up keeps bearing 0; heading-up turns towards the flight heading, faster with higher
     * camera dynamics.
     */
    fun movePlaybackCamera(map: GoogleMap, frame: PlaybackFrame, options: VideoSummaryOptions) {
        val point = LatLng(frame.point.latitude, frame.point.longitude)
        // Half of the shorter side, so the follow radius fits the screen in either orientation.
        val halfScreenPx = min(mapView.width, mapView.height) / 2f
        val zoom = MapScaleCalculator.zoomForRadarRadius(
            point.latitude, FOLLOW_VIEW_RADIUS_METERS, halfScreenPx.coerceAtLeast(1f), resources.displayMetrics.density,
        ) + log2(options.mapZoomMultiplier.coerceAtLeast(0.1))
        // The half screen shows FOLLOW_VIEW_RADIUS_METERS at zoom multiplier 1.
        val allowedMeters = FOLLOW_VIEW_RADIUS_METERS / options.mapZoomMultiplier.coerceAtLeast(0.1) * options.mapFollowRadiusPercent / 100.0
        val target = cameraTarget?.let { current ->
            val offset = GeoMath.distanceMeters(current.latitude, current.longitude, point.latitude, point.longitude)
            if (offset <= allowedMeters) current else {
                // The centre moves along the straight latitude/longitude line just far enough to
                // leave the pilot at the allowed distance. For example, 400 m off with 300 m
                // allowed gives share 0.25.
                val share = 1.0 - allowedMeters / offset
                LatLng(current.latitude + (point.latitude - current.latitude) * share, current.longitude + (point.longitude - current.longitude) * share)
            }
        } ?: point
        cameraTarget = target
        val bearing = when (options.orientationMode) {
            VideoOrientationMode.NORTH_UP -> 0.0
            VideoOrientationMode.HEADING_UP -> cameraBearing?.let { current ->
                val share = 1.0 - exp(-CameraDynamicsTuning.factor(options.cameraDynamics) * FRAME_MILLIS / 1000.0)
                GeoMath.normalizeDegrees(current + GeoMath.normalizeSignedDegrees(frame.headingDegrees - current) * share)
            } ?: frame.headingDegrees
        }
        cameraBearing = bearing
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition(target, zoom.toFloat(), options.cameraTiltDegrees.toFloat(), bearing.toFloat()),
        ))
    }

    private fun generateVideo(flight: ParsedFlight, options: VideoSummaryOptions) {
        statusText.text = "Przygotowuję mapę…"
        whenMapReady { map ->
            applyMapType(map, options.mapType)
            // The trail keeps the paramotor's colour at a fixed 3 dp width.
            trackLine = map.addPolyline(PolylineOptions().color(options.paramotorColor).width(dp(3).toFloat()))
            val playback = FlightPlayback(flight)
            // The minimum of 1 keeps the division below from being by zero.
            val secondFrames = options.durationSeconds.coerceAtLeast(1)
            // One warm-up frame per second of film covers the route at the playback zoom.
            val frames = (0..secondFrames).map { playback.frameAt(it / secondFrames.toDouble()) }
            val job = VideoJob(flight, options, playback)
            // The job is set before the preload, so the preload callback can tell whether it is
            // still the current one.
            video = job
            mapView.post {
                // Camera easing starts fresh for the preload frames.
                cameraTarget = null
                cameraBearing = null
                handler.post(MapTilePreloader(frames, this, map, options, flight) {
                    if (video === job) requestScreenCapture()
                })
            }
        }
    }

    private fun requestScreenCapture() {
        statusText.text = "Zezwól na nagrywanie ekranu, aby zapisać animację"
        val manager = getSystemService(MediaProjectionManager::class.java)
        // The user's answer arrives in onActivityResult with this request code.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SCREEN_CAPTURE) return
        val job = video ?: return
        // A refused consent drops the job, so no recording starts.
        if (resultCode != RESULT_OK || data == null) {
            fail("Nie zezwolono na nagrywanie ekranu — animacja nie została zapisana")
            video = null
            return
        }
        // The media-projection foreground service must run before the projection is taken, so
        // the capture starts once the service has had time to start.
        startForegroundService(Intent(this, FlightVideoCaptureService::class.java))
        // Marked so that stopVideo and onDestroy stop the service they started.
        job.serviceStarted = true
        // The recording starts 500 ms later, and only if the job is still current.
        handler.postDelayed({ if (video === job) startRecording(job, resultCode, data) }, SERVICE_START_DELAY_MILLIS)
    }

    private fun startRecording(job: VideoJob, resultCode: Int, data: Intent) {
        val result = runCatching {
            val projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data)
                ?: error("brak zgody systemu")
            job.projection = projection
            // When the system ends the projection, a recording that has started ends with a
            // message instead of being published.
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    if (video === job && job.recorder != null) stopVideo(job, "Nagrywanie ekranu zostało przerwane")
                }
            }, handler)
            // Encoders want even frame sizes.
            val width = root.width / 2 * 2
            val height = root.height / 2 * 2
            // Clears a raw file left by an earlier run.
            job.rawFile.delete()
            // The Context constructor exists from API 31; older systems use the deprecated one.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            job.recorder = recorder
            // MediaRecorder needs this order: source, then output format, then the encoder and its
            // settings, then the file, then prepare, before its surface can be used.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(width, height)
            // 1000 / 33 gives 30 frames per second.
            recorder.setVideoFrameRate(1000 / FRAME_MILLIS.toInt())
            recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE)
            recorder.setOutputFile(job.rawFile.absolutePath)
            recorder.prepare()
            // The virtual display matches the recorder's size and draws into its surface, so
            // everything on the screen goes into the file.
            job.display = projection.createVirtualDisplay(
                "AllaRix-summary", width, height, resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, handler,
            )
            recorder.start()
        }
        result.onSuccess {
            // The status line must not appear in the film.
            statusText.visibility = View.GONE
            // The playback begins after 1.5 s of recorded warm-up, which keepLast later cuts off.
            handler.postDelayed({ if (video === job) startPlayback(job) }, WARM_UP_MILLIS)
        }.onFailure { stopVideo(job, "Nie udało się uruchomić nagrywania ekranu: ${it.message}") }
    }

    private fun startPlayback(job: VideoJob) {
        // The map is always set here, because the job was created inside whenMapReady.
        val map = map ?: return
        val totalMillis = job.options.durationSeconds * 1000L
        // The ending summary takes the last quarter of the film, at most 4 s.
        val endingMillis = if (job.options.showEndingSummary) min(ENDING_SUMMARY_MILLIS, totalMillis / 4) else 0L
        // For example, 30 s gives 7.5 s as a quarter, capped at 4 s, leaving 26 s of flight.
        val flightMillis = totalMillis - endingMillis
        val startedAt = SystemClock.uptimeMillis()
        cameraTarget = null
        cameraBearing = null
        hudText.visibility = View.VISIBLE
        val step = object : Runnable {
            override fun run() {
                if (video !== job) return
                // The fraction comes from elapsed time rather than from a frame count, so late
                // frames skip ahead. The final call can pass a fraction above 1.0.
                val fraction = (SystemClock.uptimeMillis() - startedAt).toDouble() / flightMillis
                showFrame(map, job, job.playback.frameAt(fraction))
                if (fraction < 1.0) {
                    handler.postDelayed(this, FRAME_MILLIS)
                } else {
                    if (endingMillis > 0L) showEnding(map, job.flight)
                    // With no ending panel the delay is 0, so the capture stops on the next loop.
                    handler.postDelayed({ if (video === job) stopVideo(job, null) }, endingMillis)
                }
            }
        }
        handler.post(step)
    }

    private fun showFrame(map: GoogleMap, job: VideoJob, frame: PlaybackFrame) {
        val options = job.options
        val flight = job.flight
        movePlaybackCamera(map, frame, options)
        if (options.leaveTrack) {
            // The trail is the source points up to the current one plus the interpolated position,
            // so the line ends right under the marker.
            trackLine?.points = flight.points.take(frame.sourcePointIndex + 1).map { LatLng(it.latitude, it.longitude) } +
                LatLng(frame.point.latitude, frame.point.longitude)
        }
        val camera = map.cameraPosition
        val projection = map.projection
        // The overlay returns how many pixels to raise the paramotor above its ground point.
        val lift = altitudeOverlay.update(
            flight.points, frame.point, frame.sourcePointIndex, projection, camera.zoom, camera.tilt,
            flight.minimumAltitudeMeters, options.altitudeScale, options.altitudeVisualizationMode,
            options.paramotorColor, options.altitudeVisibilityPercent,
        )
        val items = mutableListOf<PlaybackMarker>()
        if (options.showParamotor) {
            val ground = projection.toScreenLocation(LatLng(frame.point.latitude, frame.point.longitude))
            items += PlaybackMarker(
                ground.x.toFloat(), ground.y - lift,
                (frame.headingDegrees - camera.bearing).toFloat(),
                if (options.bankParamotor) frame.bankDegrees else 0f,
                options.paramotorColor, dp(36) * options.paramotorSizePercent / 100f, null,
            )
        }
        job.nearbyPlaybacks.forEach { (name, playback) ->
            val pilot = playback.frameAtTimestamp(frame.point.timestampMillis) ?: return@forEach
            val ground = projection.toScreenLocation(LatLng(pilot.point.latitude, pilot.point.longitude))
            val pilotLift = AltitudeHeightProjection.pixelsAboveGround(
                pilot.point.altitudeMeters, flight.minimumAltitudeMeters, pilot.point.latitude,
                camera.zoom, camera.tilt, options.altitudeScale,
            ).takeIf { options.altitudeVisualizationMode != null } ?: 0f
            items += PlaybackMarker(
                ground.x.toFloat(), ground.y - pilotLift, (pilot.headingDegrees - camera.bearing).toFloat(), 0f,
                NEARBY_PILOT_COLOR, dp(26).toFloat(), name,
            )
        }
        markers.show(items)
        // Only the checked figures become HUD lines.
        hudText.text = listOfNotNull(
            String.format(Locale.getDefault(), "Wysokość: %.0f m n.p.m.", frame.point.altitudeMeters).takeIf { options.showCurrentAltitude },
            String.format(Locale.getDefault(), "Prędkość: %.1f km/h", frame.speedKmh).takeIf { options.showCurrentSpeed },
            "Czas lotu: ${formatDuration(frame.elapsedFlightMillis)}".takeIf { options.showFlightTime },
            String.format(Locale.getDefault(), "Dystans: %.2f km", frame.distanceMeters / 1000.0).takeIf { options.showTravelledDistance },
        ).joinToString("\n")
        // With every figure turned off, the HUD is hidden.
        hudText.visibility = if (hudText.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** The whole route above a panel of the flight's figures covering the bottom 30% of the screen. */
    private fun showEnding(map: GoogleMap, flight: ParsedFlight) {
        // For example, a 2000 px screen at density 3 gives 600 + 72 = 672 px.
        val panelHeight = (root.height * .30f).roundToInt() + dp(24)
        markers.show(emptyList())
        altitudeOverlay.clear()
        hudText.visibility = View.GONE
        trackLine?.points = flight.points.map { LatLng(it.latitude, it.longitude) }
        // The same bottom padding goes to the map and to calculateWholeRouteCamera, so the route
        // sits above the panel.
        map.setPadding(0, 0, 0, panelHeight)
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
            calculateWholeRouteCamera(map, flight.points.map { LatLng(it.latitude, it.longitude) }, panelHeight),
        ))
        endingSummary.text = String.format(
            Locale.getDefault(),
            "%s\nStart: %s   Lądowanie: %s\nCzas lotu: %s   Dystans: %.2f km\nWysokość: %.0f–%.0f m n.p.m.\nPrędkość średnia: %.1f km/h   maks.: %.1f km/h",
            flight.title, formatDateTime(flight.startedAtMillis), formatDateTime(flight.endedAtMillis),
            formatDuration(flight.durationMillis), flight.distanceMeters / 1000.0,
            flight.minimumAltitudeMeters, flight.maximumAltitudeMeters, flight.averageSpeedKmh, flight.maximumSpeedKmh,
        )
        endingSummary.minHeight = panelHeight
        endingSummary.visibility = View.VISIBLE
    }

    /**
     * Ends the capture; with no error the raw recording is cut to the film length (dropping the
     * warm-up before the playback) and published, otherwise the message is shown.
     */
    private fun stopVideo(job: VideoJob, error: String?) {
        if (video !== job) return
        // Clearing the job first makes any later call for it, and every queued callback, do
        // nothing.
        video = null
        // stop throws when no valid data was recorded, which is treated as an empty recording. The
        // recorder is released either way.
        val recorded = job.recorder?.let { recorder -> runCatching { recorder.stop() }.isSuccess.also { recorder.release() } } ?: false
        // The virtual display and the projection go after the recorder has stopped.
        job.release()
        if (job.serviceStarted) stopService(Intent(this, FlightVideoCaptureService::class.java))
        if (error != null || !recorded) {
            fail(error ?: "Nagranie ekranu jest puste — animacja nie została zapisana")
            return
        }
        statusText.text = "Zapisuję animację…"
        statusText.visibility = View.VISIBLE
        worker.execute {
            val result = runCatching {
                // For example, 1.5 s of warm-up plus a 30 s playback leaves the last 30 s.
                val film = VideoTrimmer.keepLast(job.rawFile, File(cacheDir, "${job.flight.outputBaseName}.mp4"), job.options.durationSeconds * 1000L)
                // On failure the raw file stays, and the next startRecording deletes it.
                job.rawFile.delete()
                MediaFiles.publish(this, film).location
            }
            runOnUiThread { finishWithResult(result, "Zapisano animację") }
        }
    }

    override fun onStart() { super.onStart(); mapView.onStart() }
    override fun onResume() { super.onResume(); mapView.onResume() }
    /**
     * The map view pauses and stops before the activity does, and starts and resumes after it.
     */
    override fun onPause() { mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle("map", Bundle().also(mapView::onSaveInstanceState))
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Closing the activity mid-run tears down the capture without trimming or publishing.
        video?.let { job ->
            video = null
            job.recorder?.let { runCatching { it.stop() }; it.release() }
            job.release()
            if (job.serviceStarted) stopService(Intent(this, FlightVideoCaptureService::class.java))
        }
        // Removes the queued tile checks, recording starts and playback steps.
        handler.removeCallbacksAndMessages(null)
        worker.shutdown()
        mapView.onDestroy()
        super.onDestroy()
    }

    /** One MP4 generation: the chosen flight and options, and the capture objects while recording. */
    private inner class VideoJob(val flight: ParsedFlight, val options: VideoSummaryOptions, val playback: FlightPlayback) {
        /**
         * Every job writes the same cache file, so each run replaces the previous raw capture.
         */
        val rawFile = File(cacheDir, "summary-capture.mp4")
        /**
         * The nearby-pilot selection is made once per job. Each pilot name is paired with its own
         * playback.
         */
        val nearbyPlaybacks = NearbyPilotTrackSelection
            .select(flight.nearbyPilotTracks, options.showNearbyPilots, options.selectedNearbyPilotIds)
            .map { it.pilotName to NearbyPilotPlayback(it) }
        var serviceStarted = false
        var projection: MediaProjection? = null
        var recorder: MediaRecorder? = null
        var display: VirtualDisplay? = null

        fun release() {
            display?.release()
            projection?.stop()
        }
    }

    private fun formatDateTime(millis: Long): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(millis))

    private fun formatDuration(millis: Long): String {
        val seconds = millis / 1000L
        // For example, 3 725 000 ms is 3725 s, shown as 01:02:05.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600L, seconds % 3600L / 60L, seconds % 60L)
    }

    companion object {
        const val EXTRA_MODE = "pl.allarix.extra.SUMMARY_GENERATION_MODE"
        const val NO_FLIGHTS_MESSAGE = "Brak zapisanych lotów w Download/Moje loty PPG. Włącz rejestrację lotów, aby je zapisywać."
        private const val REQUEST_SCREEN_CAPTURE = 4201
        /**
         * One playback frame; it sets the recorder's frame rate and the time step of the bearing
         * smoothing.
         */
        private const val FRAME_MILLIS = 33L
        private const val WARM_UP_MILLIS = 1500L
        private const val ENDING_SUMMARY_MILLIS = 4000L
        private const val SERVICE_START_DELAY_MILLIS = 500L
        private const val VIDEO_BIT_RATE = 8_000_000
        /**
         * The most one-second waits for tiles before the snapshot is taken anyway.
         */
        private const val MAX_TILE_CHECKS = 8
        /**
         * The ground radius that half of the shorter screen side shows at multiplier 1.
         */
        private const val FOLLOW_VIEW_RADIUS_METERS = 1000.0
        private const val MIN_ROUTE_ZOOM = 2.0
        private const val MAX_ROUTE_ZOOM = 18.0
        private const val NEARBY_PILOT_COLOR = 0xFF4C95E6.toInt()
        private val COLORS = listOf(
            "Żółty" to 0xFFFFC107.toInt(),
            "Czerwony" to 0xFFFF3030.toInt(),
            "Zielony" to 0xFF69F0AE.toInt(),
            "Niebieski" to 0xFF4C95E6.toInt(),
            "Biały" to Color.WHITE,
        )
    }
}

/**
 * Enables the camera-dynamics slider and its label only for the heading-up orientation, the one
 * where the camera turns, and shows the slider's value in the label.
 */
fun refreshCameraDynamicsControl(orientation: Spinner, cameraDynamicsLabel: TextView, cameraDynamics: SeekBar) {
    // With no selection (position −1), getOrNull gives null, which counts as not turning.
    val turning = VideoOrientationMode.entries.getOrNull(orientation.selectedItemPosition) == VideoOrientationMode.HEADING_UP
    cameraDynamics.isEnabled = turning
    cameraDynamicsLabel.isEnabled = turning
    cameraDynamicsLabel.text = if (turning) "Dynamika obrotu kamery: ${cameraDynamics.progress}"
    else "Dynamika obrotu kamery: nie dotyczy (północ u góry)"
}

/** One marker drawn over the map: screen position, turn and bank in degrees, colour, size and label. */
private class PlaybackMarker(
    val x: Float,
    val y: Float,
    val rotation: Float,
    val bank: Float,
    val color: Int,
    val sizePx: Float,
    val label: String?,
)

/**
 * Draws the paramotor and the nearby pilots as arrowheads pointing along their heading; the bank
 * narrows the wing the way a turning wing looks from above.
 */
private class PlaybackMarkersView(context: Context) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.BLACK
        strokeWidth = 2f * context.resources.displayMetrics.density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 13f * context.resources.displayMetrics.density
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
    }
    /**
     * Replaced as a whole by show, which redraws the view.
     */
    private var items = emptyList<PlaybackMarker>()

    fun show(markers: List<PlaybackMarker>) {
        items = markers
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        items.forEach { item ->
            val half = item.sizePx / 2f
            canvas.save()
            canvas.translate(item.x, item.y)
            canvas.rotate(item.rotation)
            // The wing narrows to cos(bank) of its width, no less than 0.2; for example, a 60°
            // bank halves it, and banks past about 78° stay at 0.2.
            canvas.scale(cos(Math.toRadians(item.bank.toDouble())).toFloat().coerceAtLeast(0.2f), 1f)
            // The tip is at −half, so an unrotated arrow points up the screen. The rear edge has a
            // notch at 0.45 of half.
            val arrow = Path().apply {
                moveTo(0f, -half)
                lineTo(half, half)
                lineTo(0f, half * 0.45f)
                lineTo(-half, half)
                close()
            }
            fill.color = item.color
            canvas.drawPath(arrow, fill)
            canvas.drawPath(arrow, outline)
            // The canvas is restored before the label, so the text is drawn upright and unscaled,
            // centred above the marker.
            canvas.restore()
            item.label?.let { canvas.drawText(it, item.x, item.y - half - text.textSize * 0.4f, text) }
        }
    }
}
