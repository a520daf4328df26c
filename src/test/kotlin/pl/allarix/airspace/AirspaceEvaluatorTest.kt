/*
 * Exercises AirspaceEvaluator on hand-built zones: status, title, range text and ceiling at a
 * point, containment near a circle's edges, and visible-zone filtering across the antimeridian.
 * The helpers square, circle and dataset build zones whose bounds agree with their geometry and
 * wrap them in an AirspaceDataset, which each test hands straight to the evaluator. Every zone
 * built here has the same unlimited ceiling, so only the floor varies.
 */
package pl.allarix.airspace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.allarix.airspace.AirspaceAltitudeReference.AGL
import pl.allarix.airspace.AirspaceAltitudeReference.AMSL
import pl.allarix.airspace.AirspaceAltitudeReference.GROUND
import pl.allarix.airspace.AirspaceAltitudeReference.UNLIMITED
import pl.allarix.airspace.AirspaceAltitudeStatus.RESTRICTED
import pl.allarix.airspace.AirspaceAltitudeStatus.SAFE
import pl.allarix.airspace.AirspaceAltitudeStatus.UNKNOWN
import pl.allarix.calculations.GeoMath
import pl.allarix.model.GeoPosition
import kotlin.math.cos

class AirspaceEvaluatorTest {
    private val ground = AirspaceAltitudeLimit("GND", GROUND, 0.0)
    private val unlimited = AirspaceAltitudeLimit("UNL", UNLIMITED)

    /**
     * Builds an axis-aligned polygon spanning lat±half and lon±half degrees, with bounds equal to
     * its corners. For example, centre 50.0/20.0 with half 0.5 covers latitudes 49.5–50.5 and
     * longitudes 19.5–20.5.
     */
    private fun square(name: String, lat: Double, lon: Double, half: Double, lower: AirspaceAltitudeLimit, category: AirspaceCategory = AirspaceCategory.OTHER, cls: String = "C"): AirspaceZone {
        val points = listOf(
            AirspacePoint(lat - half, lon - half), AirspacePoint(lat - half, lon + half),
            AirspacePoint(lat + half, lon + half), AirspacePoint(lat + half, lon - half)
        )
        return AirspaceZone(cls, name, lower, unlimited, AirspaceGeometry.Polygon(points), AirspaceBounds(lat - half, lat + half, lon - half, lon + half), category)
    }

    /** A circle with the bounding box OpenAirParser gives it (111 320 m per degree). */
    private fun circle(name: String, lat: Double, lon: Double, radius: Double, category: AirspaceCategory) = AirspaceZone(
        "D", name, ground, unlimited, AirspaceGeometry.Circle(AirspacePoint(lat, lon), radius),
        AirspaceBounds(lat - radius / 111_320.0, lat + radius / 111_320.0, lon - radius / (111_320.0 * cos(Math.toRadians(lat))), lon + radius / (111_320.0 * cos(Math.toRadians(lat)))),
        category
    )

    /**
     * Zones keep argument order, so tests can show that a result does not come from whichever zone
     * is listed first.
     */
    private fun dataset(vararg zones: AirspaceZone) = AirspaceDataset(zones.toList(), AirspaceFileInfo("test.txt", zones.size, null, 0L))

    @Test
    fun evaluatesCeilingsAndNoFlyZonesAtAPoint() {
        // The floor is 1 500 m AMSL, so 1 000 m is SAFE under it, 1 600 m is RESTRICTED, and a
        // missing altitude gives UNKNOWN.
        val tma = square("KRAKOW TMA", 50.0, 20.0, 0.5, AirspaceAltitudeLimit("1500m", AMSL, 1_500.0))
        val data = dataset(tma)

        val below = AirspaceEvaluator.evaluate(data, 50.1, 20.1, 1_000.0, useMeters = true)
        assertEquals(SAFE, below.status)
        assertEquals("KRAKOW TMA", below.title)
        assertEquals("GND–1500 m n.p.m.", below.range)
        assertEquals(1_500.0, below.ceilingMetersMsl!!, 0.0)
        assertFalse(below.ceilingIsApproximate)
        assertEquals(RESTRICTED, AirspaceEvaluator.evaluate(data, 50.1, 20.1, 1_600.0, true).status)
        assertEquals(UNKNOWN, AirspaceEvaluator.evaluate(data, 50.1, 20.1, null, true).status)

        // Outside every zone the free ceiling is FL95.
        val outside = AirspaceEvaluator.evaluate(data, 52.0, 20.1, 2_000.0, true)
        assertEquals(SAFE, outside.status)
        assertEquals("POZA STREFĄ KONTROLOWANĄ", outside.title)
        assertTrue(outside.ceilingIsApproximate)
        // Outside all zones, 2 000 m is SAFE and 3 000 m is RESTRICTED, bracketing FL95 (9 500 ft,
        // about 2 896 m).
        assertEquals(RESTRICTED, AirspaceEvaluator.evaluate(data, 52.0, 20.1, 3_000.0, true).status)

        // A ground-based CTR wins over the TMA whatever the order and altitude.
        val ctr = square("EPKK CTR", 50.1, 20.1, 0.05, ground, cls = "CTR")
        // tma is listed first and 100 m lies under its floor, so RESTRICTED with range ZAKAZ can
        // only come from the CTR.
        val inCtr = AirspaceEvaluator.evaluate(dataset(tma, ctr), 50.1, 20.1, 100.0, true)
        assertEquals(RESTRICTED, inCtr.status)
        assertEquals("ZAKAZ", inCtr.range)

        // An AGL-only floor cannot be compared with MSL; an INFORMATION zone is ignored.
        val agl = square("EPR 1 PARK", 51.0, 21.0, 0.1, AirspaceAltitudeLimit("300m AGL", AGL, 300.0), AirspaceCategory.RESTRICTED)
        val info = square("FIS", 51.0, 21.0, 0.1, ground, AirspaceCategory.INFORMATION)
        // info comes first but is ignored; the AGL floor then leaves 100 m MSL undecided, while
        // the range still shows the AGL label.
        val inAgl = AirspaceEvaluator.evaluate(dataset(info, agl), 51.0, 21.0, 100.0, true)
        assertEquals(UNKNOWN, inAgl.status)
        assertEquals("GND–300 m AGL", inAgl.range)

        val noFile = AirspaceEvaluator.evaluate(null, 50.0, 20.0, 100.0, true)
        assertEquals(UNKNOWN, noFile.status)
        assertFalse(noFile.dataAvailable)
        assertNull(noFile.ceilingMetersMsl)
    }

    @Test
    fun circleZoneHoldsPointsJustInsideItsNorthAndEastEdges() {
        // Circle bounds use 111 320 m per degree of latitude, and that figure times cos(latitude)
        // per degree of longitude. At 50° a 5 km radius spans about ±0.0449° of latitude and
        // ±0.0699° of longitude.
        val zone = circle("EPD 5", 50.0, 20.0, 5_000.0, AirspaceCategory.DANGER)
        val centre = GeoPosition(50.0, 20.0, 0.0, 0.0, 0.0, 0.0, 0L)
        // On each compass bearing, a point 1 m inside must be contained and one 10 m outside must
        // not, so neither the north nor the east edge may be clipped.
        for (bearing in listOf(0.0, 90.0, 180.0, 270.0)) {
            val inside = GeoMath.destinationPoint(centre, bearing, 4_999.0)
            val outside = GeoMath.destinationPoint(centre, bearing, 5_010.0)
            assertTrue("bearing $bearing", AirspaceEvaluator.contains(zone, AirspacePoint(inside.latitude, inside.longitude)))
            assertFalse("bearing $bearing", AirspaceEvaluator.contains(zone, AirspacePoint(outside.latitude, outside.longitude)))
        }
        // At the centre of this ground-based DANGER zone, the expected status at 500 m is UNKNOWN,
        // not RESTRICTED.
        assertEquals(UNKNOWN, AirspaceEvaluator.evaluate(dataset(zone), 50.0, 20.0, 500.0, true).status)
    }

    @Test
    fun visibleZonesFollowTheViewportAcrossTheAntimeridian() {
        val east = square("EAST", 0.0, 179.5, 0.2, ground)
        // The floor of 3 048 m (10 000 ft) lies above FL95, so hideAboveFl95 removes HIGH.
        val high = square("HIGH", 0.0, 179.5, 0.2, AirspaceAltitudeLimit("FL100", AirspaceAltitudeReference.FLIGHT_LEVEL, 3_048.0))
        val far = square("FAR", 0.0, 100.0, 0.2, ground)
        val data = dataset(east, high, far)
        // minLon 179 above maxLon −179 describes a viewport that wraps the antimeridian. EAST
        // (179.3–179.7) falls inside it; FAR at 100° does not.
        val viewport = AirspaceBounds(-1.0, 1.0, 179.0, -179.0)
        assertEquals(listOf(east), AirspaceEvaluator.visibleZonesInBounds(data, viewport, hideAboveFl95 = true))
        assertEquals(listOf(east, high), AirspaceEvaluator.visibleZonesInBounds(data, viewport, hideAboveFl95 = false))
        val centre = GeoPosition(0.0, 179.5, 0.0, 0.0, 0.0, 0.0, 0L)
        // The window around 179.5° with 10 000 m likewise keeps EAST and drops HIGH.
        assertEquals(listOf(east), AirspaceEvaluator.visibleZones(data, centre, 10_000.0, hideAboveFl95 = true))
    }
}
