/*
 * Turns OpenAir-style airspace text into AirspaceZone records. parse reads every line: comment
 * lines starting with '*' are checked for a creation stamp, and two-letter tags fill a ZoneBuilder
 * for the current block. Each new AC tag, and the end of input, passes that builder to build.
 * build picks circle or polygon geometry, then derives the bounding box and a category. Blocks
 * without usable geometry are counted as ignored, not returned. Helper parsers convert altitude,
 * distance and coordinate text into metres and decimal degrees.
 */
package pl.allarix.airspace

import java.io.Reader
import java.util.Locale
import kotlin.math.cos

/**
 * The parser has no fields, and each parse call keeps its state in locals, so one instance can be
 * reused for several inputs.
 */
class OpenAirParser {
    /**
     * zones keeps input order, ignoredZoneCount counts AC blocks that build rejected, and
     * sourceCreatedAt stays null unless a comment line supplied a stamp.
     */
    data class Result(
        val zones: List<AirspaceZone>,
        val ignoredZoneCount: Int,
        val sourceCreatedAt: String?
    )

    /**
     * Mutable accumulator for one AC block. The blank and unknown defaults let a block that lacks
     * AN, AL or AH still produce a zone.
     */
    private data class ZoneBuilder(
        var airspaceClass: String = "",
        var name: String = "",
        var lower: AirspaceAltitudeLimit = unknownLimit(),
        var upper: AirspaceAltitudeLimit = unknownLimit(),
        var circleCenter: AirspacePoint? = null,
        var circleRadiusMeters: Double? = null,
        val points: MutableList<AirspacePoint> = mutableListOf()
    )

    fun parse(reader: Reader): Result {
        val zones = mutableListOf<AirspaceZone>()
        var ignored = 0
        var current: ZoneBuilder? = null
        var createdAt: String? = null
        /**
         * Moves the open block into zones or into the ignored count, then clears it. With no open
         * block it does nothing, so the first AC and the final call do not add empty zones.
         */
        fun flush() {
            val builder = current ?: return
            val zone = build(builder)
            if (zone != null) zones.add(zone) else ignored++
            current = null
        }
        /**
         * useLines reads the whole input into a list and closes the reader before the loop starts,
         * so the reader cannot be reused afterwards.
         */
        for (rawLine in reader.useLines { it.toList() }) {
            val line = rawLine.trim()
            if (line.isBlank()) continue
            if (line.startsWith("*")) {
                // Only the first comment line that yields a non-blank stamp is kept. The contains
                // check ignores case but substringAfter does not, so a differently cased phrase
                // gives an empty string, createdAt stays null, and a later comment line can still
                // set it.
                if (createdAt == null && line.contains("File created at", ignoreCase = true)) {
                    createdAt = line.substringAfter("File created at", "").trim()
                        .takeIf { it.isNotBlank() }
                    // When the pattern finds a match, only the matched text is kept, with 'T'
                    // replaced by a space. Otherwise the whole trimmed text is kept.
                    createdAt = createdAt?.let { Regex("").find(it)?.value?.replace('T', ' ') ?: it }
                }
                continue
            }
            // Example: "an Zone 1" gives tag "AN" and value "Zone 1". A lone "V" needs a following
            // space to give the tag "V ".
            val tag = line.take(2).uppercase(Locale.ROOT)
            val value = line.drop(2).trim()
            // Unknown tags are skipped. Property tags that appear before the first AC are dropped
            // because current is null. A repeated AN, AL, AH, DC or V overwrites the earlier
            // value, while each DP appends a vertex.
            when (tag) {
                "AC" -> { flush(); current = ZoneBuilder(airspaceClass = value.uppercase(Locale.ROOT)) }
                "AN" -> current?.name = value
                "AL" -> current?.lower = parseAltitude(value)
                "AH" -> current?.upper = parseAltitude(value)
                "DC" -> current?.circleRadiusMeters = parseDistanceMeters(value)
                "DP" -> parsePoint(value)?.let { current?.points?.add(it) }
                "V " -> {
                    // Circle center given as a variable assignment
                    val upper = value.uppercase(Locale.ROOT)
                    // The coordinate is taken after the first '='. If there is no '=',
                    // substringAfter returns the whole value.
                    if (upper.startsWith("")) current?.circleCenter = parsePoint(value.substringAfter('=').trim())
                }
            }
        }
        /**
         * Closes the last block, because no further AC follows it.
         */
        flush()
        return Result(zones, ignored, createdAt)
    }

    /**
     * A circle wins whenever it has a centre and a positive radius, even if DP points were also
     * given. Otherwise at least three points are needed. Example: a centre with radius 0 and two
     * points returns null, and the block is counted as ignored.
     */
    private fun build(builder: ZoneBuilder): AirspaceZone? {
        val center = builder.circleCenter
        val radius = builder.circleRadiusMeters
        val geometry: AirspaceGeometry = when {
            center != null && radius != null && radius > 0 -> AirspaceGeometry.Circle(center, radius)
            builder.points.size >= 3 -> AirspaceGeometry.Polygon(builder.points.toList())
            else -> null
        } ?: return null
        // Fallback order: AN name, then class, then a fixed label.
        val name = when {
            builder.name.isNotBlank() -> builder.name
            builder.airspaceClass.isNotBlank() -> builder.airspaceClass
            else -> "STREFA"
        }
        return AirspaceZone(
            airspaceClass = builder.airspaceClass,
            name = name,
            lowerLimit = builder.lower,
            upperLimit = builder.upper,
            geometry = geometry,
            bounds = boundsFor(geometry),
            category = classify(builder.airspaceClass, name)
        )
    }

    /**
     * The trimmed raw text is stored for display, and commas become dots so "1,5" parses as 1.5.
     * The checks run in order and the first match returns. Text that matches none gives UNKNOWN
     * with null metres.
     */
    internal fun parseAltitude(raw: String): AirspaceAltitudeLimit {
        val text = raw.trim().uppercase(Locale.ROOT).replace(",", ".")
        if (text == "" || text == "") {
            return AirspaceAltitudeLimit(raw.trim(), AirspaceAltitudeReference.GROUND, 0.0)
        }
        if (text.startsWith("")) {
            return AirspaceAltitudeLimit(raw.trim(), AirspaceAltitudeReference.UNLIMITED, null)
        }
        Regex("").find(text)?.let { match ->
            // Flight level is in hundreds of feet
            val fl = match.groupValues[1].toDoubleOrNull()
            // Example: FL95 gives 95 × 100 = 9500 ft, which is 2895.6 m. A number that cannot be
            // parsed leaves the metres null.
            return AirspaceAltitudeLimit(raw.trim(), AirspaceAltitudeReference.FLIGHT_LEVEL, fl?.times(100.0)?.times(0.3048))
        }
        val number = Regex("").find(text)?.value?.toDoubleOrNull()
        if (number != null) {
            // The value is treated as feet unless a metre marker is found. Example: 1000 becomes
            // 304.8 m.
            val meters = if (Regex("").containsMatchIn(text)) number else number * 0.3048
            // Text without a ground-relative marker defaults to AMSL.
            val reference = when {
                text.contains("") -> AirspaceAltitudeReference.AGL
                text.contains("AMSL") || text.contains("") || text.contains("") -> AirspaceAltitudeReference.AMSL
                else -> AirspaceAltitudeReference.AMSL
            }
            return AirspaceAltitudeLimit(raw.trim(), reference, meters)
        }
        return AirspaceAltitudeLimit(raw.trim(), AirspaceAltitudeReference.UNKNOWN, null)
    }

    /**
     * Returns null when no number is found, which leaves the radius unset so the block cannot
     * become a circle. The default unit is nautical miles: 5 becomes 9260 m.
     */
    private fun parseDistanceMeters(raw: String): Double? {
        val text = raw.uppercase(Locale.ROOT).replace(",", ".")
        val number = Regex("").find(text)?.value?.toDoubleOrNull() ?: return null
        return when {
            text.contains("") -> number * 1000.0
            Regex("").containsMatchIn(text) -> number
            else -> number * 1852.0
        }
    }

    /**
     * Three formats are tried in order, and the first one that yields a valid point wins. A format
     * whose pattern matches but fails validation falls through to the next.
     */
    internal fun parsePoint(raw: String): AirspacePoint? {
        parseDmsPoint(raw)?.let { return it }
        parseDecimalMinutesPoint(raw)?.let { return it }
        val decimal = Regex("").find(raw) ?: return null
        val lat = decimal.groupValues[1].toDoubleOrNull() ?: return null
        val lon = decimal.groupValues[2].toDoubleOrNull() ?: return null
        return validatedPoint(lat, lon)
    }

    /**
     * Groups 1–4 hold latitude degrees, minutes, seconds and hemisphere. Groups 5–8 hold the same
     * for longitude.
     */
    private fun parseDmsPoint(raw: String): AirspacePoint? {
        val regex = Regex("", RegexOption.IGNORE_CASE)
        val m = regex.find(raw) ?: return null
        val lat = toCoordinate(
            m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4]
        )
        val lon = toCoordinate(
            m.groupValues[5], m.groupValues[6], m.groupValues[7], m.groupValues[8]
        )
        return if (lat != null && lon != null) validatedPoint(lat, lon) else null
    }

    private fun parseDecimalMinutesPoint(raw: String): AirspacePoint? {
        val regex = Regex("", RegexOption.IGNORE_CASE)
        val m = regex.find(raw) ?: return null
        val latDeg = m.groupValues[1].toDoubleOrNull() ?: return null
        val latMin = m.groupValues[2].toDoubleOrNull() ?: return null
        val lonDeg = m.groupValues[4].toDoubleOrNull() ?: return null
        val lonMin = m.groupValues[5].toDoubleOrNull() ?: return null
        // Example: 52 degrees 30.5 minutes gives 52 + 30.5/60 = 52.5083.
        if (latMin >= 60.0 || lonMin >= 60.0) return null
        val lat = (latDeg + latMin / 60.0) * if (m.groupValues[3].equals("", true)) -1 else 1
        val lon = (lonDeg + lonMin / 60.0) * if (m.groupValues[6].equals("", true)) -1 else 1
        return validatedPoint(lat, lon)
    }

    /**
     * Example: 52, 30, 36 gives 52 + 0.5 + 0.01 = 52.51, and the hemisphere text decides the sign.
     */
    private fun toCoordinate(degreesStr: String, minutesStr: String, secondsStr: String, hemisphere: String): Double? {
        val degrees = degreesStr.toDoubleOrNull() ?: return null
        val minutes = minutesStr.toDoubleOrNull() ?: return null
        val seconds = secondsStr.toDoubleOrNull() ?: return null
        if (minutes >= 60.0 || seconds >= 60.0) return null
        val sign = if (hemisphere.equals("", true) || hemisphere.equals("", true)) -1 else 1
        return sign * (degrees + minutes / 60.0 + seconds / 3600.0)
    }

    private fun validatedPoint(latitude: Double, longitude: Double): AirspacePoint? {
        // Both ranges are inclusive, so 90 and 180 are accepted.
        return if (latitude in -90.0..90.0 && longitude in -180.0..180.0) AirspacePoint(latitude, longitude) else null
    }

    /**
     * Polygon bounds are the minimum and maximum of the vertices. A circle is approximated with
     * 111,320 m per degree.
     */
    private fun boundsFor(geometry: AirspaceGeometry): AirspaceBounds {
        return when (geometry) {
            is AirspaceGeometry.Polygon -> {
                val points = geometry.points
                AirspaceBounds(
                    minLatitude = points.minOf { it.latitude },
                    maxLatitude = points.maxOf { it.latitude },
                    minLongitude = points.minOf { it.longitude },
                    maxLongitude = points.maxOf { it.longitude }
                )
            }
            is AirspaceGeometry.Circle -> {
                val center = geometry.center
                val latDelta = geometry.radiusMeters / 111_320.0
                // Longitude degrees shrink by cos(latitude). The 0.05 floor keeps the delta finite
                // near the poles. Example: at 60° the cosine is 0.5, so a 5566 m radius gives a
                // latitude delta of 0.05 and a longitude delta of 0.1.
                val lonDelta = geometry.radiusMeters / (111_320.0 * cos(Math.toRadians(center.latitude)).coerceAtLeast(0.05))
                AirspaceBounds(
                    minLatitude = center.latitude - latDelta,
                    maxLatitude = center.latitude + latDelta,
                    minLongitude = center.longitude - lonDelta,
                    maxLongitude = center.longitude + lonDelta
                )
            }
        }
    }

    /**
     * Type and name are combined, so the name alone can decide the category. Branches are checked
     * in order and the first match wins, so moving a branch changes the results.
     */
    private fun classify(type: String, name: String): AirspaceCategory {
        val text = "$type $name".uppercase(Locale.ROOT)
        return when {
            Regex("").containsMatchIn(text) || type.uppercase(Locale.ROOT) == "" -> AirspaceCategory.PROHIBITED
            Regex("""\b(EP-R|RESTRICTED)""").containsMatchIn(text) || type.uppercase(Locale.ROOT) == "" -> AirspaceCategory.RESTRICTED
            Regex("""\b(EP-D|DANGER)""").containsMatchIn(text) || type.uppercase(Locale.ROOT) == "" -> AirspaceCategory.DANGER
            text.contains("") -> AirspaceCategory.AERODROME
            text.contains("") || text.contains("") || Regex("").containsMatchIn(text) -> AirspaceCategory.TEMPORARY
            text.contains("") || text.contains("") -> AirspaceCategory.RADIO
            text.contains("DRONE") || text.contains("") -> AirspaceCategory.DRONE
            text.contains("") || text.contains("") || text.contains("SECTOR") -> AirspaceCategory.INFORMATION
            text.contains("CTR") || text.contains("") || text.contains("") -> AirspaceCategory.CONTROLLED
            else -> AirspaceCategory.OTHER
        }
    }

    companion object {
        /**
         * The "?" text marks a limit with no AL or AH line.
         */
        private fun unknownLimit() = AirspaceAltitudeLimit("?", AirspaceAltitudeReference.UNKNOWN, null)
    }
}
