/*
 * Walks the user through setting up a landing approach to the saved landing field in three steps,
 * or shows a stored approach read-only when opened in preview mode. onCreate builds a working
 * LandingApproach draft from the stored one or a default, restores any saved state, and builds a
 * fixed frame of title, body, footer and two buttons. renderStep then refills body and footer for
 * the current step, moving one shared map frame between layouts. Once the map is ready, camera
 * gestures on step 0 move the entry point, and drawMap and frameMap redraw the corridor lines and
 * refit the camera after each change. advance checks the draft and finally stores it through the
 * repository, while the lifecycle overrides forward every callback to the MapView.
 */
package pl.allarix.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import pl.allarix.R
import pl.allarix.calculations.ApproachGeometry
import pl.allarix.calculations.GeoMath
import pl.allarix.calculations.MapScaleCalculator
import pl.allarix.data.FlightRepository
import pl.allarix.model.GeoPosition
import pl.allarix.model.LandingApproach
import pl.allarix.model.SavedStart

/**
 * Every edit replaces draft with a changed copy; nothing reaches the repository until the last
 * step's save succeeds or the preview's delete is confirmed.
 */
class LandingApproachActivity : Activity(), OnMapReadyCallback {
    private lateinit var repository: FlightRepository
    private lateinit var field: SavedStart
    private lateinit var draft: LandingApproach
    /**
     * Approach slot, limited to 1 or 2 in onCreate.
     */
    private var slot = 1
    /**
     * When true, the screen shows a stored approach without editing steps; it is set from the
     * intent and not changed afterwards.
     */
    private var preview = false
    /**
     * Current editing step: 0 picks the entry point, 1 the corridor angle, 2 the height, vertical
     * range and speed.
     */
    private var step = 0
    /**
     * Null until onMapReady; drawMap and frameMap do nothing while it is null.
     */
    private var map: GoogleMap? = null
    private var circle: Circle? = null
    /**
     * Corridor polylines created on the first draw and then reused, in order: centre line, then
     * the two sides.
     */
    private val lines = mutableListOf<Polyline>()

    private lateinit var root: LinearLayout
    private lateinit var title: TextView
    private lateinit var body: FrameLayout
    private lateinit var footer: LinearLayout
    private lateinit var back: Button
    private lateinit var next: Button
    private lateinit var mapFrame: FrameLayout
    private lateinit var mapView: MapView
    private lateinit var crosshair: ImageView
    /**
     * Set only after mapView.onCreate, so the lifecycle overrides don't touch an uninitialised
     * mapView when onCreate finished early.
     */
    private var mapCreated = false
    /**
     * True while the current camera move was started by a user gesture; only such moves relocate
     * the entry point.
     */
    private var selectingByGesture = false
    private var framingCamera = false
    /**
     * Vertical scale of the profile diagram, kept to 1, 2 or 5 and saved across recreation.
     */
    private var diagramMagnification = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = FlightRepository.get(this)
        val start = repository.current().settings.savedStart
        // Without a saved start the screen closes at once, before any view or the map is created.
        if (start == null) {
            finish()
            return
        }
        field = start
        // Any other slot number is clamped, e.g. 5 becomes 2 and 0 becomes 1.
        slot = intent.getIntExtra("slot", 1).coerceIn(1, 2)
        preview = intent.getBooleanExtra("preview", false)
        // Only a stored approach for this slot that still matches the current field is reused;
        // otherwise a fresh draft is built.
        val existing = repository.current().settings.landingApproaches.firstOrNull { it.slot == slot && it.matches(field) }
        val origin = GeoPosition(field.latitude, field.longitude, field.altitudeMeters, 0.0, 0.0, 0.0, 0)
        // The default entry point lies at bearing 0 from the field centre, at the larger of 1000 m
        // and three safe radii: a 200 m radius gives 1000 m, a 500 m radius 1500 m.
        val defaultPoint = GeoMath.destinationPoint(origin, 0.0, max(1000.0, field.safeRadiusMeters * 3))
        draft = existing ?: LandingApproach(
            slot,
            field.latitude,
            field.longitude,
            field.altitudeMeters,
            field.safeRadiusMeters,
            defaultPoint.latitude,
            defaultPoint.longitude
        )
        // After recreation the saved step, diagram scale and editable values override the draft;
        // any scale other than 2 or 5 falls back to 1.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step")
            diagramMagnification = savedInstanceState.getInt("diagram_scale", 1).takeIf { it == 2 || it == 5 } ?: 1
            draft = draft.copy(
                entryLatitude = savedInstanceState.getDouble("lat", draft.entryLatitude),
                entryLongitude = savedInstanceState.getDouble("lon", draft.entryLongitude),
                lateralAngleDegrees = savedInstanceState.getDouble("lateral", draft.lateralAngleDegrees),
                entryHeightMeters = savedInstanceState.getDouble("height", draft.entryHeightMeters),
                verticalAngleDegrees = savedInstanceState.getDouble("vertical", draft.verticalAngleDegrees),
                referenceSpeedKmh = savedInstanceState.getDouble("speed", draft.referenceSpeedKmh)
            )
        }
        // While editing, the corridor angle is kept within 0–30° and the entry height within 5–200
        // m, the same ranges as their sliders, e.g. a stored 45° becomes 30°; preview shows stored
        // values untouched.
        if (!preview) draft = draft.copy(
            lateralAngleDegrees = draft.lateralAngleDegrees.coerceIn(0.0, 30.0),
            entryHeightMeters = draft.entryHeightMeters.coerceIn(5.0, 200.0)
        )
        // Preview needs a stored approach for this slot and field; without one the activity
        // closes.
        if (preview && existing == null) {
            finish()
            return
        }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0D1922.toInt()) }
        // Pads the root by the system bar and cutout insets so title and buttons are not drawn
        // under them; API 30 and later use the typed insets, older versions the system-window
        // inset values.
        root.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val safe = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout()
                )
                root.setPadding(safe.left, safe.top, safe.right, safe.bottom)
            } else {
                root.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            insets
        }
        title = label("", 18f).apply { setPadding(dp(12), dp(10), dp(12), dp(10)) }
        root.addView(title)
        body = FrameLayout(this)
        // Width matches the parent, and the zero height with weight 1 lets the body take all the
        // space the title, footer and button row leave.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        footer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(10), 0) }
        root.addView(footer)
        root.addView(LinearLayout(this).also { row ->
            back = Button(this).apply { text = "ANULUJ"; setOnClickListener { if (step != 0 && !preview) { step--; renderStep() } else finish() } }
            // The back button above closes the screen on step 0 and steps back one step otherwise;
            // this one calls advance.
            next = Button(this).apply { text = "DALEJ"; setOnClickListener { advance() } }
            row.addView(back, LinearLayout.LayoutParams(0, dp(52), 1f))
            row.addView(next, LinearLayout.LayoutParams(0, dp(52), 1f))
        })
        setContentView(root)
        // Asks for insets to be dispatched again so the listener runs for the newly set content.
        root.requestApplyInsets()
        // The map frame is built once and moved between layouts by renderStep, so the map and its
        // camera survive step changes.
        mapFrame = FrameLayout(this)
        mapView = MapView(this)
        mapFrame.addView(mapView, FrameLayout.LayoutParams(-1, -1))
        crosshair = ImageView(this).apply {
            setImageResource(R.drawable.ic_map_crosshair)
            contentDescription = "Punkt początku podejścia"
        }
        mapFrame.addView(crosshair, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
        // Restores the map's own state from the bundle saved under "map" in onSaveInstanceState.
        mapView.onCreate(savedInstanceState?.getBundle("map"))
        mapCreated = true
        // The first render runs before the map exists, so it only lays out views; onMapReady draws
        // and frames once the map arrives.
        renderStep()
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        googleMap.uiSettings.isMapToolbarEnabled = false
        // Draws the field's safe radius once as a translucent yellow circle; it is kept in circle
        // and not redrawn.
        circle = googleMap.addCircle(
            CircleOptions()
                .center(LatLng(field.latitude, field.longitude))
                .radius(field.safeRadiusMeters)
                .strokeColor(0xFFFFC107.toInt())
                .strokeWidth(dp(2).toFloat())
                .fillColor(0x22FFC107)
        )
        // Records whether the current move comes from a gesture, so camera updates from frameMap
        // or the API don't move the entry point.
        googleMap.setOnCameraMoveStartedListener { reason ->
            selectingByGesture = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
        }
        googleMap.setOnCameraMoveListener {
            // The entry point follows the camera target, the screen centre where the crosshair
            // sits, only on editing step 0 and only for gesture moves that frameMap did not start.
            if (!preview && step == 0 && !framingCamera && selectingByGesture) {
                val target = googleMap.cameraPosition.target
                draft = draft.copy(entryLatitude = target.latitude, entryLongitude = target.longitude)
                drawMap()
            }
        }
        // Clears the gesture flag when the camera settles, so a later programmatic move starts
        // untracked.
        googleMap.setOnCameraIdleListener { selectingByGesture = false }
        drawMap()
        frameMap()
    }

    /**
     * Rebuilds title, body and footer for the preview or the current step from the current draft,
     * and can run before the map is ready. A view can have only one parent, so the shared map
     * frame is first detached from wherever it was added before.
     */
    private fun renderStep() {
        (mapFrame.parent as? ViewGroup)?.removeView(mapFrame)
        body.removeAllViews()
        footer.removeAllViews()
        back.text = if (step == 0) "ANULUJ" else "WSTECZ"
        title.text = if (preview) "PODGLĄD ILS $slot" else {
            val hint = when (step) {
                0 -> "Wybierz trasę bezpiecznego podejścia"
                1 -> "Ustaw szerokość korytarza"
                else -> "Ustaw wysokość i zakres zejścia"
            }
            "ILS $slot · ${step + 1}/3\n$hint"
        }
        if (preview) {
            crosshair.visibility = View.GONE
            val content = ScrollView(this)
            val details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            details.addView(mapFrame, LinearLayout.LayoutParams(-1, dp(240)))
            addProfileDiagram(details)
            val summaryText = label(summary(), 14f)
            // Red when the descent warning applies to the draft, green otherwise;
            // refreshProfileView uses the same rule.
            summaryText.setTextColor(if (ApproachGeometry.exceedsDescentWarning(draft)) 0xFFFF7373.toInt() else 0xFF69F0AE.toInt())
            details.addView(summaryText)
            content.addView(details)
            body.addView(content)
            // Preview has no way back: only the close and delete buttons remain.
            back.visibility = View.GONE
            next.text = "ZAMKNIJ"
            val delete = Button(this).apply {
                text = "USUŃ ILS $slot"
                // Deleting asks for confirmation first; on confirmation the slot is removed from
                // the repository and the screen closes.
                setOnClickListener {
                    AlertDialog.Builder(this@LandingApproachActivity).setMessage("Usunąć zapisane podejście ILS $slot?")
                        .setNegativeButton("ANULUJ", null)
                        .setPositiveButton("USUŃ") { _, _ -> repository.deleteLandingApproach(slot); finish() }
                        .show()
                }
            }
            details.addView(delete)
            // Runs after layout, when the body height is known, and resizes the map to 44% of it
            // but not below 180 dp, e.g. a 1000 px body gives a 440 px map; then refits the camera
            // to the new size.
            body.post {
                if (!isFinishing && body.height > 0) {
                    val desired = max(dp(180), (body.height * 0.44f).toInt())
                    mapFrame.layoutParams = LinearLayout.LayoutParams(-1, desired)
                    frameMap()
                }
            }
            // If the map is already ready, e.g. on a later rebuild, redraw and refit at once.
            if (map != null) { drawMap(); frameMap() }
            return
        }
        when (step) {
            0 -> {
                crosshair.visibility = View.VISIBLE
                body.addView(mapFrame, FrameLayout.LayoutParams(-1, -1))
                footer.addView(label("Przesuwaj mapę. Linia łączy środek lądowiska z celownikiem. Wybierz punkt, z którego rozpoczniesz podejście.", 13f))
            }
            1 -> {
                crosshair.visibility = View.GONE
                body.addView(mapFrame, FrameLayout.LayoutParams(-1, -1))
                // The initial value is rounded and clamped to the slider range; each move updates
                // the draft and redraws the corridor lines.
                slider(footer, "Pełny kąt korytarza", 0, 30, draft.lateralAngleDegrees.roundToInt().coerceIn(0, 30), "°") {
                    draft = draft.copy(lateralAngleDegrees = it.toDouble())
                    drawMap()
                }
                footer.addView(label("20° oznacza po 10° od osi. Przy 0° boki korytarza są równoległe i zachowują szerokość koła lądowiska.", 12f))
            }
            else -> {
                // Step 2 has no map: the diagram, three sliders and the summary share one scroll
                // view.
                val content = ScrollView(this)
                val details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(10), 0) }
                val profileView = addProfileDiagram(details)
                val summaryText = label(summary(), 14f)
                // Each slider change updates one draft field and refreshes the diagram and summary
                // together.
                slider(details, "Wysokość początku nad lądowiskiem", 5, 200, draft.entryHeightMeters.roundToInt().coerceIn(5, 200), " m") {
                    draft = draft.copy(entryHeightMeters = it.toDouble())
                    refreshProfileView(profileView, summaryText)
                }
                slider(details, "Pełny kąt zakresu wysokości", 0, 40, draft.verticalAngleDegrees.roundToInt(), "°") {
                    draft = draft.copy(verticalAngleDegrees = it.toDouble())
                    refreshProfileView(profileView, summaryText)
                }
                slider(details, "Prędkość obliczeniowa względem ziemi", 10, 100, draft.referenceSpeedKmh.roundToInt(), " km/h") {
                    draft = draft.copy(referenceSpeedKmh = it.toDouble())
                    refreshProfileView(profileView, summaryText)
                }
                details.addView(summaryText)
                // Sets the summary text and colour before the first slider move.
                refreshProfileView(profileView, summaryText)
                details.addView(label("Zielony oznacza tylko zgodność z ustawionym profilem. Linie pionowe pilnują kierunku, poziome wysokości. Czerwony oznacza wyjście poza ustawiony korytarz. Zakres wysokości nie schodzi poniżej poziomu lądowiska. Dane GPS nie potwierdzają prześwitu nad przeszkodami.", 12f))
                content.addView(details)
                body.addView(content)
                next.text = "ZAPISZ"
                // Returns before the code below, so the last step keeps the save label and no map
                // update runs.
                return
            }
        }
        next.text = "DALEJ"
        // Redraws with the new step's line visibility and refits the camera, since step 0 and step
        // 1 frame the map differently.
        if (map != null && (preview || step <= 1)) { drawMap(); frameMap() }
    }

    /**
     * Keeps the diagram, the summary text and its warning colour in line with the current draft.
     */
    private fun refreshProfileView(profileView: ApproachProfileView, summaryText: TextView) {
        profileView.profile = draft
        summaryText.text = summary()
        summaryText.setTextColor(if (ApproachGeometry.exceedsDescentWarning(draft)) 0xFFFF7373.toInt() else 0xFF69F0AE.toInt())
    }

    /**
     * Adds the profile diagram, its scale buttons and captions to details, and returns the diagram
     * so the sliders can refresh it.
     */
    private fun addProfileDiagram(details: LinearLayout): ApproachProfileView {
        val profileView = ApproachProfileView(this).apply {
            profile = draft
            verticalMagnification = diagramMagnification
            // Preview sets cropAbovePilot on the diagram; editing leaves it false.
            cropAbovePilot = preview
        }
        details.addView(profileView, LinearLayout.LayoutParams(-1, profileView.preferredHeightPixels()))
        details.addView(label("Skala wysokości", 13f))
        val magnificationButtons = LinearLayout(this)
        val buttons = linkedMapOf<Int, Button>()
        // Highlights only the button whose value equals diagramMagnification: dark green when
        // selected, grey otherwise.
        fun showSelectedMagnification() {
            buttons.forEach { (value, button) ->
                button.isSelected = value == diagramMagnification
                button.backgroundTintList = ColorStateList.valueOf(
                    if (button.isSelected) 0xFF2E7D32.toInt() else 0xFF37474F.toInt()
                )
            }
        }
        listOf(1, 2, 5).forEach { value ->
            val button = Button(this).apply {
                text = "×$value"
                textSize = 14f
                setTextColor(Color.WHITE)
                contentDescription = "Skala wysokości ×$value"
                // The new scale is kept in diagramMagnification, and the diagram gets fresh layout
                // params because its preferred height depends on the scale.
                setOnClickListener {
                    diagramMagnification = value
                    profileView.verticalMagnification = value
                    profileView.layoutParams = LinearLayout.LayoutParams(-1, profileView.preferredHeightPixels())
                    showSelectedMagnification()
                }
            }
            buttons[value] = button
            magnificationButtons.addView(button, LinearLayout.LayoutParams(0, dp(48), 1f))
        }
        showSelectedMagnification()
        details.addView(magnificationButtons, LinearLayout.LayoutParams(-1, dp(48)))
        details.addView(label("Powiększenie obejmuje cały profil. Pomarańczowa dolna granica oznacza poziom lądowiska.", 12f))
        return profileView
    }

    /**
     * Adds a label and a SeekBar whose range is shifted to start at zero: with min 5 and max 200
     * the bar runs 0 to 195, a value of 50 sets progress 45, and progress 45 reports 50.
     */
    private fun slider(parent: LinearLayout, name: String, min: Int, max: Int, value: Int, unit: String, changed: (Int) -> Unit) {
        val label = label("$name: $value$unit", 14f)
        parent.addView(label)
        parent.addView(SeekBar(this).apply {
            this.max = max - min
            progress = value - min
            contentDescription = name
            // The listener is attached after the initial progress is set, so building the slider
            // does not call changed.
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Runs for user moves and programmatic changes alike; the label and the
                    // callback both get the shifted-back value.
                    label.text = "$name: ${min + progress}$unit"
                    changed(min + progress)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
        }, LinearLayout.LayoutParams(-1, dp(40)))
    }

    /**
     * Formats distance, entry height, slope, estimated descent at the reference speed and the
     * warning status with the device locale, so decimals follow local conventions.
     */
    private fun summary(): String {
        val slope = ApproachGeometry.slopeDegrees(draft)
        val descent = ApproachGeometry.descentMetersPerSecond(draft)
        val status = if (ApproachGeometry.exceedsDescentWarning(draft)) {
            "Powyżej ustawionego progu 1,8 m/s"
        } else {
            "W ustawionym progu 1,8 m/s"
        }
        return String.format(
            Locale.getDefault(),
            "Odległość: %.0f m · wysokość początkowa: %.0f m\nOś zejścia: %.1f° · szacowane opadanie: %.2f m/s przy %.0f km/h\n%s",
            draft.lengthMeters,
            draft.entryHeightMeters,
            slope,
            descent,
            draft.referenceSpeedKmh,
            status
        )
    }

    /**
     * Does nothing until the map is ready. Corridor points 0 to 3 are read, so the corridor must
     * have at least four; the side lines run from point 0 to 1 and from 3 to 2.
     */
    private fun drawMap() {
        val googleMap = map ?: return
        val polygon = ApproachGeometry.corridor(draft)
        val items = listOf(
            listOf(LatLng(field.latitude, field.longitude), LatLng(draft.entryLatitude, draft.entryLongitude)),
            listOf(LatLng(polygon[0].latitude, polygon[0].longitude), LatLng(polygon[1].latitude, polygon[1].longitude)),
            listOf(LatLng(polygon[3].latitude, polygon[3].longitude), LatLng(polygon[2].latitude, polygon[2].longitude))
        )
        // Polylines are added only while fewer than three exist, so repeated draws reuse them
        // instead of stacking new ones.
        while (lines.size < items.size) lines.add(googleMap.addPolyline(PolylineOptions().color(0xFF69F0AE.toInt()).width(dp(2).toFloat())))
        // Step 0 shows only the centre line from field to entry point; the corridor sides appear
        // from step 1 on and in preview.
        items.forEachIndexed { index, points -> lines[index].points = points; lines[index].isVisible = index == 0 || step > 0 || preview }
    }

    /**
     * Posted so it runs after layout, since bounds-based camera updates need a measured map view;
     * a zero size or a finishing activity skips the move.
     */
    private fun frameMap() = mapView.post {
        val googleMap = map ?: return@post
        if (isFinishing || mapView.width <= 0 || mapView.height <= 0) return@post
        // Camera moves made here must not be taken as the user picking a new entry point.
        framingCamera = true
        // Preview and steps after 0 fit the field, entry point, corridor corners and four points
        // on the safe circle at bearings 0, 90, 180 and 270, so the whole circle stays in view
        // with 32 dp padding.
        if (preview || step != 0) {
            val builder = LatLngBounds.Builder()
            builder.include(LatLng(field.latitude, field.longitude)).include(LatLng(draft.entryLatitude, draft.entryLongitude))
            ApproachGeometry.corridor(draft).forEach { builder.include(LatLng(it.latitude, it.longitude)) }
            listOf(0.0, 90.0, 180.0, 270.0).forEach { bearing ->
                val point = GeoMath.destinationPoint(draft.fieldPosition(), bearing, draft.fieldRadiusMeters)
                builder.include(LatLng(point.latitude, point.longitude))
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dp(32)))
        } else {
            // Step 0 centres on the entry point, asking MapScaleCalculator for a zoom from the
            // latitude, a radius of 1.3 times the approach length (taken as at least 100 m) and
            // 40% of the smaller view side: 1000 m on a 1080 × 1920 px view gives 1300 m and 432
            // px.
            val zoom = MapScaleCalculator.zoomForRadarRadius(
                draft.entryLatitude,
                draft.lengthMeters.coerceAtLeast(100.0) * 1.3,
                min(mapView.width, mapView.height) * 0.4f,
                resources.displayMetrics.density
            )
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(draft.entryLatitude, draft.entryLongitude), zoom.toFloat()))
        }
        framingCamera = false
    }

    /**
     * Moves forward one step, or saves on the last step; preview just closes.
     */
    private fun advance() {
        if (preview) {
            finish(); return
        }
        if (step == 0) {
            // Leaving step 0 requires a ready map, since the entry point is only chosen by moving
            // it.
            if (map == null) {
                Toast.makeText(this, "Poczekaj na mapę", Toast.LENGTH_SHORT).show(); return
            }
            // The message's minimum distance is the larger of 100 m and 1.5 safe radii, e.g. 300 m
            // for a 200 m radius; the check itself is draft.isValid().
            if (!draft.isValid()) {
                val minimumDistance = max(100.0, field.safeRadiusMeters * 1.5).roundToInt()
                Toast.makeText(this, "Początek podejścia musi być poza kołem, od $minimumDistance m do 50 km", Toast.LENGTH_LONG).show(); return
            }
        }
        if (step < 2) {
            step++
            renderStep()
        } else {
            // A false return keeps the activity open with a long message and the draft unchanged;
            // only a successful save closes it.
            if (repository.saveLandingApproach(draft)) {
                Toast.makeText(this, "Zapisano ILS $slot", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, "Lądowisko zmieniło się podczas konfiguracji. Rozpocznij konfigurację ponownie.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a white text view with the given size in sp and small padding, used for titles,
     * captions and summaries.
     */
    private fun label(text: String, sizeSp: Float) = TextView(this).apply { this.text = text; textSize = sizeSp; setTextColor(Color.WHITE); setPadding(dp(8), dp(5), dp(8), dp(5)) }
    /**
     * Converts dp to whole pixels at the current density, e.g. 48 dp at density 2.75 gives 132 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onSaveInstanceState(outState: Bundle) {
        // Skipped when onCreate closed before the draft existed; the keys match those read back in
        // onCreate.
        if (::draft.isInitialized) {
            outState.putInt("step", step)
            outState.putDouble("lat", draft.entryLatitude)
            outState.putDouble("lon", draft.entryLongitude)
            outState.putInt("diagram_scale", diagramMagnification)
            outState.putDouble("lateral", draft.lateralAngleDegrees)
            outState.putDouble("height", draft.entryHeightMeters)
            outState.putDouble("vertical", draft.verticalAngleDegrees)
            outState.putDouble("speed", draft.referenceSpeedKmh)
            val mapState = Bundle()
            // The map bundle is always stored, empty if the map view was never created.
            if (mapCreated) mapView.onSaveInstanceState(mapState)
            outState.putBundle("map", mapState)
        }
        super.onSaveInstanceState(outState)
    }
    /**
     * Lifecycle events are forwarded to the MapView, which needs them to work, and the mapCreated
     * guard covers the early exits of onCreate. Start and resume run after super; pause, stop and
     * destroy run before it.
     */
    override fun onStart() { super.onStart(); if (mapCreated) mapView.onStart() }
    override fun onResume() { super.onResume(); if (mapCreated) mapView.onResume() }
    override fun onPause() { if (mapCreated) mapView.onPause(); super.onPause() }
    override fun onStop() { if (mapCreated) mapView.onStop(); super.onStop() }
    override fun onDestroy() { if (mapCreated) mapView.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); if (mapCreated) mapView.onLowMemory() }
}
