/*
 * Lets the user choose a map point under a fixed crosshair and returns it to the caller through
 * setResult. The launching intent picks one of two modes: a landing spot with an altitude, or a
 * named place. onCreate wires the views and starts a background airspace load while the map
 * initializes. After onMapReady, camera-idle events refresh the coordinate text and redraw the
 * airspace overlays, and the loader's result feeds the same refreshAirspaces path. The GoogleMap
 * reference, the loaded dataset and the record of drawn overlays are all written on the UI thread.
 * Each activity lifecycle callback is forwarded to the MapView.
 */
package pl.allarix.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.math.roundToInt
import pl.allarix.R
import pl.allarix.airspace.AirspaceBounds
import pl.allarix.airspace.AirspaceDataset
import pl.allarix.airspace.AirspaceEvaluator
import pl.allarix.airspace.AirspaceFileStore
import pl.allarix.airspace.AirspaceGeometry
import pl.allarix.airspace.AirspacePalette
import pl.allarix.airspace.AirspaceZone
import pl.allarix.calculations.MapScaleCalculator
import pl.allarix.data.FlightRepository
import pl.allarix.persistence.SettingsStore

class MapPickerActivity : Activity(), OnMapReadyCallback {
    private lateinit var mapView: MapView
    private lateinit var coordinatesText: TextView
    private lateinit var confirmButton: Button
    private lateinit var mapTypeButton: Button
    private lateinit var airspaceInfoText: TextView
    /**
     * A single worker thread for the airspace file load, so the UI thread never blocks on it.
     * onDestroy shuts it down.
     */
    private val fileExecutor = Executors.newSingleThreadExecutor()
    /**
     * Handles to every airspace overlay currently on the map. clearAirspaceOverlays removes them
     * all before a redraw.
     */
    private val airspacePolygons = mutableListOf<Polygon>()
    private val airspaceCircles = mutableListOf<Circle>()
    /**
     * The zones and the (borders, fill) mode that were last drawn. refreshAirspaces compares
     * against them with == and skips rebuilding the overlays when nothing changed.
     */
    private var renderedAirspaceZones: List<AirspaceZone>? = null
    private var renderedAirspaceMode: Pair<Boolean, Boolean>? = null
    private var airspaceDataset: AirspaceDataset? = null
    private lateinit var repository: FlightRepository
    private lateinit var landingAltitudeInput: EditText
    private lateinit var bottomControls: View
    /**
     * Exists only in landing mode. It is kept centred on the camera target, so it always surrounds
     * the crosshair.
     */
    private var landingCircle: Circle? = null
    private var landingMode = false
    private var safeRadiusMeters = SettingsStore.DEFAULT_SAFE_RADIUS_METERS
    private var googleMap: GoogleMap? = null
    private var satelliteView = false
    /**
     * -1 is a sentinel that never equals a real height, so the next updateMapPadding call always
     * applies padding.
     */
    private var mapBottomPadding = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any mode value other than the landing constant, including a missing extra, gives the
        // place-naming flow.
        landingMode = intent.getStringExtra(EXTRA_MODE) == MODE_LANDING
        // A missing extra gives 80 m, and out-of-range values are clamped: 5 becomes 20 and 50000
        // becomes 10000.
        safeRadiusMeters = intent.getDoubleExtra(EXTRA_SAFE_RADIUS_METERS, SettingsStore.DEFAULT_SAFE_RADIUS_METERS)
            .coerceIn(20.0, 10_000.0)
        // Landing mode starts on the hybrid satellite map; the other mode starts on the normal
        // map.
        satelliteView = landingMode
        setContentView(R.layout.activity_map_picker)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        applySystemBarInsets()
        mapView = findViewById(R.id.mapView)
        coordinatesText = findViewById(R.id.mapCoordinatesText)
        confirmButton = findViewById(R.id.mapConfirmButton)
        mapTypeButton = findViewById(R.id.mapTypeButton)
        airspaceInfoText = findViewById(R.id.mapAirspaceInfoText)
        repository = FlightRepository.get(this)
        landingAltitudeInput = findViewById(R.id.landingAltitudeInput)
        bottomControls = findViewById(R.id.mapPickerBottomControls)
        findViewById<View>(R.id.landingAltitudePanel).visibility =
            if (landingMode) View.VISIBLE else View.GONE
        // Prefilled only on a fresh start, so a recreated activity does not overwrite restored
        // text. The saved start's altitude wins over the current position's. A non-finite or
        // missing altitude leaves the field empty, and 412.6 becomes "413".
        if (landingMode && savedInstanceState == null) {
            val currentState = repository.current()
            landingAltitudeInput.setText(
                (currentState.settings.savedStart?.altitudeMeters
                    ?: currentState.ownPosition?.altitudeMeters)
                            ?.takeIf(Double::isFinite)
                            ?.roundToInt()
                            ?.toString()
                            .orEmpty()
            )
        }
        // Runs whenever the bottom controls change size, for example when the keyboard resizes the
        // window, so the crosshair offset and map padding follow them.
        bottomControls.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateMapPadding() }
        findViewById<Button>(R.id.mapCancelButton).setOnClickListener { finish() }
        confirmButton.setOnClickListener { confirmCurrentPosition() }
        mapTypeButton.setOnClickListener { toggleMapType() }
        airspaceInfoText.setOnClickListener {
            // The repository advances the visibility setting first. The toast then reads the new
            // settings, and fill takes precedence over borders in the message.
            repository.cycleAirspaceVisibility()
            refreshAirspaces()
            val settings = repository.current().settings
            val message = when {
                settings.airspaceFillEnabled -> "Strefy: granice i kolorowe wypełnienie"
                settings.airspaceBordersEnabled -> "Strefy: same granice"
                else -> "Strefy: linie i kolory ukryte"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        if (landingMode) confirmButton.text = "ZAPISZ"
        // MapView must receive onCreate before getMapAsync. The airspace load can finish before or
        // after the map is ready, and both orders end in refreshAirspaces.
        mapView.onCreate(savedInstanceState)
        loadAirspaces()
        mapView.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        applyMapType()
        mapTypeButton.isEnabled = true
        map.isBuildingsEnabled = true
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isMapToolbarEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = !landingMode
        // Resets the sentinel so padding is applied to this map even if the bottom controls
        // already had the same height.
        mapBottomPadding = -1
        updateMapPadding()
        val permissionGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (permissionGranted) {
            // Wrapped in runCatching because enabling the location layer can throw if the
            // permission state changes between the check and this call.
            runCatching { map.isMyLocationEnabled = true }
        }
        val state = repository.current()
        // Landing mode prefers the saved start and the other mode prefers the current position.
        // Each falls back to the other, then to DEFAULT_LOCATION.
        val initialTarget = if (landingMode) {
            state.settings.savedStart?.let { LatLng(it.latitude, it.longitude) }
                ?: state.ownPosition?.let { LatLng(it.latitude, it.longitude) }
        } else {
            state.ownPosition?.let { LatLng(it.latitude, it.longitude) }
                ?: state.settings.savedStart?.let { LatLng(it.latitude, it.longitude) }
        } ?: DEFAULT_LOCATION
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialTarget, DEFAULT_ZOOM))
        if (landingMode) {
            landingCircle = map.addCircle(
                CircleOptions()
                    .center(initialTarget)
                    .radius(safeRadiusMeters)
                    .strokeColor(0xFFFF3030.toInt())
                    .strokeWidth(4.dp().toFloat())
                    .fillColor(0x22FF3030)
                    .zIndex(3f)
            )
            // Posted so the MapView has been measured. Until then, width and height can be 0.
            mapView.post {
                // The safe circle is sized to 40% of the shorter view side; a 1080x1920 view gives
                // 432 px. MapScaleCalculator turns that pixel radius and the metre radius into a
                // zoom level for this latitude.
                val circleRadiusPixels = min(mapView.width, mapView.height) * 0.40f
                val zoom = MapScaleCalculator.zoomForRadarRadius(
                    initialTarget.latitude,
                    safeRadiusMeters,
                    circleRadiusPixels,
                    resources.displayMetrics.density
                )
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialTarget, zoom.toFloat()))
            }
        }
        if (landingMode) {
            // Moves the circle on every camera frame while the map is dragged, so it stays under
            // the crosshair instead of lagging until idle.
            map.setOnCameraMoveListener {
                landingCircle?.center = map.cameraPosition.target
            }
        }
        // All coordinate and airspace updates wait for the camera to settle, which avoids
        // re-querying zones on every frame.
        map.setOnCameraIdleListener {
            updateCoordinates()
            refreshAirspaces()
            if (landingMode) landingCircle?.center = map.cameraPosition.target
        }
        updateCoordinates()
        refreshAirspaces()
    }

    private fun loadAirspaces() {
        fileExecutor.execute {
            // Exceptions from reading or parsing are captured in the Result and do not kill the
            // worker thread.
            val result = runCatching { AirspaceFileStore(applicationContext).load() }
            runOnUiThread {
                // The activity may have closed while the file loaded. Touching views or the map
                // then would act on a destroyed activity.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A failed load stores null, which hides the info label and draws no zones.
                airspaceDataset = result.getOrNull()
                refreshAirspaces()
                if (result.isFailure) {
                    Toast.makeText(this, "Nie udało się wczytać pliku stref", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * This can be called before the map is ready: it then only sets the label's visibility and
     * returns.
     */
    private fun refreshAirspaces() {
        airspaceInfoText.visibility =
            if (airspaceDataset == null) View.GONE else View.VISIBLE
        val map = googleMap ?: return
        val target = map.cameraPosition.target
        val dataset = airspaceDataset
        val currentSettings = repository.current().settings

        if (dataset != null) {
            // Evaluates the zones at the crosshair point. With altitude null the result describes
            // the zone stack there, not a specific flight level.
            val evaluation = AirspaceEvaluator.evaluate(
                dataset = dataset,
                latitude = target.latitude,
                longitude = target.longitude,
                altitudeMetersMsl = null,
                useMeters = currentSettings.airspaceUseMeters
            )
            airspaceInfoText.text = evaluation.title + "\n" + evaluation.range
            airspaceInfoText.contentDescription =
                "Strefy pod celownikiem. ${evaluation.title}. ${evaluation.range}. Dotknij, aby przełączyć granice i kolory stref."
            airspaceInfoText.setTextColor(AirspacePalette.color(evaluation.status))
        }

        val bounds = map.projection.visibleRegion.latLngBounds
        val mode = currentSettings.airspaceBordersEnabled to currentSettings.airspaceFillEnabled
        // When both borders and fill are off, no zones are queried. An empty list still differs
        // from a previously drawn set, so the old overlays get removed.
        val visibleZones = if (!mode.first && !mode.second) {
            emptyList()
        } else {
            AirspaceEvaluator.visibleZonesInBounds(
                dataset = airspaceDataset,
                viewport = AirspaceBounds(
                    minLatitude = bounds.southwest.latitude,
                    maxLatitude = bounds.northeast.latitude,
                    minLongitude = bounds.southwest.longitude,
                    maxLongitude = bounds.northeast.longitude
                ),
                hideAboveFl95 = currentSettings.airspaceHideAboveFl95
            )
        }
        // Every camera idle reaches this point, so redrawing only on a change avoids removing and
        // re-adding identical overlays.
        if (renderedAirspaceZones == visibleZones && renderedAirspaceMode == mode) return

        clearAirspaceOverlays()
        visibleZones.forEach { zone ->
            val baseColor = AirspacePalette.color(zone.category)
            // Keeps the palette's RGB and replaces alpha with 0xE1 (225 of 255) for borders, or
            // 0x22 (34 of 255) for fill. A disabled part gets colour 0, which is fully
            // transparent.
            val stroke = if (mode.first) (baseColor and 0x00FFFFFF) or 0xE1000000.toInt() else 0
            val fill = if (mode.second) (baseColor and 0x00FFFFFF) or 0x22000000 else 0
            when (val geometry = zone.geometry) {
                is AirspaceGeometry.Polygon -> airspacePolygons += map.addPolygon(
                    PolygonOptions()
                        .addAll(geometry.points.map { LatLng(it.latitude, it.longitude) })
                        .strokeColor(stroke)
                        .strokeWidth(2.dp().toFloat())
                        .fillColor(fill)
                        .zIndex(1f)
                )
                is AirspaceGeometry.Circle -> airspaceCircles += map.addCircle(
                    CircleOptions()
                        .center(LatLng(geometry.center.latitude, geometry.center.longitude))
                        .radius(geometry.radiusMeters)
                        .strokeColor(stroke)
                        .strokeWidth(2.dp().toFloat())
                        .fillColor(fill)
                        .zIndex(1f)
                )
            }
        }
        // Recorded only after drawing, so the cache always matches what is on the map.
        renderedAirspaceZones = visibleZones
        renderedAirspaceMode = mode
    }

    private fun clearAirspaceOverlays() {
        airspacePolygons.forEach(Polygon::remove)
        airspaceCircles.forEach(Circle::remove)
        airspacePolygons.clear()
        airspaceCircles.clear()
    }

    private fun toggleMapType() {
        satelliteView = !satelliteView
        applyMapType()
    }

    private fun applyMapType() {
        // Safe to call before the map exists: only the button text changes, and onMapReady calls
        // this again.
        googleMap?.mapType = if (satelliteView) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL
        // The button names the type it will switch to, not the current type.
        mapTypeButton.text = if (satelliteView) "MAPA" else "SATELITA"
        mapTypeButton.contentDescription = if (satelliteView) {
            "Przełącz na zwykłą mapę"
        } else {
            "Przełącz na zdjęcia satelitarne"
        }
    }

    private fun updateCoordinates() {
        val position = googleMap?.cameraPosition ?: return
        val target = position.target ?: return
        coordinatesText.text = if (landingMode) {
            // Locale.US keeps the decimal point as "." regardless of device locale. Six decimals
            // is roughly 0.1 m of latitude.
            String.format(Locale.US, "Lądowisko: %.6f, %.6f\nPrzesuń mapę pod celownikiem", target.latitude, target.longitude)
        } else {
            String.format(Locale.US, "%.6f, %.6f", target.latitude, target.longitude)
        }
    }

    private fun confirmCurrentPosition() {
        val position = googleMap?.cameraPosition ?: return
        val target = position.target ?: return
        if (landingMode) {
            // Only whole metres are accepted: "350.5" and "" fail toIntOrNull. The range check is
            // inclusive, so -1000 and 10000 pass and 10001 fails.
            val altitude = landingAltitudeInput.text.toString()
                .trim()
                .toIntOrNull()
                ?.toDouble()
                ?.takeIf { it.isFinite() && it in -1_000.0..10_000.0 }
            if (altitude == null) {
                landingAltitudeInput.error = "Wpisz pełne metry: od −1000 do 10000 m n.p.m."
                landingAltitudeInput.requestFocus()
                return
            }
            setResult(RESULT_OK, Intent()
                .putExtra(EXTRA_LATITUDE, target.latitude)
                .putExtra(EXTRA_LONGITUDE, target.longitude)
                .putExtra(EXTRA_ALTITUDE_METERS, altitude))
            finish()
            return
        }
        // The place-naming flow asks for a name of at most 40 characters. The target was captured
        // before the dialog opened, so panning behind it does not change the saved point.
        val nameInput = EditText(this).apply {
            hint = "Nazwa miejsca"
            maxLines = 1
            filters = arrayOf(InputFilter.LengthFilter(40))
            setPadding(20.dp(), 8.dp(), 20.dp(), 8.dp())
        }
        // The positive button gets a null listener here. Its real click handler is attached in
        // onShowListener, which stops the dialog from auto-dismissing on a blank name.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Nazwa miejsca")
            .setView(nameInput)
            .setNegativeButton("ANULUJ", null)
            .setPositiveButton("DODAJ", null)
            .create()
        dialog.setOnShowListener {
            nameInput.requestFocus()
            // getButton returns the button only after the dialog is shown, hence the wiring inside
            // onShowListener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val enteredName = nameInput.text.toString().trim()
                if (enteredName.isBlank()) {
                    Toast.makeText(this, "Wpisz nazwę miejsca", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                setResult(RESULT_OK, Intent()
                    .putExtra(EXTRA_NAME, enteredName)
                    .putExtra(EXTRA_LATITUDE, target.latitude)
                    .putExtra(EXTRA_LONGITUDE, target.longitude))
                dialog.dismiss()
                finish()
            }
        }
        // Overrides the activity's always-hidden keyboard mode for this dialog, so the keyboard
        // opens for typing the name.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
    }

    private fun applySystemBarInsets() {
        val root = findViewById<View>(R.id.mapPickerRoot)
        root.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android R and later, the bottom padding uses the larger of the system bar and
                // keyboard insets. The bottom controls then sit above an open keyboard.
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                val ime = insets.getInsets(WindowInsets.Type.ime())
                root.setPadding(
                    bars.left,
                    bars.top,
                    bars.right,
                    maxOf(bars.bottom, ime.bottom)
                )
            } else {
                @Suppress("DEPRECATION")
                root.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces an inset dispatch now, so the padding is applied even before the first system
        // change.
        root.requestApplyInsets()
    }

    private fun updateMapPadding() {
        val bottomHeight = bottomControls.height
        // Optically center the crosshair in the visible strip above the bottom controls.
        findViewById<View>(R.id.mapCrosshair).translationY = -bottomHeight / 2f
        val map = googleMap ?: return
        if (bottomHeight == mapBottomPadding) return
        // Bottom map padding shifts the camera target up by the same half-height.
        // cameraPosition.target then matches the crosshair, so confirmed coordinates are the point
        // under it.
        map.setPadding(0, 0, 0, bottomHeight)
        mapBottomPadding = bottomHeight
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Redraws against the current repository settings each time the activity returns to the
        // foreground.
        refreshAirspaces()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a load still in progress. The isDestroyed check in loadAirspaces
        // also drops any result it still posts.
        fileExecutor.shutdownNow()
        clearAirspaceOverlays()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Converts dp to pixels with truncation: 4 dp at density 2.75 gives 11 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    companion object {
        // Keys shared with the caller. A landing result carries latitude, longitude and altitude.
        // A place result carries the name, latitude and longitude.
        const val EXTRA_MODE = "picker_mode"
        const val EXTRA_SAFE_RADIUS_METERS = "safe_radius_meters"
        const val MODE_LANDING = "landing"
        const val EXTRA_LATITUDE = "place_latitude"
        const val EXTRA_LONGITUDE = "place_longitude"
        const val EXTRA_ALTITUDE_METERS = "landing_altitude_meters"
        const val EXTRA_NAME = "place_name"
        private const val DEFAULT_ZOOM = 15f
        private val DEFAULT_LOCATION = LatLng(52.0693, 19.4803)
    }
}
