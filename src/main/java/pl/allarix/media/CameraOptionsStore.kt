/*
 * Reads and writes CameraOptions as one SharedPreferences key per field, in the app-private file
 * findme_camera. load fills any missing key with the CameraOptions default, and save writes every
 * field through a single editor.
 */
package pl.allarix.media

import android.content.Context
import android.content.SharedPreferences

/** Persists camera options in a private, on-device preference file. */
class CameraOptionsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("findme_camera", Context.MODE_PRIVATE)

    fun load(): CameraOptions = CameraOptions(
        photos = prefs.getBoolean("photos", true),
        video = prefs.getBoolean("video", true),
        orientation = runCatching { CameraOrientation.valueOf(prefs.getString("orientation", "AUTO")!!) }
            .getOrDefault(CameraOrientation.AUTO),
        pilotAudio = prefs.getBoolean("pilot_audio", true),
        appAudio = prefs.getBoolean("app_audio", true),
        remoteAudio = prefs.getBoolean("remote_audio", false),
        showSpeed = prefs.getBoolean("show_speed", true),
        showAltitude = prefs.getBoolean("show_altitude", true),
        showFlightTime = prefs.getBoolean("show_flight_time", true),
        relativeAltitude = prefs.getBoolean("relative_altitude", false),
        indicatorsEnabled = prefs.getBoolean("indicators_enabled", true),
    )

    fun save(value: CameraOptions) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after save sees the new values.
        prefs.edit()
            .putBoolean("photos", value.photos)
            .putBoolean("video", value.video)
            .putString("orientation", value.orientation.name)
            .putBoolean("pilot_audio", value.pilotAudio)
            .putBoolean("app_audio", value.appAudio)
            .putBoolean("remote_audio", value.remoteAudio)
            .putBoolean("show_speed", value.showSpeed)
            .putBoolean("show_altitude", value.showAltitude)
            .putBoolean("show_flight_time", value.showFlightTime)
            .putBoolean("relative_altitude", value.relativeAltitude)
            .putBoolean("indicators_enabled", value.indicatorsEnabled)
            .apply()
    }
}
