/*
 * Persists the app's settings, flight session flags, saved places, target route, last flight
 * summary and a cache of remote pilot positions in one private SharedPreferences file. load() is
 * the only reader that assembles AppSettings. It first runs the one-time bundled-defaults
 * migration, then reads each key, clamping numbers to fixed ranges and falling back to defaults
 * when values are missing or unparsable. Doubles are stored as strings, and lists are JSON arrays
 * parsed with org.json and filtered entry by entry, so one bad item does not drop the rest. The
 * save methods each write a small group of keys through apply(), and load() itself also writes: it
 * creates the pilot id and clears test and demo flags.
 */
package pl.allarix.persistence

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import pl.allarix.model.AppSettings
import pl.allarix.model.FlightMapMode
import pl.allarix.model.FlightSummary
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.RadarScale
import pl.allarix.model.SavedPlace
import pl.allarix.model.SavedStart
import pl.allarix.model.ViewMode
import java.util.UUID

// Default voice group name, used when none is set.
const val DEFAULT_VOICE_GROUP_NAME = "Nasza grupa"

/**
 * Every method reads or writes through the single preferences instance below, and no AppSettings
 * is cached, so each load() rebuilds the whole object from storage.
 */
class SettingsStore(context: Context) {
    /**
     * Uses the application context so a long-lived store does not hold on to an Activity, and
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "find_me_ppg_settings",
        Context.MODE_PRIVATE
    )

    /**
     * The migration must run before any read so the reads see the defaults it writes. The method
     * also persists a new pilot id and resets session flags, so it is not read-only, although
     * calls after the first return the same values until something is saved.
     */
    fun load(): AppSettings {
        applyBundledSettingsMigration()
        // Generated on the first load and written back immediately, so the same id is returned on
        // every later load; without the write each load would invent a new identity.
        val pilotId = preferences.getString(KEY_PILOT_ID, null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(KEY_PILOT_ID, it).apply()
            }

        val start = if (preferences.contains(KEY_START_LATITUDE)) {
            SavedStart(
                latitude = preferences.getString(KEY_START_LATITUDE, "0")!!.toDouble(),
                longitude = preferences.getString(KEY_START_LONGITUDE, "0")!!.toDouble(),
                altitudeMeters = preferences.getString(KEY_START_ALTITUDE, "0")!!.toDouble(),
                safeRadiusMeters = preferences.getString(KEY_START_RADIUS, DEFAULT_SAFE_RADIUS_METERS.toString())!!.toDouble(),
                savedAtMillis = preferences.getLong(KEY_START_TIMESTAMP, 0L)
            )
        } else {
            // Reached only when no start latitude has ever been stored.
            null
        }

        // A session left in test mode (or with demo pilots) is never restored; reset those flags.
        val flightActiveValue = preferences.getBoolean(KEY_FLIGHT_ACTIVE, false)
        // Test mode counts only when a flight was also active, the same rule saveSessionState
        // applies on write. Example: flight_active=true and test_mode_active=true give
        // testModeActiveValue=true, so the flight is written back as inactive. With
        // flight_active=true, test false and demo_pilots=true, the flight stays active and only
        // the demo flag is cleared.
        val testModeActiveValue = flightActiveValue && preferences.getBoolean(KEY_TEST_MODE_ACTIVE, false)
        // The edit runs only when a flag actually needs resetting, so a normal load does not
        // rewrite these keys.
        if (testModeActiveValue || preferences.getBoolean(KEY_DEMO_PILOTS, false)) {
            preferences.edit()
                .putBoolean(KEY_DEMO_PILOTS, false)
                .putBoolean(KEY_FLIGHT_ACTIVE, flightActiveValue && !testModeActiveValue)
                .putBoolean(KEY_TEST_MODE_ACTIVE, false)
                .apply()
        }
        val flightActive = flightActiveValue && !testModeActiveValue
        // Reported as false whatever was stored.
        val testModeActive = false

        // Places are loaded first because both the selected target and the route are checked
        // against their ids.
        val places = loadSavedPlaces()
        // A stored selection survives only if a saved place still has that id; otherwise it
        // becomes null here and also cannot seed the legacy route fallback.
        val savedSelectedTargetId = preferences.getString(KEY_SELECTED_TARGET_ID, null)
            ?.takeIf { id -> places.any { it.id == id } }
        val targetRouteIds = loadTargetRouteIds(places, savedSelectedTargetId)
        // The selection must also be on the route, or the route's first id is used instead.
        // Example: places a, b and c, route [c, a] and stored selection b give selectedTargetId c.
        // An empty route gives null.
        val selectedTargetId = savedSelectedTargetId
            ?.takeIf { id -> id in targetRouteIds }
            ?: targetRouteIds.firstOrNull()
        // Clamped to 100..500 m. This clamped value then bounds the urgent distance below.
        val warningDistance = preferences.getInt(
            KEY_VOICE_PILOT_WARNING_DISTANCE_METERS,
            DEFAULT_VOICE_PILOT_WARNING_DISTANCE_METERS
        ).coerceIn(
            MIN_VOICE_PILOT_WARNING_DISTANCE_METERS,
            MAX_VOICE_PILOT_WARNING_DISTANCE_METERS
        )
        // The urgent distance can never exceed the normal warning distance. Example: stored 600
        // and 700 become 500 and 500, and stored 150 and 200 become 150 and 150.
        val urgentWarningDistance = preferences.getInt(
            KEY_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS,
            DEFAULT_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS
        ).coerceIn(MIN_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS, warningDistance)

        // Most numeric values are clamped here as well as on save, so out-of-range values left in
        // storage, including ones written before the limits existed, are pulled back into range.
        return AppSettings(
            pilotId = pilotId,
            pilotName = preferences.getString(KEY_PILOT_NAME, "Pilot") ?: "Pilot",
            safeRadiusMeters = preferences.getString(KEY_SAFE_RADIUS, DEFAULT_SAFE_RADIUS_METERS.toString())!!.toDouble(),
            captureStartOnFlightStart = preferences.getBoolean(KEY_CAPTURE_START_ON_FLIGHT_START, false),
            savedStart = start,
            viewMode = enumValueOrDefault(preferences.getString(KEY_VIEW_MODE, null), ViewMode.FLIGHT),
            radarScale = enumValueOrDefault(preferences.getString(KEY_RADAR_SCALE, null), RadarScale.AUTO),
            flightMapMode = enumValueOrDefault(preferences.getString(KEY_FLIGHT_MAP_MODE, null), FlightMapMode.NONE),
            flightMapTransparencyPercent = preferences.getInt(
                KEY_FLIGHT_MAP_TRANSPARENCY,
                DEFAULT_FLIGHT_MAP_TRANSPARENCY_PERCENT
            ).coerceIn(0, 100),
            groundPointRetentionMinutes = preferences.getInt(
                KEY_GROUND_POINT_RETENTION_MINUTES,
                DEFAULT_GROUND_POINT_RETENTION_MINUTES
            ).coerceIn(MIN_GROUND_POINT_RETENTION_MINUTES, MAX_GROUND_POINT_RETENTION_MINUTES),
            autoViewSwitchEnabled = preferences.getBoolean(KEY_AUTO_VIEW_SWITCH_ENABLED, true),
            autoViewSwitchDistanceMeters = preferences.getString(
                KEY_AUTO_VIEW_SWITCH_DISTANCE,
                DEFAULT_AUTO_VIEW_SWITCH_DISTANCE_METERS.toString()
            )?.toDoubleOrNull()?.coerceIn(
                20.0,
                50000.0
            ) ?: DEFAULT_AUTO_VIEW_SWITCH_DISTANCE_METERS,
            autoFlightStopSpeedKmh = preferences.getInt(
                KEY_AUTO_FLIGHT_STOP_SPEED_KMH,
                DEFAULT_AUTO_FLIGHT_STOP_SPEED_KMH
            ).coerceIn(MIN_AUTO_FLIGHT_STOP_SPEED_KMH, MAX_AUTO_FLIGHT_STOP_SPEED_KMH),
            demoPilotsEnabled = false,
            recordFlightsEnabled = preferences.getBoolean(KEY_RECORD_FLIGHTS, true),
            recordNearbyPilotsEnabled = preferences.getBoolean(KEY_RECORD_NEARBY_PILOTS, false),
            quickMessages = loadQuickMessages(),
            mapPositioningEnabled = true,
            voiceGroupName = preferences.getString(KEY_VOICE_GROUP_NAME, DEFAULT_VOICE_GROUP_NAME)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_VOICE_GROUP_NAME,
            voiceGroupEnabled = preferences.getBoolean(KEY_VOICE_GROUP_ENABLED, false),
            voiceNavigationEnabled = preferences.getBoolean(KEY_VOICE_NAVIGATION_ENABLED, false),
            voicePilotWarningsEnabled = preferences.getBoolean(KEY_VOICE_PILOT_WARNINGS_ENABLED, false),
            voicePilotWarningDistanceMeters = warningDistance,
            voicePilotWarningIntervalSeconds = preferences.getInt(
                KEY_VOICE_PILOT_WARNING_INTERVAL_SECONDS,
                DEFAULT_VOICE_PILOT_WARNING_INTERVAL_SECONDS
            ).coerceIn(
                MIN_VOICE_PILOT_WARNING_INTERVAL_SECONDS,
                MAX_VOICE_PILOT_WARNING_INTERVAL_SECONDS
            ),
            voiceUrgentPilotWarningsEnabled = preferences.getBoolean(
                KEY_VOICE_URGENT_PILOT_WARNINGS_ENABLED,
                false
            ),
            voiceUrgentPilotWarningDistanceMeters = urgentWarningDistance,
            voiceUrgentPilotWarningIntervalSeconds = preferences.getInt(
                KEY_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS,
                DEFAULT_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS
            ).coerceIn(
                MIN_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS,
                MAX_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS
            ),
            airspaceBordersEnabled = preferences.getBoolean(KEY_AIRSPACE_BORDERS, false),
            airspaceFillEnabled = preferences.getBoolean(KEY_AIRSPACE_FILL, false),
            airspaceInfoEnabled = preferences.getBoolean(KEY_AIRSPACE_INFO, false),
            airspaceUseMeters = preferences.getBoolean(KEY_AIRSPACE_USE_METERS, true),
            airspaceHatchProhibited = preferences.getBoolean(KEY_AIRSPACE_HATCH_PROHIBITED, false),
            airspaceHideAboveFl95 = preferences.getBoolean(KEY_AIRSPACE_HIDE_ABOVE_FL95, true),
            savedPlaces = places,
            selectedTargetId = selectedTargetId,
            lastFlightSummary = loadLastFlightSummary(),
            flightActive = flightActive,
            testModeActive = testModeActive,
            showOnLiveMap = preferences.getBoolean(KEY_SHOW_ON_LIVE_MAP, true),
            hideOwnPosition = preferences.getBoolean(KEY_HIDE_OWN_POSITION, false),
            showOwnFlightTrail = preferences.getBoolean(KEY_SHOW_OWN_FLIGHT_TRAIL, false),
            targetRouteIds = targetRouteIds,
            radarGridEnabled = false,
            altitudeRelativeToLanding = preferences.getBoolean(KEY_RELATIVE_ALTITUDE, false),
            landingApproachVoiceEnabled = preferences.getBoolean(KEY_APPROACH_VOICE, true)
        )
    }

    // Overwrites stored values with the bundled defaults once per settings revision.
    private fun applyBundledSettingsMigration() {
        // Runs the overwrite once for each install whose stored revision is below
        // BUNDLED_SETTINGS_REVISION. After the final put stores the current revision, this check
        // returns early on every later load.
        if (preferences.getInt(KEY_BUNDLED_SETTINGS_REVISION, 0) >= BUNDLED_SETTINGS_REVISION) return
        // This replaces the user's safe radius, auto view switch, auto stop speed, record and demo
        // flags, and saved start with the bundled values. commit() writes synchronously, so the
        // revision marker is on disk before load() continues.
        preferences.edit()
            .putString(KEY_SAFE_RADIUS, DEFAULT_SAFE_RADIUS_METERS.toString())
            .putBoolean(KEY_DEMO_PILOTS, false)
            .putBoolean(KEY_RECORD_FLIGHTS, true)
            .putBoolean(KEY_AUTO_VIEW_SWITCH_ENABLED, true)
            .putString(KEY_AUTO_VIEW_SWITCH_DISTANCE, DEFAULT_AUTO_VIEW_SWITCH_DISTANCE_METERS.toString())
            .putInt(KEY_AUTO_FLIGHT_STOP_SPEED_KMH, DEFAULT_AUTO_FLIGHT_STOP_SPEED_KMH)
            .putString(KEY_START_LATITUDE, DEFAULT_LANDING_LATITUDE.toString())
            .putString(KEY_START_LONGITUDE, DEFAULT_LANDING_LONGITUDE.toString())
            .putString(KEY_START_ALTITUDE, DEFAULT_LANDING_ALTITUDE_METERS.toString())
            .putString(KEY_START_RADIUS, DEFAULT_SAFE_RADIUS_METERS.toString())
            .putLong(KEY_START_TIMESTAMP, System.currentTimeMillis())
            .putInt(KEY_BUNDLED_SETTINGS_REVISION, BUNDLED_SETTINGS_REVISION)
            .commit()
    }

    /**
     * Writes the whole pilot settings screen in one edit, so all of these keys change together.
     * Only the stop speed, transparency and retention values are clamped here; load() clamps the
     * others it bounds when reading.
     */
    fun savePilotSettings(
        pilotName: String,
        safeRadiusMeters: Double,
        captureStartOnFlightStart: Boolean,
        recordFlights: Boolean,
        recordNearbyPilots: Boolean,
        showOnLiveMap: Boolean,
        hideOwnPosition: Boolean,
        showOwnFlightTrail: Boolean,
        autoViewSwitchEnabled: Boolean,
        autoViewSwitchDistanceMeters: Double,
        autoFlightStopSpeedKmh: Int,
        quickMessages: List<String>,
        flightMapTransparencyPercent: Int,
        groundPointRetentionMinutes: Int
    ) {
        // Nearby pilots are stored as recorded only when flight recording is on. Example:
        // recordFlights=false and recordNearbyPilots=true store false.
        preferences.edit()
            .putString(KEY_PILOT_NAME, pilotName)
            .putString(KEY_SAFE_RADIUS, safeRadiusMeters.toString())
            .putBoolean(KEY_CAPTURE_START_ON_FLIGHT_START, captureStartOnFlightStart)
            .putBoolean(KEY_RECORD_FLIGHTS, recordFlights)
            .putBoolean(KEY_RECORD_NEARBY_PILOTS, recordFlights && recordNearbyPilots)
            .putBoolean(KEY_SHOW_ON_LIVE_MAP, showOnLiveMap)
            .putBoolean(KEY_HIDE_OWN_POSITION, hideOwnPosition)
            .putBoolean(KEY_SHOW_OWN_FLIGHT_TRAIL, showOwnFlightTrail)
            .putBoolean(KEY_AUTO_VIEW_SWITCH_ENABLED, autoViewSwitchEnabled)
            .putString(KEY_AUTO_VIEW_SWITCH_DISTANCE, autoViewSwitchDistanceMeters.toString())
            .putInt(
                KEY_AUTO_FLIGHT_STOP_SPEED_KMH,
                autoFlightStopSpeedKmh.coerceIn(
                    MIN_AUTO_FLIGHT_STOP_SPEED_KMH,
                    MAX_AUTO_FLIGHT_STOP_SPEED_KMH
                )
            )
            .putString(KEY_QUICK_MESSAGES, quickMessagesJson(quickMessages))
            .putInt(KEY_FLIGHT_MAP_TRANSPARENCY, flightMapTransparencyPercent.coerceIn(0, 100))
            .putInt(
                KEY_GROUND_POINT_RETENTION_MINUTES,
                groundPointRetentionMinutes.coerceIn(
                    MIN_GROUND_POINT_RETENTION_MINUTES,
                    MAX_GROUND_POINT_RETENTION_MINUTES
                )
            )
            .apply()
    }

    /**
     * Writes the six airspace display flags in one edit. load() supplies its own defaults for any
     * flag that was never written.
     */
    fun saveAirspaceSettings(
        bordersEnabled: Boolean,
        fillEnabled: Boolean,
        infoEnabled: Boolean,
        useMeters: Boolean,
        hatchProhibited: Boolean,
        hideAboveFl95: Boolean
    ) {
        preferences.edit()
            .putBoolean(KEY_AIRSPACE_BORDERS, bordersEnabled)
            .putBoolean(KEY_AIRSPACE_FILL, fillEnabled)
            .putBoolean(KEY_AIRSPACE_INFO, infoEnabled)
            .putBoolean(KEY_AIRSPACE_USE_METERS, useMeters)
            .putBoolean(KEY_AIRSPACE_HATCH_PROHIBITED, hatchProhibited)
            .putBoolean(KEY_AIRSPACE_HIDE_ABOVE_FL95, hideAboveFl95)
            .apply()
    }

    fun saveVoiceNavigationEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_VOICE_NAVIGATION_ENABLED, enabled).apply()
    }

    fun saveVoiceGroupName(name: String) {
        preferences.edit()
            .putString(KEY_VOICE_GROUP_NAME, name)
            .apply()
    }

    /**
     * Writes the flag and the name together. The name is stored as given, and load() trims it and
     * substitutes the default group name when it is blank.
     */
    fun saveVoiceGroupSettings(enabled: Boolean, name: String) {
        preferences.edit()
            .putBoolean(KEY_VOICE_GROUP_ENABLED, enabled)
            .putString(KEY_VOICE_GROUP_NAME, name)
            .apply()
    }

    /**
     * Clamps every value before writing, using the same bounds load() applies, so a stored value
     * read back unchanged yields the same settings.
     */
    fun saveVoicePilotWarningSettings(
        enabled: Boolean,
        distanceMeters: Int,
        intervalSeconds: Int,
        urgentEnabled: Boolean,
        urgentDistanceMeters: Int,
        urgentIntervalSeconds: Int
    ) {
        // The clamped warning distance, not the raw argument, serves as the upper bound for the
        // urgent distance. Example: distance 50 and urgent 120 store 100 and 100.
        val safeWarningDistance = distanceMeters.coerceIn(
            MIN_VOICE_PILOT_WARNING_DISTANCE_METERS,
            MAX_VOICE_PILOT_WARNING_DISTANCE_METERS
        )
        preferences.edit()
            .putBoolean(KEY_VOICE_PILOT_WARNINGS_ENABLED, enabled)
            .putInt(KEY_VOICE_PILOT_WARNING_DISTANCE_METERS, safeWarningDistance)
            .putInt(
                KEY_VOICE_PILOT_WARNING_INTERVAL_SECONDS,
                intervalSeconds.coerceIn(
                    MIN_VOICE_PILOT_WARNING_INTERVAL_SECONDS,
                    MAX_VOICE_PILOT_WARNING_INTERVAL_SECONDS
                )
            )
            .putBoolean(KEY_VOICE_URGENT_PILOT_WARNINGS_ENABLED, urgentEnabled)
            .putInt(
                KEY_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS,
                urgentDistanceMeters.coerceIn(
                    MIN_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS,
                    safeWarningDistance
                )
            )
            .putInt(
                KEY_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS,
                urgentIntervalSeconds.coerceIn(
                    MIN_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS,
                    MAX_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS
                )
            )
            .apply()
    }

    /**
     * Always returns exactly QUICK_MESSAGE_COUNT entries. A missing key or malformed JSON gives
     * the defaults.
     */
    private fun loadQuickMessages(): List<String> {
        val stored = preferences.getString(KEY_QUICK_MESSAGES, null) ?: return DEFAULT_QUICK_MESSAGES
        return runCatching {
            val array = JSONArray(stored)
            // Indices absent from the stored array take the default text at that position.
            // Example: a stored array of three strings gives those three, trimmed to 80
            // characters, followed by defaults four through eight.
            List(QUICK_MESSAGE_COUNT) { index ->
                array.optString(index, DEFAULT_QUICK_MESSAGES[index])
                    .trim()
                    .take(QUICK_MESSAGE_MAX_LENGTH)
            }
        }.getOrDefault(DEFAULT_QUICK_MESSAGES)
    }

    /**
     * Pads or truncates to QUICK_MESSAGE_COUNT entries, using empty strings for missing ones, so
     * loadQuickMessages reads blanks rather than defaults for slots the user cleared.
     */
    private fun quickMessagesJson(messages: List<String>): String {
        val array = JSONArray()
        for (index in 0 until QUICK_MESSAGE_COUNT) {
            array.put(messages.getOrElse(index) { "" }.trim().take(QUICK_MESSAGE_MAX_LENGTH))
        }
        return array.toString()
    }

    /**
     * Reads the cached remote pilot list written by saveRemotePilots. Malformed JSON gives an
     * empty list, while bad individual entries are skipped.
     */
    fun loadRemotePilots(): List<PilotPosition> {
        val stored = preferences.getString(KEY_REMOTE_PILOTS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(stored)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    pilotFromJson(item, item.optLong("receivedAt", item.optLong("timestamp", 0L)))?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Serialises every pilot into the JSON shape loadRemotePilots expects, using the same key
     * names.
     */
    fun saveRemotePilots(pilots: Collection<PilotPosition>) {
        val array = JSONArray()
        pilots.forEach { pilot ->
            val position = pilot.position
            // org.json rejects non-finite doubles, so an altitude that is NaN or infinite is
            // stored as JSON null, which optDouble reads back as the NaN default.
            array.put(
                JSONObject()
                    .put("pilotId", pilot.pilotId)
                    .put("pilotName", pilot.pilotName)
                    .put("latitude", position.latitude)
                    .put("longitude", position.longitude)
                    .put(
                        "altitude",
                        position.altitudeMeters.takeIf { it.isFinite() } ?: JSONObject.NULL
                    )
                    .put("speed", position.speedMetersPerSecond)
                    .put("heading", position.headingDegrees)
                    .put("accuracy", position.accuracyMeters)
                    .put("timestamp", position.timestampMillis)
                    .put("receivedAt", pilot.receivedAtMillis)
                    .put("status", pilot.status.name)
                    .put("appVersion", pilot.appVersion)
                    .put("showOnLiveMap", pilot.showOnLiveMap)
            )
        }
        // Replaces the whole cached list; pilots left out of the argument are gone on the next
        // load.
        preferences.edit().putString(KEY_REMOTE_PILOTS, array.toString()).apply()
    }

    /**
     * Stores places in the given order. loadSavedPlaces later drops duplicate ids, blank names and
     * out-of-range coordinates, and keeps the first occurrence of each id.
     */
    fun savePlaces(places: List<SavedPlace>) {
        val array = JSONArray()
        places.forEach { place ->
            array.put(
                JSONObject()
                    .put("id", place.id)
                    .put("name", place.name)
                    .put("latitude", place.latitude)
                    .put("longitude", place.longitude)
                    .put("createdAt", place.createdAtMillis)
            )
        }
        preferences.edit().putString(KEY_SAVED_PLACES, array.toString()).apply()
    }

    /**
     * A null id removes the key, so load() falls back to the first route id.
     */
    fun saveSelectedTargetId(targetId: String?) {
        preferences.edit()
            .also { editor ->
                if (targetId == null) {
                    editor.remove(KEY_SELECTED_TARGET_ID)
                } else {
                    editor.putString(KEY_SELECTED_TARGET_ID, targetId)
                }
            }
            .apply()
    }

    fun saveRadarGrid(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_RADAR_GRID, enabled).apply()
    }

    fun saveRelativeAltitude(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_RELATIVE_ALTITUDE, enabled).apply()
    }

    fun saveLandingApproachVoice(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_APPROACH_VOICE, enabled).apply()
    }

    /**
     * Route and selection are written in one edit so they cannot be applied separately. load()
     * still drops unknown and repeated ids, and selections that are not on the route.
     */
    fun saveTargetRoute(targetIds: List<String>, selectedTargetId: String?) {
        val array = JSONArray()
        targetIds.forEach { array.put(it) }
        preferences.edit()
            .putString(KEY_TARGET_ROUTE_IDS, array.toString())
            .also { editor ->
                if (selectedTargetId == null) {
                    editor.remove(KEY_SELECTED_TARGET_ID)
                } else {
                    editor.putString(KEY_SELECTED_TARGET_ID, selectedTargetId)
                }
            }
            .apply()
    }

    /**
     * Doubles are written as strings and parsed back by loadLastFlightSummary. The file URI is the
     * key whose presence decides whether a summary exists at all.
     */
    fun saveLastFlightSummary(summary: FlightSummary) {
        preferences.edit()
            .putString(KEY_LAST_FLIGHT_TITLE, summary.title)
            .putString(KEY_LAST_FLIGHT_FILE_NAME, summary.fileName)
            .putString(KEY_LAST_FLIGHT_URI, summary.fileUri)
            .putLong(KEY_LAST_FLIGHT_START, summary.startedAtMillis)
            .putLong(KEY_LAST_FLIGHT_END, summary.endedAtMillis)
            .putString(KEY_LAST_FLIGHT_MAX_ALTITUDE, summary.maximumAltitudeMeters.toString())
            .putString(KEY_LAST_FLIGHT_MAX_SPEED, summary.maximumSpeedKmh.toString())
            .putString(KEY_LAST_FLIGHT_AVERAGE_SPEED, summary.averageSpeedKmh.toString())
            .putString(KEY_LAST_FLIGHT_DISTANCE, summary.distanceMeters.toString())
            .apply()
    }

    /**
     * Overwrites the start that the migration or an earlier save wrote. The radius is stored
     * separately from the pilot's general safe radius.
     */
    fun saveStart(savedStart: SavedStart) {
        preferences.edit()
            .putString(KEY_START_LATITUDE, savedStart.latitude.toString())
            .putString(KEY_START_LONGITUDE, savedStart.longitude.toString())
            .putString(KEY_START_ALTITUDE, savedStart.altitudeMeters.toString())
            .putString(KEY_START_RADIUS, savedStart.safeRadiusMeters.toString())
            .putLong(KEY_START_TIMESTAMP, savedStart.savedAtMillis)
            .apply()
    }

    /**
     * Enum values are stored by name. enumValueOrDefault maps a name that no longer matches a
     * constant back to the default.
     */
    fun saveViewMode(mode: ViewMode) {
        preferences.edit().putString(KEY_VIEW_MODE, mode.name).apply()
    }

    fun saveRadarScale(scale: RadarScale) {
        preferences.edit().putString(KEY_RADAR_SCALE, scale.name).apply()
    }

    fun saveFlightMapMode(mode: FlightMapMode) {
        preferences.edit().putString(KEY_FLIGHT_MAP_MODE, mode.name).apply()
    }

    /**
     * Test mode is stored as true only together with an active flight, the same rule load() uses.
     */
    fun saveSessionState(active: Boolean, testModeActive: Boolean) {
        preferences.edit()
            .putBoolean(KEY_FLIGHT_ACTIVE, active)
            .putBoolean(KEY_TEST_MODE_ACTIVE, active && testModeActive)
            .apply()
    }

    /**
     * Returns the fallback both for a null value and for a name that enumValueOf rejects. Example:
     * a stored "SATELLITE" that is not a FlightMapMode constant gives FlightMapMode.NONE.
     */
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String?, fallback: T): T {
        return value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback
    }

    /**
     * Returns null when no URI was saved. It also returns null when any stored number fails to
     * parse, rather than returning a summary that is only partly filled.
     */
    private fun loadLastFlightSummary(): FlightSummary? {
        val uri = preferences.getString(KEY_LAST_FLIGHT_URI, null) ?: return null
        return runCatching {
            FlightSummary(
                title = preferences.getString(KEY_LAST_FLIGHT_TITLE, "Lot") ?: "Lot",
                fileName = preferences.getString(KEY_LAST_FLIGHT_FILE_NAME, "lot.kml") ?: "lot.kml",
                fileUri = uri,
                startedAtMillis = preferences.getLong(KEY_LAST_FLIGHT_START, 0L),
                endedAtMillis = preferences.getLong(KEY_LAST_FLIGHT_END, 0L),
                maximumAltitudeMeters = preferences.getString(KEY_LAST_FLIGHT_MAX_ALTITUDE, "0")!!.toDouble(),
                maximumSpeedKmh = preferences.getString(KEY_LAST_FLIGHT_MAX_SPEED, "0")!!.toDouble(),
                averageSpeedKmh = preferences.getString(KEY_LAST_FLIGHT_AVERAGE_SPEED, "0")!!.toDouble(),
                distanceMeters = preferences.getString(KEY_LAST_FLIGHT_DISTANCE, "0")!!.toDouble()
            )
        }.getOrNull()
    }

    /**
     * Places are filtered entry by entry, so one corrupt item is skipped and the rest survive.
     * Malformed JSON gives an empty list.
     */
    private fun loadSavedPlaces(): List<SavedPlace> {
        val stored = preferences.getString(KEY_SAVED_PLACES, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(stored)
            buildList {
                val seen = mutableSetOf<String>()
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    // Names are trimmed and cut to 40 characters before the blank check, so a name
                    // of only spaces is rejected.
                    val name = item.optString("name").trim().take(40)
                    val latitude = item.optDouble("latitude", Double.NaN)
                    val longitude = item.optDouble("longitude", Double.NaN)
                    // seen.add returns false for a repeated id, so only the first place with a
                    // given id is kept. Example: ids a, b, a keep the first a and b.
                    if (id.isBlank() || name.isBlank() || !seen.add(id)) continue
                    if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) continue
                    add(
                        SavedPlace(
                            id = id,
                            name = name,
                            latitude = latitude,
                            longitude = longitude,
                            createdAtMillis = item.optLong("createdAt", 0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    // Keeps only known, unique place ids; falls back to the single legacy selection when no route is stored.
    private fun loadTargetRouteIds(
        places: List<SavedPlace>,
        legacySelectedTargetId: String?
    ): List<String> {
        // Only ids of places that loaded successfully are accepted on the route. This drops route
        // entries whose place was deleted or failed validation.
        val knownIds = places.map { it.id }.toHashSet()
        // A malformed route array counts as empty, which lets the legacy single selection take
        // over below.
        val routeIds = runCatching {
            val stored = preferences.getString(KEY_TARGET_ROUTE_IDS, "[]") ?: "[]"
            val array = JSONArray(stored)
            buildList {
                for (index in 0 until array.length()) {
                    val id = array.optString(index)
                    // The contains check on the list under construction removes repeats while
                    // keeping first-seen order. Example: [c, x, c, a] with known ids a and c gives
                    // [c, a].
                    if (id in knownIds && id !in this) add(id)
                }
            }
        }.getOrDefault(emptyList())
        // A stored route wins. Otherwise a still-valid legacy selection becomes a one-stop route,
        // and with no selection the route is empty.
        if (routeIds.isNotEmpty()) return routeIds
        return legacySelectedTargetId
            ?.takeIf { id -> id in knownIds }
            ?.let(::listOf)
            ?: emptyList()
    }

    /**
     * Preference key names are part of the stored format. Renaming one makes existing values
     * unreadable, and load() then uses its defaults for them.
     */
    internal companion object {
        const val KEY_PILOT_ID = "pilot_id"
        const val KEY_PILOT_NAME = "pilot_name"
        const val KEY_SAFE_RADIUS = "safe_radius"
        const val KEY_CAPTURE_START_ON_FLIGHT_START = "capture_start_on_flight_start"
        const val KEY_RECORD_NEARBY_PILOTS = "record_nearby_pilots"
        const val KEY_RECORD_FLIGHTS = "record_flights"
        const val KEY_QUICK_MESSAGES = "quick_messages"
        const val KEY_AUTO_VIEW_SWITCH_ENABLED = "auto_view_switch_enabled"
        const val KEY_AUTO_VIEW_SWITCH_DISTANCE = "auto_view_switch_distance"
        const val KEY_AUTO_FLIGHT_STOP_SPEED_KMH = "auto_flight_stop_speed_kmh"
        const val KEY_START_LATITUDE = "start_latitude"
        const val KEY_START_LONGITUDE = "start_longitude"
        const val KEY_START_ALTITUDE = "start_altitude"
        const val KEY_START_RADIUS = "start_radius"
        const val KEY_START_TIMESTAMP = "start_timestamp"
        const val KEY_VIEW_MODE = "view_mode"
        const val KEY_RADAR_SCALE = "radar_scale"
        const val KEY_FLIGHT_MAP_MODE = "flight_map_mode"
        const val KEY_FLIGHT_MAP_TRANSPARENCY = "flight_map_transparency"
        const val KEY_GROUND_POINT_RETENTION_MINUTES = "ground_point_retention_minutes"
        const val KEY_DEMO_PILOTS = "demo_pilots"
        const val KEY_BUNDLED_SETTINGS_REVISION = "bundled_settings_revision"
        const val KEY_REMOTE_PILOTS = "remote_pilots"
        const val KEY_VOICE_NAVIGATION_ENABLED = "voice_navigation_enabled"
        const val KEY_VOICE_PILOT_WARNINGS_ENABLED = "voice_pilot_warnings_enabled"
        const val KEY_VOICE_PILOT_WARNING_DISTANCE_METERS = "voice_pilot_warning_distance_meters"
        const val KEY_VOICE_PILOT_WARNING_INTERVAL_SECONDS = "voice_pilot_warning_interval_seconds"
        const val KEY_VOICE_GROUP_ENABLED = "voice_group_enabled"
        const val KEY_VOICE_GROUP_NAME = "voice_group_name"
        const val KEY_VOICE_URGENT_PILOT_WARNINGS_ENABLED = "voice_urgent_pilot_warnings_enabled"
        const val KEY_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS = "voice_urgent_pilot_warning_distance_meters"
        const val KEY_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS = "voice_urgent_pilot_warning_interval_seconds"
        const val KEY_AIRSPACE_BORDERS = "airspace_borders"
        const val KEY_AIRSPACE_FILL = "airspace_fill"
        const val KEY_AIRSPACE_INFO = "airspace_info"
        const val KEY_AIRSPACE_USE_METERS = "airspace_use_meters"
        const val KEY_AIRSPACE_HATCH_PROHIBITED = "airspace_hatch_prohibited"
        const val KEY_AIRSPACE_HIDE_ABOVE_FL95 = "airspace_hide_above_fl95"
        const val KEY_SAVED_PLACES = "saved_places"
        const val KEY_TARGET_ROUTE_IDS = "target_route_ids"
        const val KEY_SELECTED_TARGET_ID = "selected_target_id"
        const val KEY_RADAR_GRID = "radar_grid_enabled"
        const val KEY_RELATIVE_ALTITUDE = "altitude_relative_to_landing"
        const val KEY_APPROACH_VOICE = "landing_approach_voice_enabled"
        const val KEY_LAST_FLIGHT_TITLE = "last_flight_title"
        const val KEY_LAST_FLIGHT_FILE_NAME = "last_flight_file_name"
        const val KEY_LAST_FLIGHT_URI = "last_flight_uri"
        const val KEY_LAST_FLIGHT_START = "last_flight_start"
        const val KEY_LAST_FLIGHT_END = "last_flight_end"
        const val KEY_LAST_FLIGHT_MAX_ALTITUDE = "last_flight_max_altitude"
        const val KEY_LAST_FLIGHT_MAX_SPEED = "last_flight_max_speed"
        const val KEY_LAST_FLIGHT_AVERAGE_SPEED = "last_flight_average_speed"
        const val KEY_LAST_FLIGHT_DISTANCE = "last_flight_distance"
        const val KEY_FLIGHT_ACTIVE = "flight_active"
        const val KEY_TEST_MODE_ACTIVE = "test_mode_active"
        const val KEY_SHOW_ON_LIVE_MAP = "show_on_live_map"
        const val KEY_HIDE_OWN_POSITION = "hide_own_position"
        const val KEY_SHOW_OWN_FLIGHT_TRAIL = "show_own_flight_trail"
        /**
         * Raising this makes applyBundledSettingsMigration overwrite the listed values once more
         * on every install that stored a lower revision.
         */
        const val BUNDLED_SETTINGS_REVISION = 4
        const val DEFAULT_AUTO_FLIGHT_STOP_SPEED_KMH = 20
        const val DEFAULT_AUTO_VIEW_SWITCH_DISTANCE_METERS = 250.0
        const val DEFAULT_FLIGHT_MAP_TRANSPARENCY_PERCENT = 45
        const val DEFAULT_GROUND_POINT_RETENTION_MINUTES = 60
        const val DEFAULT_LANDING_ALTITUDE_METERS = 273.0
        const val DEFAULT_LANDING_LATITUDE = 50.402818429003105
        const val DEFAULT_LANDING_LONGITUDE = 19.19654332620456
        /**
         * Serves as the default both for the pilot's safe radius and for the saved start's radius.
         */
        const val DEFAULT_SAFE_RADIUS_METERS = 80.0
        const val DEFAULT_VOICE_PILOT_WARNING_DISTANCE_METERS = 200
        const val DEFAULT_VOICE_PILOT_WARNING_INTERVAL_SECONDS = 60
        const val DEFAULT_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS = 100
        const val DEFAULT_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS = 20
        const val MAX_AUTO_FLIGHT_STOP_SPEED_KMH = 40
        const val MAX_GROUND_POINT_RETENTION_MINUTES = 1440
        const val MAX_VOICE_PILOT_WARNING_DISTANCE_METERS = 500
        const val MAX_VOICE_PILOT_WARNING_INTERVAL_SECONDS = 200
        const val MAX_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS = 100
        const val MIN_AUTO_FLIGHT_STOP_SPEED_KMH = 5
        const val MIN_GROUND_POINT_RETENTION_MINUTES = 3
        const val MIN_VOICE_PILOT_WARNING_DISTANCE_METERS = 100
        const val MIN_VOICE_PILOT_WARNING_INTERVAL_SECONDS = 20
        /**
         * The upper bound for the urgent distance is not a constant but the clamped normal warning
         * distance.
         */
        const val MIN_VOICE_URGENT_PILOT_WARNING_DISTANCE_METERS = 0
        const val MIN_VOICE_URGENT_PILOT_WARNING_INTERVAL_SECONDS = 10
        /**
         * Fixes the number of quick message slots in both reading and writing. Stored arrays
         * longer than this are cut and shorter ones are padded.
         */
        const val QUICK_MESSAGE_COUNT = 8
        const val QUICK_MESSAGE_MAX_LENGTH = 80

        /**
         * Needs exactly QUICK_MESSAGE_COUNT entries, because loadQuickMessages indexes it by slot
         * when a stored array is shorter. Empty strings mark unused slots.
         */
        val DEFAULT_QUICK_MESSAGES = listOf(
            "Leć za mną",
            "Uważaj, jestem obok",
            "Zawracam",
            "Nagraj mnie",
            "Już lecę",
            "Wylądowałem",
            "",
            ""
        )
    }
}

/**
 * One pilot of the remote-pilot JSON shape (the cache above and the MQTT payloads), received at
 * receivedAtMillis; null for an entry without an id or a valid position.
 */
internal fun pilotFromJson(item: JSONObject, receivedAtMillis: Long): PilotPosition? {
    val pilotId = item.optString("pilotId").trim()
    val latitude = item.optDouble("latitude", Double.NaN)
    val longitude = item.optDouble("longitude", Double.NaN)
    // Missing coordinates default to NaN, and NaN fails both range checks, so
    // entries without a valid position are dropped along with entries that have a
    // blank id.
    if (pilotId.isBlank() || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) return null
    return PilotPosition(
        pilotId = pilotId,
        pilotName = item.optString("pilotName", "Pilot").take(40),
        position = GeoPosition(
            latitude = latitude,
            longitude = longitude,
            altitudeMeters = item.optDouble("altitude", Double.NaN),
            speedMetersPerSecond = item.optDouble("speed", 0.0).coerceAtLeast(0.0),
            headingDegrees = item.optDouble("heading", 0.0),
            accuracyMeters = item.optDouble("accuracy", 0.0).coerceAtLeast(0.0),
            timestampMillis = item.optLong("timestamp", 0L)
        ),
        status = runCatching {
            // A status name that is unknown to PilotStatus falls back to
            // UNKNOWN instead of discarding the pilot.
            PilotStatus.valueOf(item.optString("status", "UNKNOWN"))
        }.getOrDefault(PilotStatus.UNKNOWN),
        receivedAtMillis = receivedAtMillis,
        appVersion = item.optString("appVersion", "").take(20),
        showOnLiveMap = item.optBoolean("showOnLiveMap", true)
    )
}
