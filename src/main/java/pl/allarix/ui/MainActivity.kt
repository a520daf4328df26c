/*
 * The main screen: the map layer, the radar and the action menu over the one FlightRepository.
 * render draws every snapshot the repository publishes; the radar reports its viewport back, which
 * places the menu and aligns the map. At start it checks the licence, runs the first-start
 * onboarding and asks for the runtime permissions; the notification's shutdown action asks for the
 * same confirmation as the close button. The stored airspace zones go on the map and, when switched
 * on, the zone data under the status lines; a tap on the radar sends a stored quick message.
 */
package pl.allarix.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import pl.allarix.R
import pl.allarix.airspace.AirspaceAltitudeReference
import pl.allarix.airspace.AirspaceBounds
import pl.allarix.airspace.AirspaceCategory
import pl.allarix.airspace.AirspaceDataset
import pl.allarix.airspace.AirspaceEvaluator
import pl.allarix.airspace.AirspaceFileStore
import pl.allarix.airspace.AirspaceGeometry
import pl.allarix.airspace.AirspacePalette
import pl.allarix.airspace.AirspaceZone
import pl.allarix.airspace.OpenAirVersionCheck
import pl.allarix.calculations.AdditionalOptionsUnlock
import pl.allarix.calculations.AutoViewModeController
import pl.allarix.calculations.GeoMath
import pl.allarix.calculations.MapScaleCalculator
import pl.allarix.data.FlightRepository
import pl.allarix.license.AppAdminMessage
import pl.allarix.license.AppLicenseResult
import pl.allarix.license.AppLicenseStore
import pl.allarix.license.DeviceIdentity
import pl.allarix.model.AppSettings
import pl.allarix.model.FlightMapMode
import pl.allarix.model.FlightSnapshot
import pl.allarix.model.GeoPosition
import pl.allarix.model.MqttConnectionState
import pl.allarix.model.PilotPosition
import pl.allarix.model.RadarScale
import pl.allarix.model.SavedPlace
import pl.allarix.model.SavedStart
import pl.allarix.model.ViewMode
import pl.allarix.mqtt.AppMqttManager
import pl.allarix.mqtt.QuickMessageRecipients
import pl.allarix.network.AppApiClient
import pl.allarix.network.ServiceEndpointFallbacks
import pl.allarix.persistence.WelcomeMessageStore
import pl.allarix.recording.FlightRecordingWriter
import pl.allarix.summary.SavedFlightBrowser
import pl.allarix.summary.SavedFlightFile
import pl.allarix.summary.SummaryGenerationMode
import pl.allarix.service.FlightForegroundService
import pl.allarix.voice.CameraVoiceControl
import pl.allarix.voice.VoiceNavigationService

/**
 * Implements OnMapReadyCallback because the map arrives asynchronously. Until onMapReady runs,
 * googleMap stays null and every map step here returns early. Only the menu placement and the zone
 * data line work before then.
 */
class MainActivity : Activity(), OnMapReadyCallback {
    private lateinit var repository: FlightRepository
    /**
     * The handle returned by repository.subscribe. Both closeApplicationCompletely and onDestroy
     * invoke it and then set it to null, so render is no longer called and the second of these
     * calls does nothing.
     */
    private var unsubscribe: (() -> Unit)? = null
    private lateinit var menu: FrameLayout
    private lateinit var radar: RadarView
    private lateinit var mapView: MapView
    private lateinit var statusText: TextView
    private lateinit var messageText: TextView
    private lateinit var airspaceInfoText: TextView
    private lateinit var topLines: View
    /**
     * Null until onMapReady. applyMapLayer, onRadarViewportChanged and refreshAirspaces all check
     * it before they touch the map.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Learns of flight start and end only through the transitions render detects, and picks the
     * view mode from the distance to the landing field.
     */
    private val autoViewModeController = AutoViewModeController()
    /**
     * The flight state render saw last. Comparing against it means beginFlight or endFlight runs
     * once per change, not on every snapshot.
     */
    private var flightActive = false
    /** Ten quick taps on the status line unlock the settings' additional options. */
    private val additionalOptionsUnlock = AdditionalOptionsUnlock()
    /**
     * Kept so that a second refusal replaces the first dialog instead of stacking on it. onDestroy
     * dismisses it so the window does not outlive the activity.
     */
    private var licenseDialog: AlertDialog? = null
    /**
     * Created in onCreate after the layout is set. onDestroy closes it after the spoken commands
     * are unregistered.
     */
    private lateinit var cameraScreen: CameraScreen

    /**
     * Sets up views and listeners first, because render and the viewport callback read these
     * fields. Then it subscribes, loads the zones and checks the licence (both off the main
     * thread), runs onboarding or the permission request, and handles the launching intent last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repository = FlightRepository.get(this)
        menu = findViewById(R.id.actionMenu)
        radar = findViewById(R.id.radarView)
        mapView = findViewById(R.id.flightMapView)
        statusText = findViewById(R.id.statusText)
        messageText = findViewById(R.id.messageText)
        airspaceInfoText = findViewById(R.id.airspaceInfoText)

        // Set before anything can call radar.reportViewport, so the first viewport report already
        // reaches this activity.
        radar.onViewportChanged = ::onRadarViewportChanged
        // The approach profile and the menu stay below the status lines laid over the radar.
        topLines = findViewById(R.id.topLines)
        // The fifth lambda argument is the new bottom of the status lines. The radar's top padding
        // takes that value, and the menu is placed again because menuMapTop depends on it.
        topLines.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, _ ->
            radar.setPadding(0, bottom, 0, 0)
            MapActionMenuLayout.position(menu, menu.width, menu.height, menuMapTop())
        }
        radar.setOnClickListener { showQuickMessageRecipients() }
        // On a first start there is no saved bundle, so the map gets null. After recreation it
        // gets the nested bundle stored under MAP_STATE in onSaveInstanceState.
        mapView.onCreate(savedInstanceState?.getBundle(MAP_STATE))
        // The map arrives later in onMapReady.
        mapView.getMapAsync(this)
        // Places the menu before the radar has a position to report.
        menu.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            MapActionMenuLayout.position(menu, right - left, bottom - top, menuMapTop())
        }
        // The selection dialog receives all saved places and the current target order. The chosen
        // route is stored as place ids, in the order the dialog returns them.
        menu.findViewById<View>(R.id.targetButton).setOnClickListener {
            val settings = repository.current().settings
            PlacesDialog.showSelection(this, settings.savedPlaces, settings.orderedTargetIds) { route ->
                repository.setTargetRoute(route.map(SavedPlace::id))
            }
        }
        // Steps to the next scale and wraps around. With N entries the last one, ordinal N−1,
        // gives (N−1+1) mod N = 0, which is the first scale.
        menu.findViewById<View>(R.id.scaleButton).setOnClickListener {
            val scales = RadarScale.entries
            repository.setRadarScale(scales[(repository.current().settings.radarScale.ordinal + 1) % scales.size])
        }
        // Flips positioning. render and refreshAirspaces then read the new value from the next
        // snapshot.
        menu.findViewById<View>(R.id.positioningButton).setOnClickListener {
            repository.setMapPositioningEnabled(!repository.current().settings.mapPositioningEnabled)
        }
        menu.findViewById<View>(R.id.closeApplicationButton).setOnClickListener { confirmCloseApplication() }
        menu.findViewById<View>(R.id.settingsButton).setOnClickListener { showSettings() }
        menu.findViewById<View>(R.id.configureIlsButton).setOnClickListener { LandingApproachDialogs.show(this, repository) }
        // Camera screen: the menu's camera button and the spoken camera commands open it.
        cameraScreen = CameraScreen(this, findViewById(R.id.mainRoot))
        menu.findViewById<View>(R.id.cameraButton).setOnClickListener { cameraScreen.open() }
        // Spoken camera commands go to the screen built just above. onDestroy registers null, so
        // commands stop reaching it once the activity is gone.
        CameraVoiceControl.register(cameraScreen::command)
        // Each tap passes the monotonic clock to the unlock counter. The toast appears only on the
        // tap for which tap returns true.
        statusText.setOnClickListener {
            if (additionalOptionsUnlock.tap(SystemClock.elapsedRealtime())) {
                Toast.makeText(this, "Opcje dodatkowe odblokowane", Toast.LENGTH_SHORT).show()
            }
        }

        // From here on, render runs for every snapshot the repository publishes.
        unsubscribe = repository.subscribe(::render)
        loadAirspaces()
        checkLicenseAtStartup()
        // The first start shows onboarding, and the Next button there asks for the permissions.
        // Later starts ask at once.
        if (WelcomeMessageStore(this).isOnboardingCompleted()) requestRuntimePermissions() else showOnboarding()
        // Voice navigation: its events, and the assistant itself when it is switched on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Tiramisu and newer the receiver is registered as not exported, so only broadcasts
            // from inside the app reach it.
            registerReceiver(voiceEvents, IntentFilter(VoiceNavigationService.ACTION_EVENT), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(voiceEvents, IntentFilter(VoiceNavigationService.ACTION_EVENT))
        }
        // Without stopWhenOff this only starts the assistant. It never stops it and never asks for
        // the microphone.
        applyVoiceNavigation()
        // A location grant from an earlier run starts the flight service here. A grant given
        // during this run is handled in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted()
        }
        // The intent that launched the activity may already carry the shutdown confirmation
        // action, such as one coming from the notification.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one the activity was first
        // started with.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == ACTION_CONFIRM_APP_SHUTDOWN) confirmCloseApplication()
    }

    /**
     * Called for every published snapshot. It updates the auto view mode, the radar, the menu, the
     * status and message lines, the map layer and the airspace overlays.
     */
    fun render(snapshot: FlightSnapshot) {
        val settings = snapshot.settings
        // Reacts only to a change of the flight flag, so the controller receives one begin and one
        // end per flight.
        if (settings.flightActive != flightActive) {
            flightActive = settings.flightActive
            if (flightActive) autoViewModeController.beginFlight() else autoViewModeController.endFlight()
        }
        val own = snapshot.ownPosition
        val field = settings.savedStart
        // The automatic switch needs both the own fix and a saved landing field, since it chooses
        // by the distance between them.
        if (own != null && field != null) {
            val mode = autoViewModeController.selectMode(
                sessionActive = settings.flightActive,
                enabled = settings.autoViewSwitchEnabled,
                currentMode = settings.viewMode,
                distanceMeters = GeoMath.distanceMeters(own.latitude, own.longitude, field.latitude, field.longitude),
                thresholdMeters = settings.autoViewSwitchDistanceMeters
            )
            // Writes only when the chosen mode differs, so a steady state does not store the same
            // mode again on each snapshot.
            if (mode != settings.viewMode) repository.setViewMode(mode)
        }
        // Approach guidance is fetched only in LANDING view. In any other mode the radar receives
        // null.
        radar.render(snapshot, if (settings.viewMode == ViewMode.LANDING) repository.currentApproachGuidance() else null)
        MapActionMenuLayout.renderState(menu, settings.viewMode, field != null, settings.mapPositioningEnabled)
        menu.findViewById<Button>(R.id.scaleButton).text = "SKALA\n${settings.radarScale.label}"
        statusText.text = statusLine(snapshot)
        // The incoming quick message comes first, then the repository's message if it is not
        // blank. When both are absent the list is empty and the text view is hidden.
        val messages = listOfNotNull(
            snapshot.incomingQuickMessage?.let { "Wiadomość od ${it.fromPilotName}: ${it.text}" },
            snapshot.message?.takeIf { it.isNotBlank() }
        )
        messageText.text = messages.joinToString("\n")
        messageText.visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
        // Runs on each snapshot, so changes to the map mode or transparency take effect without
        // reopening anything.
        applyMapLayer(settings)
        refreshAirspaces()
    }

    /**
     * Builds one line from GPS, server and flight state. For example, a flight that started 83
     * minutes ago and has covered 12 345 m reads "LOT 1:23 · 12.3 km". Locale.US fixes the decimal
     * point.
     */
    private fun statusLine(snapshot: FlightSnapshot): String {
        val settings = snapshot.settings
        val gps = if (snapshot.gpsActive) "GPS ✓" else "GPS ✗"
        val server = when (snapshot.mqttState) {
            MqttConnectionState.ONLINE -> "SERWER ✓"
            MqttConnectionState.CONNECTING -> "SERWER …"
            MqttConnectionState.OFFLINE -> "SERWER ✗"
        }
        val flight = when {
            !settings.flightActive -> "NA ZIEMI"
            else -> {
                // Integer division floors the result: 119 999 ms gives 1 minute. A flight with no
                // start time shows 0:00.
                val minutes = snapshot.activeFlightStartedAtMillis?.let { (System.currentTimeMillis() - it) / 60_000L } ?: 0L
                val kind = if (settings.testModeActive) "TEST" else "LOT"
                String.format(Locale.US, "%s %d:%02d · %.1f km", kind, minutes / 60, minutes % 60, snapshot.activeFlightDistanceMeters / 1_000.0)
            }
        }
        return "$gps   $server   $flight"
    }

    /** The settings form's transparency: 0 % shows the map fully, 100 % hides it. */
    private fun applyMapLayer(settings: AppSettings) {
        mapView.visibility = if (settings.flightMapMode == FlightMapMode.NONE) View.GONE else View.VISIBLE
        // The value is clamped to 0–100 and inverted. A setting of 30 gives alpha 0.7, and 150 is
        // treated as 100, which gives alpha 0.
        mapView.alpha = 1f - settings.flightMapTransparencyPercent.coerceIn(0, 100) / 100f
        // The satellite mode uses the hybrid type, which is satellite imagery with labels; every
        // other mode uses the normal map. Before the map exists this step is skipped, and
        // onMapReady applies it later.
        googleMap?.mapType = if (settings.flightMapMode == FlightMapMode.SATELLITE) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL
    }

    /**
     * Turns off the toolbar and the compass, then applies the map layer, which earlier renders
     * could not set. Asking the radar to report its viewport aligns the camera at once instead of
     * waiting for the next radar change.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isCompassEnabled = false
        applyMapLayer(repository.current().settings)
        radar.reportViewport()
    }

    /** Places the menu below the map's top and keeps the map under the radar: same centre, scale and bearing. */
    fun onRadarViewportChanged(origin: GeoPosition, rangeMeters: Double, topLeftY: Float, bottomRightX: Float, bottomRightY: Float) {
        // The menu is placed before the map null check, so it is positioned even while the map is
        // still loading.
        MapActionMenuLayout.position(menu, bottomRightX.toInt(), bottomRightY.toInt(), menuMapTop())
        val map = googleMap ?: return
        // Zoom is chosen so the radar's range in metres fills its radius in pixels at the origin's
        // latitude, taking screen density into account.
        val zoom = MapScaleCalculator.zoomForRadarRadius(origin.latitude, rangeMeters, radar.radiusPixels, resources.displayMetrics.density)
        // The camera target sits mid-way between top and bottom padding: put it on the radar centre.
        map.setPadding(0, topLeftY.roundToInt(), 0, (bottomRightY - 2f * radar.centerY + topLeftY).roundToInt().coerceAtLeast(0))
        // With the map bottom at bottomRightY, the padding above puts the visible band's middle at
        // centerY. For example, top 100, centerY 500 and bottomRightY 1200 give bottom padding
        // 300, a band from 100 to 900, and a middle at 500. The move is instant, with tilt 0 and
        // the radar's bearing.
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(LatLng(origin.latitude, origin.longitude), zoom.toFloat(), 0f, radar.mapBearingDegrees.toFloat())
            )
        )
        // The visible region has just changed, so the zones to draw may have changed too.
        refreshAirspaces()
    }

    /** The map's top for the menu, lowered while the status lines reach its top row (74 dp below it). */
    private fun menuMapTop() = maxOf(radar.mapTop, topLines.bottom - 66f * resources.displayMetrics.density)

    /**
     * The notification's shutdown action and the close button both end up here, in the same
     * confirmation, which calls closeApplicationCompletely.
     */
    private fun confirmCloseApplication() = SettingsDialog.confirmCloseApplication(this, null, ::closeApplicationCompletely)

    /**
     * The flight service is told to shut the app down first. Then the subscription is dropped so
     * no further renders arrive, and finishAndRemoveTask also removes the task from recents.
     */
    fun closeApplicationCompletely() {
        startService(flightServiceIntent(FlightForegroundService.ACTION_SHUTDOWN_APPLICATION))
        unsubscribe?.invoke()
        unsubscribe = null
        finishAndRemoveTask()
    }

    /**
     * Asks the app's API about this device's licence off the main thread and keeps the answer. With
     * no answer, only a recent allowed check (AppLicenseStore.canUseOffline) lets the app run; any
     * refusal shows a dialog that can't be cancelled and whose one button closes the app.
     */
    fun checkLicenseAtStartup() {
        // Read on the main thread before the worker starts. The worker only uses the values it
        // captures here.
        val deviceId = DeviceIdentity.id(this)
        val store = AppLicenseStore(this)
        Thread {
            val result = try {
                val answer = AppApiClient.post(
                    "/license/check",
                    JSONObject().put("deviceId", deviceId).put("appVersion", APP_VERSION)
                )
                // Missing fields fall back to defaults: "allowed" defaults to false, so an answer
                // without it counts as a refusal, and a missing deviceId falls back to the local
                // one. Only an answer parsed this far is saved.
                AppLicenseResult(
                    deviceId = answer.optString("deviceId", deviceId),
                    allowed = answer.optBoolean("allowed", false),
                    status = answer.optString("status"),
                    expiresAtMillis = answer.optLong("expiresAtMillis"),
                    message = answer.optString("message"),
                    adminMessage = answer.optJSONObject("adminMessage")?.let {
                        AppAdminMessage(it.optString("id"), it.optString("title"), it.optString("text"))
                    }
                ).also(store::save)
            } catch (error: IOException) {
                // A network failure, like a JSON failure below, leaves result null, which means no
                // answer at all.
                null
            } catch (error: JSONException) {
                null
            }
            runOnUiThread {
                // The check can finish after the activity is gone, and then no dialog may be
                // shown.
                if (isDestroyed) return@runOnUiThread
                // The app runs on an explicit allow, or on no answer with a recent allowed check
                // stored. Anything else is refused: an answer that does not allow, or no answer
                // without that stored check. The server's message is shown if it is not blank,
                // otherwise a generic one.
                when {
                    result?.allowed == true -> Unit
                    result == null && store.canUseOffline() -> Unit
                    else -> showLicenseRefusal(
                        result?.message?.takeIf { it.isNotBlank() }
                            ?: "Nie udało się sprawdzić licencji. Połącz się z internetem i uruchom aplikację ponownie.",
                        result?.adminMessage
                    )
                }
            }
        }.start()
    }

    private fun showLicenseRefusal(message: String, adminMessage: AppAdminMessage?) {
        // A previous refusal dialog is dismissed so only one is ever shown.
        licenseDialog?.dismiss()
        licenseDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Brak licencji")
            .setMessage(adminMessage?.let { "$message\n\n${it.title}\n${it.text}" } ?: message)
            .setCancelable(false)
            .setPositiveButton("ZAMKNIJ APLIKACJĘ") { _, _ -> closeApplicationCompletely() }
            .show()
    }

    /** First start: the pilot's name (next only for a non-blank one), then the permissions. */
    private fun showOnboarding() {
        // 20 dp converted to pixels; at density 2.75 that is 55 px.
        val padding = (20 * resources.displayMetrics.density).roundToInt()
        val nameInput = EditText(this).apply {
            hint = "Imię lub nick pilota"
            isSingleLine = true
            filters = arrayOf(InputFilter.LengthFilter(40))
        }
        val nextButton = Button(this).apply {
            text = "DALEJ"
            isEnabled = false
        }
        // The button starts disabled. This watcher is given both the button and the field.
        nameInput.addTextChangedListener(PilotNameTextWatcher(nextButton, nameInput))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = "Podaj imię lub nick, pod którym zobaczą Cię inni piloci."
                textSize = 16f
            })
            addView(nameInput)
            addView(nextButton)
        }
        // Cannot be cancelled, so the only way out is the Next button.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Witaj w AllaRix Voice")
            .setView(content)
            .setCancelable(false)
            .show()
        // updateGeneralSettings takes every general field. All of them are copied from the current
        // settings except the pilot name, which is trimmed. Onboarding is marked complete before
        // the permission request, so the next start skips it.
        nextButton.setOnClickListener {
            val settings = repository.current().settings
            repository.updateGeneralSettings(
                pilotName = nameInput.text.toString().trim(),
                showOnLiveMap = settings.showOnLiveMap,
                hideOwnPosition = settings.hideOwnPosition,
                showOwnFlightTrail = settings.showOwnFlightTrail,
                recordFlights = settings.recordFlightsEnabled,
                recordNearbyPilots = settings.recordNearbyPilotsEnabled,
                autoViewSwitchEnabled = settings.autoViewSwitchEnabled,
                autoViewSwitchDistanceMeters = settings.autoViewSwitchDistanceMeters,
                autoFlightStopSpeedKmh = settings.autoFlightStopSpeedKmh,
                flightMapTransparencyPercent = settings.flightMapTransparencyPercent,
                groundPointRetentionMinutes = settings.groundPointRetentionMinutes
            )
            WelcomeMessageStore(this).markOnboardingCompleted()
            dialog.dismiss()
            requestRuntimePermissions()
        }
    }

    /**
     * Asks only for the permissions still missing. If nothing is missing, no request is made and
     * onRequestPermissionsResult is not called.
     */
    private fun requestRuntimePermissions() {
        val wanted = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        // The notification permission exists only from Tiramisu onward, so it is added to the list
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
    }

    /**
     * A cancelled request can arrive with empty arrays. In that case indexOf returns −1 and
     * getOrNull returns null, and neither branch runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a location grant in this answer: one granted before start was handled in onCreate.
        val location = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (requestCode == REQUEST_PERMISSIONS && location >= 0 && grantResults.getOrNull(location) == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted()
        }
        val microphone = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        // The microphone grant calls applyVoiceNavigation again, which now passes the permission
        // check and starts the assistant if it is switched on.
        if (microphone >= 0 && grantResults.getOrNull(microphone) == PackageManager.PERMISSION_GRANTED) applyVoiceNavigation()
    }

    /** What needs the location permission starts here (the flight service). */
    private fun onLocationPermissionGranted() {
        // Started as a foreground service with the monitoring action.
        startForegroundService(flightServiceIntent(FlightForegroundService.ACTION_START_MONITORING))
    }

    /** The settings' test button: starts a test flight, or ends the flight that runs; true while a test now runs. */
    fun toggleTestFlight(): Boolean {
        // Read from the snapshot before the service acts. The return value is what the settings
        // expect, not a confirmed state.
        val starting = !repository.current().settings.flightActive
        startForegroundService(
            flightServiceIntent(if (starting) FlightForegroundService.ACTION_START_TEST_FLIGHT else FlightForegroundService.ACTION_STOP_FLIGHT)
        )
        return starting
    }

    /**
     * Every action sent to the flight service goes through this helper, so they all target the
     * same component.
     */
    private fun flightServiceIntent(action: String) = Intent(this, FlightForegroundService::class.java).setAction(action)

    // ---- Settings: forms, places, landing field, ILS and airspace ----

    private val airspaceStore by lazy { AirspaceFileStore(this) }

    /**
     * The arguments are positional, so their order must match SettingsDialog.show. Two callbacks
     * of the same type would still compile if swapped.
     */
    private fun showSettings() {
        SettingsDialog.show(
            this,
            repository::current,
            { name, live, hide, trail, record, nearby, autoSwitch, distance, stopSpeed, transparency, retention ->
                val before = repository.current().settings
                repository.updateGeneralSettings(name, live, hide, trail, record, nearby, autoSwitch, distance, stopSpeed, transparency, retention)
                // A hidden own position keeps the pilot off the live map as well.
                if (live != before.showOnLiveMap || hide != before.hideOwnPosition) {
                    // Publishes only when one of the two flags changed. For example, live on with
                    // hide on publishes false.
                    AppMqttManager.get(this).publishLiveMapVisibility(live && !hide)
                }
            },
            repository::setLandingSettings,
            repository::setRecordingSettings,
            { LandingApproachDialogs.show(this, repository) },
            additionalOptionsUnlock.isUnlocked,
            repository::setRadarGridEnabled,
            repository::setFlightMapMode,
            repository::setQuickMessages,
            repository::setDemoPilotsEnabled,
            repository::clearGroundPilots,
            { navigation, warnings, radius, interval, urgent, urgentRadius, urgentInterval ->
                repository.setVoiceNavigationEnabled(navigation)
                repository.updateVoicePilotWarningSettings(warnings, radius, interval, urgent, urgentRadius, urgentInterval)
                // With stopWhenOff the saved form can also stop the assistant, or ask for the
                // microphone.
                applyVoiceNavigation(stopWhenOff = true)
            },
            repository::setVoiceGroupSettings,
            ::saveStartFromCurrentPosition,
            ::openLandingPreview,
            ::showPlacesManagementDialog,
            ::toggleTestFlight,
            ::showFlightEarthSelection,
            { openFlightSummaryGenerator(SummaryGenerationMode.IMAGE) },
            { openFlightSummaryGenerator(SummaryGenerationMode.VIDEO) },
            airspaceStore::info,
            repository::updateAirspaceSettings,
            ::openAirspaceFilePicker,
            ::downloadAndImportOpenAir,
            ::checkOpenAirVersion,
            ::showContactDialog,
            ::closeApplicationCompletely,
        )
    }

    /** The current fix becomes the landing field, under the freshness rule of the settings' GPS readout. */
    fun saveStartFromCurrentPosition(): Boolean {
        // A fix is accepted only if its age falls between −5 s and 15 s. A fix 20 s old is
        // refused. A fix without a finite altitude is also refused. The return value tells the
        // settings whether the field was saved.
        val snapshot = repository.current()
        val position = snapshot.ownPosition
        val refusal = when {
            !snapshot.gpsActive || position == null -> "Brak pozycji GPS"
            System.currentTimeMillis() - position.timestampMillis !in -5_000..15_000 -> "Pozycja GPS jest nieaktualna, poczekaj na świeży pomiar"
            !position.altitudeMeters.isFinite() -> "GPS nie podaje jeszcze wysokości, poczekaj na pomiar"
            else -> null
        }
        // The null check on position is repeated so position is smart-cast below. Whenever
        // position is null, refusal is set already.
        if (refusal != null || position == null) {
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show()
            return false
        }
        repository.saveStart(position)
        return true
    }

    /**
     * Opens the map picker in landing mode with the current safe radius. The chosen point comes
     * back in onActivityResult as REQUEST_LANDING_FIELD.
     */
    fun openLandingPreview() = startActivityForResult(
        Intent(this, MapPickerActivity::class.java)
            .putExtra(MapPickerActivity.EXTRA_MODE, MapPickerActivity.MODE_LANDING)
            .putExtra(MapPickerActivity.EXTRA_SAFE_RADIUS_METERS, repository.current().settings.safeRadiusMeters),
        REQUEST_LANDING_FIELD,
    )

    /** PlacesDialog leaves showing the new list to its caller, so each change opens it again. */
    fun showPlacesManagementDialog() {
        // Lists the saved places. Adding goes through the map picker and returns as
        // REQUEST_ADD_PLACE, which reopens this dialog.
        PlacesDialog.showManagement(
            this,
            repository.current().settings.savedPlaces,
            onAdd = { startActivityForResult(Intent(this, MapPickerActivity::class.java), REQUEST_ADD_PLACE) },
            onDelete = { place ->
                repository.deletePlace(place.id)
                showPlacesManagementDialog()
            },
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) return
        // Latitude and longitude fall back to NaN when the picker leaves them out. The airspace
        // file result does not use them.
        val latitude = data.getDoubleExtra(MapPickerActivity.EXTRA_LATITUDE, Double.NaN)
        val longitude = data.getDoubleExtra(MapPickerActivity.EXTRA_LONGITUDE, Double.NaN)
        when (requestCode) {
            REQUEST_LANDING_FIELD -> {
                // Altitude falls back to NaN when it is missing. The radius comes from the current
                // settings and the timestamp is now.
                val altitude = data.getDoubleExtra(MapPickerActivity.EXTRA_ALTITUDE_METERS, Double.NaN)
                val radius = repository.current().settings.safeRadiusMeters
                repository.saveStart(SavedStart(latitude, longitude, altitude, radius, System.currentTimeMillis()))
                Toast.makeText(this, "Lądowisko zapisane", Toast.LENGTH_SHORT).show()
            }
            REQUEST_ADD_PLACE -> {
                // A missing name is stored as an empty string, and the list dialog is reopened to
                // show the new place.
                repository.addPlace(data.getStringExtra(MapPickerActivity.EXTRA_NAME).orEmpty(), latitude, longitude)
                showPlacesManagementDialog()
            }
            REQUEST_OPENAIR_FILE -> data.data?.let(::importAirspaceFile)
        }
    }

    /**
     * Offers any MIME type. The type is not checked here.
     */
    fun openAirspaceFilePicker() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        REQUEST_OPENAIR_FILE,
    )

    private fun importAirspaceFile(uri: Uri) {
        // The provider's display name is used first, then the URI's last segment, then "OpenAir".
        // runCatching turns a failing query into null.
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "OpenAir"
        inBackground({
            // If the stream cannot be opened, an IOException is thrown, which reaches the toast
            // below as a failure with its message.
            airspaceStore.import(name, contentResolver.openInputStream(uri) ?: throw IOException("Nie można otworzyć pliku"))
        }) { result ->
            if (result.isSuccess) loadAirspaces()
            val text = result.fold(
                onSuccess = { "Wgrano plik stref: ${it.info.zoneCount} stref" },
                onFailure = { "Nie udało się wgrać pliku stref: ${it.message}" },
            )
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The downloaded file is imported under the source's host name. The zones reload before the
     * caller's callback receives the result.
     */
    fun downloadAndImportOpenAir(onResult: (Result<AirspaceDataset>) -> Unit) =
        inBackground({ fetchOpenAir { airspaceStore.import(URL(openAirSource).host, it) } }) { result ->
            if (result.isSuccess) loadAirspaces()
            onResult(result)
        }

    /** Compares the creation date the source's header states with the imported file's. */
    fun checkOpenAirVersion(onResult: (Result<OpenAirVersionCheck>) -> Unit) = inBackground({
        // Reads only the source's header from the download and imports nothing, then compares it
        // with the stored file's info.
        fetchOpenAir { OpenAirVersionCheck.compare(airspaceStore.info(), AirspaceFileStore.sourceCreatedAt(it.reader())) }
    }, onResult)

    /** The OpenAir source named in the settings' help text, unless the JVM system property names another. */
    private val openAirSource: String
        get() = System.getProperty(OPENAIR_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: OPENAIR_SOURCE

    /**
     * Tries each candidate address in order with 15 s to connect and 30 s to read. A non-2xx
     * status counts as an IOException. shouldTryFallback decides whether to move on or rethrow.
     * Other exception types propagate at once. With no candidates, the "Brak adresu" error is
     * thrown.
     */
    private fun <T> fetchOpenAir(read: (InputStream) -> T): T {
        var lastError: IOException? = null
        for (candidate in ServiceEndpointFallbacks.downloadCandidates(openAirSource)) {
            val connection = URL(candidate).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                // read consumes the whole stream inside use, before the finally block disconnects.
                return connection.inputStream.use(read)
            } catch (error: IOException) {
                lastError = error
                if (!ServiceEndpointFallbacks.shouldTryFallback(error)) throw error
            } finally {
                connection.disconnect()
            }
        }
        throw lastError ?: IOException("Brak adresu pliku stref")
    }

    /** Runs the work off the main thread and hands its result over on the main thread. */
    private fun <T> inBackground(work: () -> T, onResult: (Result<T>) -> Unit) {
        Thread {
            val result = runCatching(work)
            // runCatching turns any exception from work into a failure. A result that arrives
            // after the activity is destroyed is dropped.
            runOnUiThread { if (!isDestroyed) onResult(result) }
        }.start()
    }

    // ---- Airspace on the main screen: the stored zones on the map and the zone data line ----

    private var airspaceDataset: AirspaceDataset? = null
    /**
     * Each entry removes one shape from the map. Together they are all the shapes drawn last time.
     */
    private val airspaceOverlays = mutableListOf<() -> Unit>()
    /**
     * The zones and the three flags last drawn. Comparing them with == skips redrawing on every
     * snapshot when nothing has changed.
     */
    private var renderedAirspace: Pair<List<AirspaceZone>, List<Boolean>>? = null

    /** Reads the stored zones off the main thread, as the map picker does; a failed load counts as none. */
    private fun loadAirspaces() = inBackground({ airspaceStore.load() }) { result ->
        airspaceDataset = result.getOrNull()
        // Called even on failure, so a cleared dataset also clears the drawn zones and the data
        // line.
        refreshAirspaces()
    }

    /**
     * The zone data for the own position at the own altitude, or with positioning off for the point
     * that the radar's small X marks; then the zones of the map's visible region, redrawn on a change.
     */
    private fun refreshAirspaces() {
        val snapshot = repository.current()
        val settings = snapshot.settings
        val own = snapshot.ownPosition
        // With positioning off and the radar not scaled for landing, the radar's origin is used;
        // otherwise the own fix is used. The altitude always comes from the own fix, and may be
        // null.
        val point = if (!settings.mapPositioningEnabled && !radar.landingScaled) radar.origin else own
        airspaceInfoText.visibility = if (settings.airspaceInfoEnabled && point != null) View.VISIBLE else View.GONE
        if (settings.airspaceInfoEnabled && point != null) {
            val evaluation = AirspaceEvaluator.evaluate(
                airspaceDataset, point.latitude, point.longitude, own?.altitudeMeters, settings.airspaceUseMeters
            )
            airspaceInfoText.text = evaluation.title + "\n" + evaluation.range
            airspaceInfoText.setTextColor(AirspacePalette.color(evaluation.status))
        }
        val map = googleMap ?: return
        // The borders, fill and prohibited-marking flags. If all three are false, the zone list is
        // empty and any drawn shapes are removed.
        val mode = listOf(settings.airspaceBordersEnabled, settings.airspaceFillEnabled, settings.airspaceHatchProhibited)
        val bounds = map.projection.visibleRegion.latLngBounds
        val zones = if (true !in mode) emptyList() else AirspaceEvaluator.visibleZonesInBounds(
            airspaceDataset,
            AirspaceBounds(bounds.southwest.latitude, bounds.northeast.latitude, bounds.southwest.longitude, bounds.northeast.longitude),
            settings.airspaceHideAboveFl95,
        )
        // Same zones and same flags as last time, so the map already matches.
        if (renderedAirspace == zones to mode) return
        airspaceOverlays.forEach { remove -> remove() }
        airspaceOverlays.clear()
        // Strokes are 2 dp wide in pixels.
        val width = 2f * resources.displayMetrics.density
        zones.forEach { zone ->
            val color = AirspacePalette.color(zone.category) and 0x00FFFFFF
            // The prohibited zones from GND, marked: red border and a denser red fill.
            val marked = settings.airspaceHatchProhibited && zone.category == AirspaceCategory.PROHIBITED &&
                zone.lowerLimit.reference == AirspaceAltitudeReference.GROUND
            // The palette color has its alpha removed and 0xE1 added (about 88 % opaque). A marked
            // zone gets an opaque red border. With borders off the color is 0, which is fully
            // transparent.
            val stroke = if (marked) 0xFFFF0000.toInt() else if (settings.airspaceBordersEnabled) color or 0xE1000000.toInt() else 0
            // The fill is the palette color at 0x22 alpha (about 13 %), or red at 0x66 (40 %) for
            // a marked zone, or 0 when fill is off.
            val fill = if (marked) 0x66FF0000 else if (settings.airspaceFillEnabled) color or 0x22000000 else 0
            // Stores each shape's remove method, so the next redraw can clear exactly these
            // shapes.
            airspaceOverlays += when (val geometry = zone.geometry) {
                is AirspaceGeometry.Polygon -> map.addPolygon(
                    PolygonOptions().addAll(geometry.points.map { LatLng(it.latitude, it.longitude) })
                        .strokeColor(stroke).strokeWidth(width).fillColor(fill).zIndex(1f)
                )::remove
                is AirspaceGeometry.Circle -> map.addCircle(
                    CircleOptions().center(LatLng(geometry.center.latitude, geometry.center.longitude)).radius(geometry.radiusMeters)
                        .strokeColor(stroke).strokeWidth(width).fillColor(fill).zIndex(1f)
                )::remove
            }
        }
        // Recorded only after every shape is added.
        renderedAirspace = zones to mode
    }

    // ---- Quick messages: the "Wyślij do" list, then the stored texts ----

    /** A tap on the radar: the pilots within reach, nearest first; the voice path's words without a list. */
    private fun showQuickMessageRecipients() {
        val snapshot = repository.current()
        val recipients = QuickMessageRecipients.eligible(snapshot)
        // A missing fix is reported before an empty list, since no list can be built without a
        // position.
        val refusal = when {
            snapshot.ownPosition == null -> "Nie mam pozycji GPS, więc nie mogę ustalić listy pilotów w promieniu 25 kilometrów."
            recipients.isEmpty() -> "Nie ma żadnego pilota na liście Wyślij do."
            else -> null
        }
        if (refusal != null) {
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show()
            return
        }
        val dialog = SettingsUi.dialogBuilder(this)
            .setTitle("Wyślij do")
            .setItems(recipients.map { "${it.pilot.pilotName} · ${radar.distanceText(it.distanceMeters)}" }.toTypedArray()) { _, which ->
                showQuickMessageTexts(recipients[which].pilot)
            }
            .setNegativeButton("ANULUJ", null)
            .show()
        SettingsUi.styleActions(dialog)
    }

    private fun showQuickMessageTexts(pilot: PilotPosition) {
        // Blank texts are dropped, so which refers to this filtered list.
        val texts = repository.current().settings.quickMessages.filter { it.isNotBlank() }
        val dialog = SettingsUi.dialogBuilder(this)
            .setTitle("Wiadomość do ${pilot.pilotName}")
            .setItems(texts.toTypedArray()) { _, which ->
                val outcome = if (AppMqttManager.get(this).sendQuickMessage(pilot, texts[which])) {
                    "Wiadomość do pilota ${pilot.pilotName} została wysłana."
                } else {
                    "Nie udało się wysłać wiadomości do ${pilot.pilotName}. Serwer jest offline."
                }
                Toast.makeText(this, outcome, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("ANULUJ", null)
            .show()
        SettingsUi.styleActions(dialog)
    }

    fun showContactDialog() {
        // Shows the version and version code in the dialog text, and also in the mail subject.
        SettingsUi.dialogBuilder(this)
            .setTitle("Kontakt")
            .setMessage("Jan Nowak\n$CONTACT_EMAIL\n\nAllaRix Voice $APP_VERSION ($APP_VERSION_CODE)")
            .setNegativeButton("ZAMKNIJ", null)
            .setPositiveButton("NAPISZ E-MAIL") { _, _ ->
                val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$CONTACT_EMAIL"))
                    .putExtra(Intent.EXTRA_SUBJECT, "AllaRix Voice $APP_VERSION ($APP_VERSION_CODE)")
                // Without a mail app, startActivity throws ActivityNotFoundException, which
                // becomes a toast.
                try {
                    startActivity(mail)
                } catch (error: ActivityNotFoundException) {
                    Toast.makeText(this, "Brak aplikacji poczty e-mail", Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    override fun onStart() {
        super.onStart()
        // MapView requires its host's lifecycle calls. Start and resume are forwarded after super,
        // while pause and stop go before it.
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as a nested bundle under MAP_STATE, which onCreate hands back to
        // mapView.onCreate.
        outState.putBundle(MAP_STATE, Bundle().also(mapView::onSaveInstanceState))
    }

    /**
     * Stops renders first, then undoes what onCreate registered: the receiver and the camera
     * commands. The camera screen and licence dialog close before the map is destroyed and super
     * runs.
     */
    override fun onDestroy() {
        unsubscribe?.invoke()
        unsubscribe = null
        unregisterReceiver(voiceEvents)
        CameraVoiceControl.register(null)
        cameraScreen.close()
        licenseDialog?.dismiss()
        mapView.onDestroy()
        super.onDestroy()
    }

    // Flight summaries: the saved flights opened in Google Earth, and the summary generator.
    fun showFlightEarthSelection() {
        val flights = SavedFlightBrowser.list(this)
        // With no saved flights, only the generator's message is shown and no dialog opens.
        if (flights.isEmpty()) {
            Toast.makeText(this, FlightSummaryGeneratorActivity.NO_FLIGHTS_MESSAGE, Toast.LENGTH_LONG).show()
            return
        }
        val dialog = SettingsUi.dialogBuilder(this)
            .setTitle("Otwórz lot w Google Earth")
            .setItems(flights.map { it.displayName }.toTypedArray()) { _, which -> openFlightInEarth(flights[which]) }
            .setNegativeButton("ANULUJ", null)
            .show()
        SettingsUi.styleActions(dialog)
    }

    /** Google Earth when it is installed, otherwise any app that views KML. */
    private fun openFlightInEarth(flight: SavedFlightFile) {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(flight.uri, FlightRecordingWriter.MIME_TYPE_KML)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Tries Google Earth by package first. If that throws, any KML viewer is tried. If both
        // fail, a toast appears. The copied intent keeps the read-grant flag.
        runCatching { startActivity(Intent(view).setPackage(GOOGLE_EARTH_PACKAGE)) }
            .recoverCatching { startActivity(view) }
            .onFailure { Toast.makeText(this, "Brak aplikacji do otwarcia pliku KML. Zainstaluj Google Earth.", Toast.LENGTH_LONG).show() }
    }

    /**
     * The mode is passed as the enum's name.
     */
    fun openFlightSummaryGenerator(mode: SummaryGenerationMode) = startActivity(
        Intent(this, FlightSummaryGeneratorActivity::class.java).putExtra(FlightSummaryGeneratorActivity.EXTRA_MODE, mode.name)
    )

    // ---- Voice navigation ----

    /** The voice assistant's events (wake word, command heard, reply, errors) as short notes on screen. */
    private val voiceEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Mode events are skipped, and so are events without text. Everything else appears as
            // a short toast.
            if (intent.getStringExtra(VoiceNavigationService.EXTRA_EVENT_TYPE) == VoiceNavigationService.EVENT_MODE) return
            val text = intent.getStringExtra(VoiceNavigationService.EXTRA_EVENT_TEXT) ?: return
            Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts the voice assistant when voice navigation is on, asking for the microphone first if
     * needed; after the headset form is saved ([stopWhenOff]) it also stops the assistant when off.
     */
    fun applyVoiceNavigation(stopWhenOff: Boolean = false) {
        val intent = Intent(this, VoiceNavigationService::class.java)
        when {
            !repository.current().settings.voiceNavigationEnabled ->
                if (stopWhenOff) startService(intent.setAction(VoiceNavigationService.ACTION_STOP))
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                if (stopWhenOff) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_PERMISSIONS)
            else -> startForegroundService(intent.setAction(VoiceNavigationService.ACTION_START))
        }
    }

    /**
     * ACTION_CONFIRM_APP_SHUTDOWN is public so intents built outside this class can carry it.
     * REQUEST_PERMISSIONS serves both permission requests.
     */
    companion object {
        const val ACTION_CONFIRM_APP_SHUTDOWN = "pl.allarix.action.CONFIRM_APP_SHUTDOWN"
        private const val APP_VERSION = "4.05"
        private const val REQUEST_PERMISSIONS = 1
        private const val MAP_STATE = "flight_map"
        private const val GOOGLE_EARTH_PACKAGE = "com.google.earth"
    }
}

// Settings: request codes, the OpenAir source and the author's address.
private const val REQUEST_LANDING_FIELD = 41
/**
 * Codes for the map picker's results, distinct from each other and from REQUEST_PERMISSIONS so
 * onActivityResult can tell them apart.
 */
private const val REQUEST_ADD_PLACE = 42
private const val REQUEST_OPENAIR_FILE = 43
/**
 * Shown next to APP_VERSION in the contact dialog and in the mail subject.
 */
private const val APP_VERSION_CODE = 128
/**
 * The JVM system property that openAirSource reads before it falls back to OPENAIR_SOURCE.
 */
private const val OPENAIR_URL_PROPERTY = "allarix.openair.url"
private const val OPENAIR_SOURCE = "https://lotnik.org/plik.php?id=2"
/**
 * The address the contact dialog shows and the mailto target of its e-mail button.
 */
private const val CONTACT_EMAIL = "kontakt@autor.example"
