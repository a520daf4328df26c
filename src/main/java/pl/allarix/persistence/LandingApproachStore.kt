/*
 * Persists up to two LandingApproach profiles as one JSON array string under a single
 * SharedPreferences key. load and save apply the same rules: keep only entries that pass isValid,
 * keep the first entry per slot, and keep at most two. Corrupt data is handled at two levels: a
 * bad entry is skipped, and an unreadable array yields an empty list.
 */
package pl.allarix.persistence

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import pl.allarix.model.LandingApproach

class LandingApproachStore(context: Context) {
    /**
     * Using applicationContext means the store keeps no reference to a passed-in Activity.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("allarix_approaches", Context.MODE_PRIVATE)

    fun load(): List<LandingApproach> {
        return runCatching {
            // An absent key falls back to "[]", giving an empty list; invalid JSON is caught by
            // the outer runCatching.
            val array = JSONArray(preferences.getString("profiles", "[]"))
            (0 until array.length()).mapNotNull { index ->
                runCatching {
                    // A missing key or a non-numeric value throws here, and only that entry is
                    // dropped.
                    val item = array.getJSONObject(index)
                    LandingApproach(
                        slot = item.getInt("slot"),
                        fieldLatitude = item.getDouble("lat"),
                        fieldLongitude = item.getDouble("lon"),
                        fieldAltitudeMeters = item.getDouble("alt"),
                        fieldRadiusMeters = item.getDouble("radius"),
                        entryLatitude = item.getDouble("entryLat"),
                        entryLongitude = item.getDouble("entryLon"),
                        lateralAngleDegrees = item.getDouble("lateral"),
                        entryHeightMeters = item.getDouble("height"),
                        verticalAngleDegrees = item.getDouble("vertical"),
                        referenceSpeedKmh = item.getDouble("speed"),
                    )
                }.getOrNull()
            }.filter(LandingApproach::isValid).distinctBy { it.slot }.take(2)
        }.getOrDefault(emptyList())
    }

    fun save(profiles: List<LandingApproach>) {
        val array = JSONArray()
        // Filtering comes first so an invalid profile cannot claim a slot; for example, [A slot 1,
        // B slot 1, C slot 2] saves A and C.
        profiles.filter(LandingApproach::isValid).distinctBy { it.slot }.take(2).forEach { profile ->
            array.put(
                JSONObject()
                    .put("slot", profile.slot)
                    .put("lat", profile.fieldLatitude)
                    .put("lon", profile.fieldLongitude)
                    .put("alt", profile.fieldAltitudeMeters)
                    .put("radius", profile.fieldRadiusMeters)
                    .put("entryLat", profile.entryLatitude)
                    .put("entryLon", profile.entryLongitude)
                    .put("lateral", profile.lateralAngleDegrees)
                    .put("height", profile.entryHeightMeters)
                    .put("vertical", profile.verticalAngleDegrees)
                    .put("speed", profile.referenceSpeedKmh),
            )
        }
        // The whole list is replaced each time, so saving an empty list clears it; apply writes
        // asynchronously.
        preferences.edit().putString("profiles", array.toString()).apply()
    }
}
