/*
 * Streams a KML document with an XML pull parser and turns it into a ParsedFlight containing track
 * points, start and end times, altitude and speed figures, distance, and the tracks of nearby
 * pilots. The public parse opens the content URI and hands off to the internal parse, which can
 * run on any XmlPullParser. During one pass, local flags record whether the parser is inside a
 * Placemark, a Data element, a Track or a LineString. After the pass, a main track is chosen and
 * its times are rescaled. Any numeric summary values found in document-level extended data take
 * precedence over the values computed here.
 */
package pl.allarix.summary

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Xml
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import pl.allarix.calculations.GeoMath

object FlightKmlParser {
    fun parse(contentResolver: ContentResolver, uri: Uri): ParsedFlight {
        // The display name also serves as the default flight name once its last extension is
        // removed, so a null query result falls back to this fixed file name.
        val fileName = queryDisplayName(contentResolver, uri) ?: "Lot.kml"
        val parser = Xml.newPullParser()

        val stream = checkNotNull(contentResolver.openInputStream(uri)) { "Nie udało się otworzyć pliku KML" }
        // The use block closes the stream even when parsing throws.
        stream.buffered().use { input ->
            parser.setInput(input, Charsets.UTF_8.name())
            return parse(parser, fileName)
        }
    }

    internal fun parse(parser: XmlPullParser, sourceName: String): ParsedFlight {
        // Only the last extension is removed: "a.b.kml" becomes "a.b", and a name with no dot
        // stays whole.
        var documentName = sourceName.substringBeforeLast('.')
        // Only the first name found outside any placemark is considered. A blank one still sets
        // this flag, so the file-based name stays and later names are ignored.
        var documentNameRead = false
        var currentPlacemark: MutablePlacemark? = null
        var currentDataName: String? = null
        var inTrack = false
        var inLineString = false
        val documentExtended = mutableMapOf<String, String>()
        val placemarks = mutableListOf<MutablePlacemark>()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // Removing any prefix lets "gx:Track" and "gx:coord" match as "Track" and "coord".
                // Names without a colon come back unchanged.
                XmlPullParser.START_TAG -> when (parser.name.substringAfter(':')) {
                    "Placemark" -> currentPlacemark = MutablePlacemark()
                    "name" -> {
                        // nextText moves the parser onto the matching END_TAG, so the loop never
                        // processes this element's end tag.
                        val text = parser.nextText().trim()
                        when {
                            currentPlacemark != null -> currentPlacemark.name = text
                            !documentNameRead -> {
                                if (text.isNotEmpty()) documentName = text
                                documentNameRead = true
                            }
                        }
                    }
                    "Data" -> currentDataName = parser.getAttributeValue(null, "name")
                    "value" -> currentDataName?.let {
                        val value = parser.nextText().trim()
                        if (currentPlacemark != null) currentPlacemark.extended[it] = value
                        else documentExtended[it] = value
                    }
                    "Track" -> inTrack = true
                    "when" -> if (inTrack) parseTimestamp(parser.nextText().trim())?.let {
                        currentPlacemark?.trackTimes?.add(it)
                    }
                    "coord" -> if (inTrack) parseGxCoordinate(parser.nextText())?.let {
                        currentPlacemark?.trackCoordinates?.add(it)
                    }
                    "LineString" -> inLineString = true
                    "coordinates" -> if (inLineString) {
                        // Each coordinates element replaces the earlier list, so the last
                        // LineString in a placemark wins.
                        currentPlacemark?.lineCoordinates = parseLineCoordinates(parser.nextText())
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name.substringAfter(':')) {
                    "Placemark" -> {
                        // A placemark is kept only once its end tag arrives, and the track and
                        // line flags reset for the next placemark.
                        currentPlacemark?.let(placemarks::add)
                        currentPlacemark = null
                        inTrack = false
                        inLineString = false
                    }
                    "Track" -> inTrack = false
                    "LineString" -> inLineString = false
                    "Data" -> currentDataName = null
                }
            }
            event = parser.next()
        }

        val tracks = placemarks.filter { it.trackCoordinates.isNotEmpty() }
        // The main track is chosen in priority order: an explicit mainPilot role, then the fixed
        // track title, then the first track not marked as a nearby pilot.
        val mainTrack = tracks.firstOrNull { it.extended["allarixRole"] == "mainPilot" }
            ?: tracks.firstOrNull { it.name.equals("Przebieg lotu w czasie", ignoreCase = true) }
            ?: tracks.firstOrNull { it.extended["allarixRole"] != "nearbyPilot" }

        val lineFallback = placemarks.firstOrNull { it.lineCoordinates.isNotEmpty() }
        // Timestamps come only from the main track, so LineString fallback points always receive
        // interpolated times.
        val coordinates = mainTrack?.trackCoordinates?.takeIf(List<*>::isNotEmpty)
            ?: lineFallback?.lineCoordinates
            ?: emptyList()
        val timestamps = mainTrack?.trackTimes.orEmpty()

        // Fails with IllegalArgumentException when fewer than two points are available.
        require(coordinates.size >= 2) { "Plik KML nie zawiera wystarczającej liczby punktów lotu" }

        val startTimestamp = documentExtended["start"]?.let(::parseTimestamp)
        val landingTimestamp = documentExtended["landing"]?.let(::parseTimestamp)
        // When neither document times nor track times exist, the start is 0 and the end equals the
        // start.
        val startedAt = startTimestamp ?: timestamps.firstOrNull() ?: 0L
        val endedAt = landingTimestamp ?: timestamps.lastOrNull() ?: startedAt
        // Clamping keeps the flight duration from going negative when the landing time precedes
        // the start.
        val safeEndedAt = endedAt.coerceAtLeast(startedAt)
        val originalTrackStart = timestamps.firstOrNull()
        val originalTrackEnd = timestamps.lastOrNull()

        val points = coordinates.mapIndexed { index, value ->
            val originalTimestamp = timestamps.getOrNull(index)
            val timestampMillis = when {
                // Track times are rescaled onto the start/landing range stored in the document
                originalTimestamp != null && startTimestamp != null && landingTimestamp != null &&
                    originalTrackStart != null && originalTrackEnd != null &&
                    originalTrackEnd > originalTrackStart -> {
                    // Example: the track runs from 1000 to 3000, a point at 2000 gives progress
                    // 0.5, and with start 10000 and landing 20000 that point maps to 15000.
                    val progress = (originalTimestamp - originalTrackStart).toDouble() /
                        (originalTrackEnd - originalTrackStart)
                    startedAt + ((safeEndedAt - startedAt) * progress.coerceIn(0.0, 1.0)).toLong()
                }
                originalTimestamp != null -> originalTimestamp
                else -> interpolateTimestamp(startedAt, safeEndedAt, index, coordinates.size)
            }
            // KML stores longitude before latitude, so the first two components are swapped here.
            FlightTrackPoint(value.second, value.first, value.third, timestampMillis)
        }

        val distanceMeters = points.zipWithNext().sumOf { (left, right) ->
            GeoMath.distanceMeters(left.latitude, left.longitude, right.latitude, right.longitude)
        }
        // Segments with zero or negative elapsed time are skipped. Metres per second times 3.6
        // gives km/h, so 100 m in 10 s is 36 km/h.
        val pointSpeeds = points.zipWithNext().mapNotNull { (left, right) ->
            val timeDiffSeconds = (right.timestampMillis - left.timestampMillis) / 1000.0
            if (timeDiffSeconds <= 0.0) return@mapNotNull null
            val distance = GeoMath.distanceMeters(left.latitude, left.longitude, right.latitude, right.longitude)
            (distance / timeDiffSeconds) * 3.6
        }
        val durationHours = (safeEndedAt - startedAt) / 3_600_000.0
        val calculatedAverageSpeed = if (durationHours > 0.0) distanceMeters / 1000.0 / durationHours
        else pointSpeeds.average().takeIf { !it.isNaN() } ?: 0.0
        val calculatedMaximumSpeed = pointSpeeds.maxOrNull() ?: 0.0

        // Comparison is by identity because the data class equality of two identical placemarks
        // would otherwise exclude both. Tracks whose role is anything other than nearbyPilot or
        // blank are left out.
        val nearbyTracks = tracks
            .filter { it !== mainTrack && (it.extended["allarixRole"] == "nearbyPilot" || it.extended["allarixRole"].isNullOrBlank()) }
            .mapIndexedNotNull { index, pilotPlacemark ->
                val pilotPoints = pilotPlacemark.trackCoordinates.mapIndexedNotNull { pointIndex, value ->
                    pilotPlacemark.trackTimes.getOrNull(pointIndex)?.let {
                        FlightTrackPoint(value.second, value.first, value.third, it)
                    }
                }.sortedBy { it.timestampMillis }

                // Points without a matching time are dropped. The index counts every candidate,
                // including dropped ones, so fallback labels can skip numbers; index 0 becomes
                // "Pilot 2".
                if (pilotPoints.isEmpty()) null else {
                    NearbyPilotTrack(
                        pilotId = pilotPlacemark.extended["pilotId"].orEmpty().ifBlank { "kml-pilot-$index" },
                        pilotName = pilotPlacemark.extended["pilotName"].orEmpty()
                            .ifBlank { pilotPlacemark.name.ifBlank { "Pilot ${index + 2}" } },
                        points = pilotPoints,
                    )
                }
            }

        // Each document-level statistic is used when it parses as a number; otherwise the computed
        // figure applies.
        return ParsedFlight(
            title = documentName.ifBlank { "Lot" },
            sourceFileName = sourceName,
            points = points,
            startedAtMillis = startedAt,
            endedAtMillis = safeEndedAt,
            averageAltitudeMeters = points.map { it.altitudeMeters }.average(),
            minimumAltitudeMeters = points.minOf { it.altitudeMeters },
            maximumAltitudeMeters = documentExtended["maximumAltitudeMeters"]?.toDoubleOrNull()
                ?: points.maxOf { it.altitudeMeters },
            averageSpeedKmh = documentExtended["averageSpeedKmh"]?.toDoubleOrNull() ?: calculatedAverageSpeed,
            maximumSpeedKmh = documentExtended["maximumSpeedKmh"]?.toDoubleOrNull() ?: calculatedMaximumSpeed,
            distanceMeters = documentExtended["distanceMeters"]?.toDoubleOrNull() ?: distanceMeters,
            nearbyPilotTracks = nearbyTracks,
        )
    }

    private fun parseGxCoordinate(value: String): Triple<Double, Double, Double>? {
        // A gx:coord holds space-separated numbers. Non-numeric pieces are discarded, and a
        // missing altitude becomes 0.
        val parts = value.trim().split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }
        if (parts.size < 2) return null
        return Triple(parts[0], parts[1], parts.getOrElse(2) { 0.0 })
    }

    /**
     * Tuples are separated by whitespace and their parts by commas. A tuple with fewer than two
     * numbers is skipped.
     */
    private fun parseLineCoordinates(value: String): List<Triple<Double, Double, Double>> = value.trim()
        .split(Regex("\\s+"))
        .mapNotNull { item ->
            val parts = item.split(',').mapNotNull { it.toDoubleOrNull() }
            if (parts.size < 2) null else Triple(parts[0], parts[1], parts.getOrElse(2) { 0.0 })
        }

    private fun interpolateTimestamp(startedAt: Long, endedAt: Long, index: Int, pointCount: Int): Long {
        // This guard prevents division by zero for a single point.
        if (pointCount <= 1) return startedAt
        val durationMillis = endedAt - startedAt
        // Example: with start 0, end 9000 and four points, index 1 yields 3000.
        return startedAt + (durationMillis.toDouble() * index / (pointCount - 1)).toLong()
    }

    private fun parseTimestamp(value: String): Long? {
        if (value.isBlank()) return null
        // Patterns are tried in order and the first successful parse wins. A failure or a null
        // result moves on to the next pattern, and strict parsing rejects out-of-range fields.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            return runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(value)?.time
            }.getOrNull() ?: continue
        }
        return null
    }

    /**
     * Returns null when the query yields no cursor or an empty cursor.
     */
    private fun queryDisplayName(contentResolver: ContentResolver, uri: Uri): String? = contentResolver.query(
        uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Collects the fields of one placemark while its elements are being read.
     */
    private data class MutablePlacemark(
        var name: String = "",
        val extended: MutableMap<String, String> = mutableMapOf(),
        val trackTimes: MutableList<Long> = mutableListOf(),
        val trackCoordinates: MutableList<Triple<Double, Double, Double>> = mutableListOf(),
        var lineCoordinates: List<Triple<Double, Double, Double>> = emptyList(),
    )
}
