/*
 * Keeps a crash-recovery journal of the flight being recorded, as a JSON-lines file in the app's
 * private files directory. start truncates the file and writes a metadata record. append and
 * appendNearbyPilot then add one record per line, and they do nothing until start has created the
 * file. restore rebuilds the pilot name, start time and both position lists, checking every record
 * through the shared toGeoPosition conversion. clear deletes the file, so the next restore returns
 * null.
 */
package pl.allarix.recording

import android.content.Context
import java.io.File
import org.json.JSONObject
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus

class FlightRecordingCheckpointStore(context: Context) {
    /**
     * The path is fixed, so only one checkpoint exists at a time and a new start overwrites any
     * earlier one.
     */
    private val checkpointFile = File(context.applicationContext.filesDir, CHECKPOINT_FILE_NAME)

    fun start(pilotName: String, startedAtMillis: Long) {
        val metadata = JSONObject()
            .put("type", "meta")
            .put("version", FORMAT_VERSION)
            .put("pilotName", pilotName)
            .put("startedAtMillis", startedAtMillis)
        // writeText replaces any existing content, so an unfinished earlier recording is discarded
        // here.
        checkpointFile.writeText(metadata.toString() + "\n", Charsets.UTF_8)
    }

    fun append(position: GeoPosition) {
        // A position with a NaN or infinite altitude is dropped. So is any call made before start
        // or after clear, since appendText would otherwise create a file with no metadata line.
        if (!position.altitudeMeters.isFinite() || !checkpointFile.isFile) return
        val point = JSONObject()
            .put("type", "point")
            .put("latitude", position.latitude)
            .put("longitude", position.longitude)
            .put("altitudeMeters", position.altitudeMeters)
            .put("speedMetersPerSecond", position.speedMetersPerSecond)
            .put("headingDegrees", position.headingDegrees)
            .put("accuracyMeters", position.accuracyMeters)
            .put("timestampMillis", position.timestampMillis)
        checkpointFile.appendText(point.toString() + "\n", Charsets.UTF_8)
    }

    fun appendNearbyPilot(pilot: PilotPosition) {
        // The guards match those in append; the pilot's id and name are stored with the position
        // so restore can rebuild a PilotPosition.
        if (!pilot.position.altitudeMeters.isFinite() || !checkpointFile.isFile) return
        val point = JSONObject()
            .put("type", "nearbyPilotPoint")
            .put("pilotId", pilot.pilotId)
            .put("pilotName", pilot.pilotName)
            .put("latitude", pilot.position.latitude)
            .put("longitude", pilot.position.longitude)
            .put("altitudeMeters", pilot.position.altitudeMeters)
            .put("speedMetersPerSecond", pilot.position.speedMetersPerSecond)
            .put("headingDegrees", pilot.position.headingDegrees)
            .put("accuracyMeters", pilot.position.accuracyMeters)
            .put("timestampMillis", pilot.position.timestampMillis)
        checkpointFile.appendText(point.toString() + "\n", Charsets.UTF_8)
    }

    // The first line holds the metadata record; every following line is one point record.
    // Unparseable point lines are skipped, an invalid metadata line discards the whole checkpoint.
    fun restore(): FlightRecordingCheckpoint? {
        if (!checkpointFile.isFile) return null
        return runCatching {
            val lines = checkpointFile.readLines(Charsets.UTF_8)
            // An empty file makes first() throw, and runCatching turns that into a null result, as
            // it does for a malformed or wrongly typed metadata line.
            val metadata = JSONObject(lines.first())
            check(metadata.optString("type") == "meta")
            val version = metadata.optInt("version")
            // Versions 1 and 2 are accepted; a missing version reads as 0 and is rejected.
            check(version in 1..FORMAT_VERSION)
            val startedAtMillis = metadata.getLong("startedAtMillis")
            check(startedAtMillis > 0L)
            // Each line is parsed once and then filtered twice by type, so a record lands in
            // positions or in nearbyPilotPositions but never both.
            val records = lines.drop(1).mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull() }
            FlightRecordingCheckpoint(
                pilotName = metadata.optString("pilotName", "Pilot"),
                startedAtMillis = startedAtMillis,
                positions = records.mapNotNull { it.toPosition() },
                nearbyPilotPositions = records.mapNotNull { it.toNearbyPilot() }
            )
        }.getOrNull()
    }

    fun clear() {
        if (checkpointFile.exists()) checkpointFile.delete()
    }

    private fun JSONObject.toPosition(): GeoPosition? {
        if (optString("type") != "point") return null
        return toGeoPosition()
    }

    private fun JSONObject.toNearbyPilot(): PilotPosition? {
        if (optString("type") != "nearbyPilotPoint") return null
        val pilotId = optString("pilotId").trim()
        if (pilotId.isBlank()) return null
        val position = toGeoPosition() ?: return null
        // A blank or missing name falls back to "Pilot" and is cut to 40 characters. The status is
        // always FLYING, and receivedAtMillis reuses the position timestamp.
        val name = optString("pilotName", "Pilot").trim().ifBlank { "Pilot" }.take(40)
        return PilotPosition(
            pilotId = pilotId,
            pilotName = name,
            position = position,
            status = PilotStatus.FLYING,
            receivedAtMillis = position.timestampMillis
        )
    }

    private fun JSONObject.toGeoPosition(): GeoPosition? {
        if (optString("type") != "point" && optString("type") != "nearbyPilotPoint") return null
        // Missing fields read as NaN, or as 0 for the timestamp, so the range check below rejects
        // any record that lacks one of them; for example, latitude 91.0 or timestamp 0 discards
        // the point.
        val latitude = optDouble("latitude", Double.NaN)
        val longitude = optDouble("longitude", Double.NaN)
        val altitude = optDouble("altitudeMeters", Double.NaN)
        val speed = optDouble("speedMetersPerSecond", Double.NaN)
        val heading = optDouble("headingDegrees", Double.NaN)
        val accuracy = optDouble("accuracyMeters", Double.NaN)
        val timestamp = optLong("timestampMillis", 0L)
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 ||
            !altitude.isFinite() || !speed.isFinite() || !heading.isFinite() ||
            !accuracy.isFinite() || timestamp <= 0L
        ) {
            return null
        }
        // A negative speed or accuracy is clamped to 0.0, while heading is kept as stored.
        return GeoPosition(
            latitude = latitude,
            longitude = longitude,
            altitudeMeters = altitude,
            speedMetersPerSecond = speed.coerceAtLeast(0.0),
            headingDegrees = heading,
            accuracyMeters = accuracy.coerceAtLeast(0.0),
            timestampMillis = timestamp
        )
    }

    private companion object {
        const val CHECKPOINT_FILE_NAME = "active_flight_recording.jsonl"
        /**
         * restore accepts any version from 1 up to this value.
         */
        const val FORMAT_VERSION = 2
    }
}
