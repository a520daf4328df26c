/*
 * Decides whether flying is allowed at a given position and altitude against a loaded set of
 * airspace zones, and picks which zones to draw on the map. evaluate filters the zones that
 * contain the point, then checks categories in a fixed priority order: ground-based no-fly zones,
 * military zones, restricted zones, ATZ, ADIZ, and finally the lowest MSL-referenced ceiling,
 * capped at FL95. The private classifiers work on the airspace class and name joined into one
 * uppercase string. contains uses a cheap bounding-box test before the exact circle or polygon
 * test, and the visibility filters compare only bounding boxes.
 */
package pl.allarix.airspace

import kotlin.math.min
import kotlin.math.roundToInt
import pl.allarix.calculations.GeoMath
import pl.allarix.model.GeoPosition

/**
 * Stateless object; every function reads only its arguments and the FL95 constant, so calls may
 * happen in any order.
 */
object AirspaceEvaluator {
    // Domyślna granica swobodnego latania: FL95 w metrach.
    private const val DEFAULT_FREE_CEILING_METERS = 9_500 * 0.3048

    /**
     * Returns at the first matching rule, so when several zones overlap, the earlier checks decide
     * the result regardless of zone order; within one rule the first zone in dataset order wins.
     */
    fun evaluate(
        dataset: AirspaceDataset?,
        latitude: Double,
        longitude: Double,
        altitudeMetersMsl: Double?,
        useMeters: Boolean
    ): AirspaceEvaluation {
        // Without a dataset nothing is known, so the status is UNKNOWN and the labels ask the user
        // to load an OpenAir file.
        if (dataset == null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.UNKNOWN,
                title = "STREFY: BRAK PLIKU",
                range = "Wgraj aktualny plik OpenAir",
                dataAvailable = false
            )
        }

        // INFORMATION zones never affect the result; every other zone counts only if the point
        // lies inside its geometry.
        val point = AirspacePoint(latitude, longitude)
        val activeZones = dataset.zones
            .asSequence()
            .filter { it.category != AirspaceCategory.INFORMATION }
            .filter { contains(it, point) }
            .toList()

        val groundedNoFly = activeZones.firstOrNull { isHardNoFly(it) && it.lowerLimit.reference == AirspaceAltitudeReference.GROUND }
        if (groundedNoFly != null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.RESTRICTED,
                title = groundedNoFly.name.shortName(),
                range = "ZAKAZ"
            )
        }

        // Danger, temporary and TSA/TRA-style zones starting at ground give UNKNOWN rather than
        // RESTRICTED, and the label shows their full lower–upper range.
        val groundedMilitary = activeZones.firstOrNull { isFlexibleMilitary(it) && it.lowerLimit.reference == AirspaceAltitudeReference.GROUND }
        if (groundedMilitary != null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.UNKNOWN,
                title = groundedMilitary.name.shortName(),
                range = formatZoneRange(groundedMilitary, useMeters)
            )
        }

        // National parks are skipped here because isHardNoFly already covers them, so a
        // ground-based park was returned above.
        val groundedRestricted = activeZones.firstOrNull {
            it.category == AirspaceCategory.RESTRICTED &&
                !isNationalPark(it) &&
                it.lowerLimit.reference == AirspaceAltitudeReference.GROUND
        }
        if (groundedRestricted != null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.UNKNOWN,
                title = groundedRestricted.name.shortName(),
                range = formatZoneRange(groundedRestricted, useMeters)
            )
        }

        // ATZ and ADIZ are reported whatever their vertical limits, because they are checked
        // without looking at the lower limit.
        val atzZone = activeZones.firstOrNull { isAtz(it) }
        if (atzZone != null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.UNKNOWN,
                title = atzZone.name.shortName(),
                range = formatZoneRange(atzZone, useMeters)
            )
        }

        val adizZone = activeZones.firstOrNull { isAdiz(it) }
        if (adizZone != null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.UNKNOWN,
                title = adizZone.name.shortName(),
                range = formatZoneRange(adizZone, useMeters)
            )
        }

        // A limiting zone whose floor is given AGL cannot be compared with an MSL altitude, so it
        // is only remembered here.
        val heightUnknownZone = activeZones.firstOrNull { isLimitingZone(it) && it.lowerLimit.reference == AirspaceAltitudeReference.AGL }
        // Only floors with a known metre value in AMSL or flight levels can be compared; the
        // lowest one becomes the candidate ceiling.
        val limitingZone = activeZones
            .asSequence()
            .filter { isLimitingZone(it) }
            .filter {
                it.lowerLimit.reference == AirspaceAltitudeReference.AMSL ||
                    it.lowerLimit.reference == AirspaceAltitudeReference.FLIGHT_LEVEL
            }
            .filter { it.lowerLimit.valueMeters != null }
            .minByOrNull { it.lowerLimit.valueMeters!! }

        // When the only limit is AGL, no MSL ceiling can be computed, so the result is UNKNOWN
        // with a GND–floor label.
        if (heightUnknownZone != null && limitingZone == null) {
            return AirspaceEvaluation(
                status = AirspaceAltitudeStatus.UNKNOWN,
                title = heightUnknownZone.name.shortName(),
                range = "GND–${formatLimit(heightUnknownZone.lowerLimit, useMeters)}"
            )
        }

        // Example: a TMA floor of 1500 m gives effectiveCeiling 1500 and usingDefaultLimit false;
        // a floor of 3000 m is capped to 2895.6 and usingDefaultLimit is true, so the zone name is
        // not shown.
        val limitingMetersMsl = limitingZone?.lowerLimit?.valueMeters ?: DEFAULT_FREE_CEILING_METERS
        val effectiveCeiling = min(DEFAULT_FREE_CEILING_METERS, limitingMetersMsl)
        val usingDefaultLimit = !(limitingZone != null && (limitingZone.lowerLimit.valueMeters ?: Double.MAX_VALUE) < DEFAULT_FREE_CEILING_METERS)

        val status = when {
            // The range is half-open: 2895.59 m is SAFE, exactly 2895.6 m is RESTRICTED, and any
            // negative altitude also falls to RESTRICTED.
            altitudeMetersMsl == null || !altitudeMetersMsl.isFinite() -> AirspaceAltitudeStatus.UNKNOWN
            altitudeMetersMsl in 0.0..<effectiveCeiling -> AirspaceAltitudeStatus.SAFE
            else -> AirspaceAltitudeStatus.RESTRICTED
        }

        val activeZoneName = if (usingDefaultLimit) {
            "POZA STREFĄ KONTROLOWANĄ"
        } else {
            limitingZone!!.name.shortName()
        }

        val ceilingLabel = if (usingDefaultLimit) {
            "GND–${defaultCeilingLabel(useMeters)}"
        } else {
            "GND–${formatLimit(limitingZone!!.lowerLimit, useMeters)}"
        }

        // ceilingMetersMsl is withheld when an AGL zone also covers the point, because its
        // floor could lie below the computed ceiling; ceilingIsApproximate is also true for flight-level
        // floors.
        return AirspaceEvaluation(
            status = status,
            title = activeZoneName,
            range = ceilingLabel,
            ceilingMetersMsl = if (heightUnknownZone == null) effectiveCeiling else null,
            ceilingIsApproximate = if (usingDefaultLimit) true else limitingZone?.lowerLimit?.reference == AirspaceAltitudeReference.FLIGHT_LEVEL
        )
    }

    /**
     * Shortcut that keeps only the status; metres are used because the labels are discarded
     * anyway.
     */
    fun statusAtOwnPosition(dataset: AirspaceDataset?, ownPosition: GeoPosition?): AirspaceAltitudeStatus {
        if (dataset == null || ownPosition == null) return AirspaceAltitudeStatus.UNKNOWN
        return evaluate(
            dataset = dataset,
            latitude = ownPosition.latitude,
            longitude = ownPosition.longitude,
            altitudeMetersMsl = ownPosition.altitudeMeters,
            useMeters = true
        ).status
    }

    /**
     * The search area is a latitude/longitude box through four points at radiusMeters north, east,
     * south and west of the centre; a zone is kept when its bounding box overlaps that box, even
     * if its shape does not.
     */
    fun visibleZones(
        dataset: AirspaceDataset?,
        center: GeoPosition,
        radiusMeters: Double,
        hideAboveFl95: Boolean
    ): List<AirspaceZone> {
        if (dataset == null) return emptyList()
        val north = GeoMath.destinationPoint(center, 0.0, radiusMeters)
        val east = GeoMath.destinationPoint(center, 90.0, radiusMeters)
        val south = GeoMath.destinationPoint(center, 180.0, radiusMeters)
        val west = GeoMath.destinationPoint(center, 270.0, radiusMeters)
        return dataset.zones.filter { zone ->
            zone.category != AirspaceCategory.INFORMATION &&
                (!hideAboveFl95 || !zone.startsAtOrAboveFl95()) &&
                zone.bounds.maxLatitude >= south.latitude &&
                zone.bounds.minLatitude <= north.latitude &&
                zone.bounds.maxLongitude >= west.longitude &&
                zone.bounds.minLongitude <= east.longitude
        }
    }

    /**
     * Same filtering as visibleZones, but against a map viewport; a null dataset gives an empty
     * list.
     */
    fun visibleZonesInBounds(
        dataset: AirspaceDataset?,
        viewport: AirspaceBounds,
        hideAboveFl95: Boolean
    ): List<AirspaceZone> {
        return dataset?.zones.orEmpty().filter { zone ->
            val b = zone.bounds
            // Example: a viewport from 170° to −170° has min greater than max, so a zone overlaps
            // if it reaches east of 170° or west of −170°.
            val intersectsLongitude = if (viewport.minLongitude <= viewport.maxLongitude) {
                b.maxLongitude >= viewport.minLongitude && b.minLongitude <= viewport.maxLongitude
            } else {
                // Widok mapy przekracza granicę ±180°.
                b.maxLongitude >= viewport.minLongitude || b.minLongitude <= viewport.maxLongitude
            }
            zone.category != AirspaceCategory.INFORMATION &&
                (!hideAboveFl95 || !zone.startsAtOrAboveFl95()) &&
                b.maxLatitude >= viewport.minLatitude &&
                b.minLatitude <= viewport.maxLatitude &&
                intersectsLongitude
        }
    }

    /**
     * The bounding-box test rejects most zones cheaply before the distance or polygon calculation.
     */
    fun contains(zone: AirspaceZone, point: AirspacePoint): Boolean {
        if (!zone.bounds.contains(point)) return false
        return when (val geometry = zone.geometry) {
            is AirspaceGeometry.Circle -> {
                GeoMath.distanceMeters(
                    geometry.center.latitude,
                    geometry.center.longitude,
                    point.latitude,
                    point.longitude
                ) <= geometry.radiusMeters
            }

            is AirspaceGeometry.Polygon -> pointInsidePolygon(point, geometry.points)
        }
    }

    /**
     * Metres are shown only when requested and a value exists; otherwise the text from the source
     * file is returned as it was read.
     */
    fun formatLimit(limit: AirspaceAltitudeLimit, useMeters: Boolean): String {
        return when (limit.reference) {
            AirspaceAltitudeReference.GROUND -> "GND"
            AirspaceAltitudeReference.UNLIMITED -> "UNL"
            AirspaceAltitudeReference.AGL -> if (useMeters && limit.valueMeters != null) {
                "${limit.valueMeters.roundToInt()} m AGL"
            } else {
                limit.original
            }

            AirspaceAltitudeReference.UNKNOWN -> limit.original
            AirspaceAltitudeReference.AMSL -> if (useMeters && limit.valueMeters != null) {
                "${limit.valueMeters.roundToInt()} m n.p.m."
            } else {
                limit.original
            }

            AirspaceAltitudeReference.FLIGHT_LEVEL -> if (useMeters && limit.valueMeters != null) {
                "${limit.valueMeters.roundToInt()} m (${limit.original})"
            } else {
                limit.original
            }
        }
    }

    /**
     * Hard no-fly zones are prohibited areas, CTR or MCTR zones, and national parks.
     */
    private fun isHardNoFly(zone: AirspaceZone): Boolean =
        zone.category == AirspaceCategory.PROHIBITED ||
            isCtr(zone) ||
            isNationalPark(zone)

    /**
     * Limiting zones are those whose floor can become the ceiling in evaluate.
     */
    private fun isLimitingZone(zone: AirspaceZone): Boolean =
        isHardNoFly(zone) ||
            isTma(zone) ||
            isFlexibleMilitary(zone) ||
            zone.category == AirspaceCategory.RESTRICTED

    /**
     * Matches CTR or MCTR as a whole word, so a name containing something like "XCTR" does not
     * count.
     */
    private fun isCtr(zone: AirspaceZone): Boolean {
        val value = zone.normalized()
        return Regex("(^|\\s)M?CTR(\\s|$)").containsMatchIn(value)
    }

    private fun isTma(zone: AirspaceZone): Boolean {
        val value = zone.normalized()
        return Regex("(^|\\s)M?TMA(\\s|$)").containsMatchIn(value)
    }

    private fun isAtz(zone: AirspaceZone): Boolean {
        val value = zone.normalized()
        return zone.category == AirspaceCategory.AERODROME || Regex("(^|\\s)ATZ(\\s|$)").containsMatchIn(value)
    }

    private fun isAdiz(zone: AirspaceZone): Boolean =
        zone.normalized().contains("ADIZ")

    private fun isNationalPark(zone: AirspaceZone): Boolean {
        val value = zone.normalized()
        return value.contains("PARK NAROD") || value.contains("NATIONAL PARK")
    }

    /**
     * Accepts a designator followed by a digit, optionally after spaces, e.g. "TSA 12" or "TR7".
     */
    private fun isFlexibleMilitary(zone: AirspaceZone): Boolean {
        if (zone.category == AirspaceCategory.DANGER || zone.category == AirspaceCategory.TEMPORARY) return true
        val value = zone.normalized()
        return Regex("(^|\\s)(TSA|TRA|TS|TR|TD|MRT)\\s*\\d").containsMatchIn(value)
    }

    /**
     * A missing metre value counts as 0, so such zones are never hidden by the FL95 filter.
     */
    private fun AirspaceZone.startsAtOrAboveFl95(): Boolean {
        return when (lowerLimit.reference) {
            AirspaceAltitudeReference.UNLIMITED -> true
            AirspaceAltitudeReference.AMSL,
            AirspaceAltitudeReference.FLIGHT_LEVEL -> (lowerLimit.valueMeters ?: 0.0) >= DEFAULT_FREE_CEILING_METERS
            else -> false
        }
    }

    /**
     * Joining the class and the name lets one regex recognise a zone type from either field.
     */
    private fun AirspaceZone.normalized(): String = "${airspaceClass} $name".uppercase()

    private fun formatZoneRange(zone: AirspaceZone, useMeters: Boolean): String =
        "${formatLimit(zone.lowerLimit, useMeters)}–${formatLimit(zone.upperLimit, useMeters)}"

    /**
     * Even–odd ray casting along the point's latitude; the list must not be empty, because last()
     * throws NoSuchElementException for an empty list.
     */
    private fun pointInsidePolygon(point: AirspacePoint, polygon: List<AirspacePoint>): Boolean {
        var inside = false
        // Starting from the last vertex closes the ring, so the edge from the last point back to
        // the first is tested too.
        var previous = polygon.last()
        polygon.forEach { current ->
            val crossesScanLine = (current.latitude > point.latitude) != (previous.latitude > point.latitude)
            if (crossesScanLine) {
                // crossesScanLine guarantees the two latitudes differ, so the division never
                // divides by zero.
                val intersectionLongitude = (previous.longitude - current.longitude) *
                    (point.latitude - current.latitude) /
                    (previous.latitude - current.latitude) +
                    current.longitude
                // Each edge crossing to the east of the point flips the flag; an odd number of
                // crossings means the point is inside.
                if (point.longitude < intersectionLongitude) inside = !inside
            }
            previous = current
        }
        return inside
    }

    /**
     * Names longer than 28 characters are cut to 27 and given an ellipsis, so a 30-character name
     * becomes 28 characters.
     */
    private fun String.shortName(): String = if (length <= 28) this else take(27) + "…"

    /**
     * In metres this shows 2896 m (FL95), because 2895.6 rounds up.
     */
    private fun defaultCeilingLabel(useMeters: Boolean): String {
        return if (useMeters) "${DEFAULT_FREE_CEILING_METERS.roundToInt()} m (FL95)" else "FL95"
    }
}
