/*
 * Tests the rules behind flight summaries. FlightKmlParser reads inline KML strings,
 * FlightPlayback interpolates frames and computes bank, NearbyPilotPlayback holds or hides samples
 * across gaps, NearbyPilotTrackSelection filters tracks, and AltitudeHeightProjection turns height
 * into pixels. parse() passes a pull parser with the file name "lot_a.kml", which is used when the
 * document has no name. flight() builds a ParsedFlight whose start and end come from the first and
 * last points.
 */
package pl.allarix.summary

import android.util.Xml
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playback and parsing rules the summaries rest on. */
@RunWith(RobolectricTestRunner::class)
class SummaryRulesTest {
    private fun parse(kml: String): ParsedFlight =
        FlightKmlParser.parse(Xml.newPullParser().apply { setInput(StringReader(kml)) }, "lot_a.kml")

    private fun data(name: String, value: String) = "<Data name=\"$name\"><value>$value</value></Data>"

    @Test
    fun parserRescalesMainTrackKeepsNearbyTimesAndPrefersDocumentFigures() {
        // The main track's raw times run 09:00–09:10, but the document's start and landing are
        // 10:00–10:10. The points are therefore placed on the document span, here the same length,
        // so only the offset changes. The document's distance 1234.5 is used instead of one
        // computed from the points.
        val flight = parse(
            """<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:gx="http://www.google.com/kml/ext/2.2"><Document>
            <name>Lot testowy</name>
            <ExtendedData>${data("start", "2026-05-01T10:00:00.000Z")}${data("landing", "2026-05-01T10:10:00.000Z")}${data("distanceMeters", "1234.5")}</ExtendedData>
            <Placemark><name>Przebieg lotu w czasie</name><ExtendedData>${data("allarixRole", "mainPilot")}</ExtendedData><gx:Track>
              <when>2026-05-01T09:00:00Z</when><when>2026-05-01T09:05:00Z</when><when>2026-05-01T09:10:00Z</when>
              <gx:coord>19.0 50.0 300</gx:coord><gx:coord>19.0 50.01 400</gx:coord><gx:coord>19.01 50.01 350</gx:coord>
            </gx:Track></Placemark>
            <Placemark><name>Ala</name><ExtendedData>${data("allarixRole", "nearbyPilot")}</ExtendedData><gx:Track>
              <when>2026-05-01T10:02:00Z</when><when>2026-05-01T10:01:00Z</when>
              <gx:coord>19.1 50.1 500</gx:coord><gx:coord>19.2 50.2 510</gx:coord><gx:coord>19.3 50.3 520</gx:coord>
            </gx:Track></Placemark>
            </Document></kml>""",
        )
        val start = 1_777_629_600_000L // 2026-05-01T10:00:00Z
        assertEquals("Lot testowy", flight.title)
        assertEquals(listOf(start, start + 300_000, start + 600_000), flight.points.map { it.timestampMillis })
        assertEquals(50.01, flight.points[1].latitude, 1e-9)
        assertEquals(1234.5, flight.distanceMeters, 0.0)
        // Maximum altitude is the highest coordinate altitude, 400.
        assertEquals(400.0, flight.maximumAltitudeMeters, 0.0)
        // 1112 m in 300 s is about 13.3 km/h.
        assertEquals(13.3, flight.maximumSpeedKmh, 0.1)
        val pilot = flight.nearbyPilotTracks.single()
        // A nearby track without an id gets one from its index, starting at 0.
        assertEquals("kml-pilot-0", pilot.pilotId)
        assertEquals("Ala", pilot.pilotName)
        // The third coordinate has no time and is dropped; the rest are sorted by their raw times.
        assertEquals(listOf(start + 60_000, start + 120_000), pilot.points.map { it.timestampMillis })
        // After sorting, the first sample is the one at 10:01, latitude 50.2.
        assertEquals(50.2, pilot.points.first().latitude, 1e-9)

        val line = parse(
            """<kml><Document><ExtendedData>${data("start", "2026-05-01T10:00:00.000Z")}${data("landing", "2026-05-01T10:00:09.000Z")}</ExtendedData>
            <Placemark><name>Trasa</name><LineString><coordinates>19,50,1 19,50.001,2 19,50.002,3 19,50.003,4</coordinates></LineString></Placemark>
            </Document></kml>""",
        )
        // With no name element, the title is the file name without its extension.
        assertEquals("lot_a", line.title)
        // A LineString has no times, so its four points are spread evenly over the 9 s from start
        // to landing: 0, 3, 6 and 9 s.
        assertEquals(listOf(0L, 3000L, 6000L, 9000L), line.points.map { it.timestampMillis - start })
        // A track with a single coordinate is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            parse("<kml><Document><Placemark><LineString><coordinates>19,50,1</coordinates></LineString></Placemark></Document></kml>")
        }
    }

    private fun point(latitude: Double, longitude: Double, altitude: Double, time: Long) =
        FlightTrackPoint(latitude, longitude, altitude, time)

    private fun flight(points: List<FlightTrackPoint>) = ParsedFlight(
        "Lot", "lot.kml", points, points.first().timestampMillis, points.last().timestampMillis,
        0.0, 0.0, 0.0, 20.0, 0.0, 0.0,
    )

    @Test
    fun playbackInterpolatesByTimeAndBanksIntoTurns() {
        // North for 10 s, then east for 10 s, then east again.
        val points = listOf(point(50.0, 19.0, 100.0, 0), point(50.001, 19.0, 200.0, 10_000),
            point(50.001, 19.0016, 200.0, 20_000), point(50.001, 19.0032, 200.0, 30_000))
        // The track spans 30 s, from 0 to 30_000.
        val playback = FlightPlayback(flight(points))
        // 1/6 of 30 s is 5 s, halfway along the first leg. That gives latitude 50.0005 and
        // altitude 150.
        val quarter = playback.frameAt(1.0 / 6.0)
        assertEquals(50.0005, quarter.point.latitude, 1e-9)
        assertEquals(150.0, quarter.point.altitudeMeters, 1e-9)
        assertEquals(5_000L, quarter.elapsedFlightMillis)
        // 0.0005° of latitude is about 55.6 m.
        assertEquals(55.6, quarter.distanceMeters, 0.1)
        // Entering the right turn banks right, capped at 70 degrees; the straight end is flat.
        assertEquals(70f, quarter.bankDegrees, 0f)
        assertEquals(0f, playback.frameAt(1.0).bankDegrees, 0f)
        // A fraction above 1 is held at the end of the flight.
        assertEquals(30_000L, playback.frameAt(2.0).elapsedFlightMillis)
        // Without usable times the fraction spreads over the point indexes.
        val untimed = FlightPlayback(flight(points.map { it.copy(timestampMillis = 0) })).frameAt(0.5)
        assertEquals(1, untimed.sourcePointIndex)
        assertEquals(19.0008, untimed.point.longitude, 1e-9)
    }

    @Test
    fun nearbyPilotsAreInterpolatedHeldOrHiddenAndSelectedById() {
        // The samples are given out of order. By time, they are 0 at 50.002, 5_000 at 50.0 and
        // 20_000 at 50.004.
        val track = NearbyPilotTrack("p1", "Ala", listOf(point(50.0, 19.0, 100.0, 5_000),
            point(50.002, 19.0, 300.0, 0), point(50.004, 19.0, 500.0, 20_000)))
        val playback = NearbyPilotPlayback(track)
        // 2_500 is halfway between the samples at 0 and 5_000, giving latitude 50.001 and altitude
        // 200. The heading is 180 because latitude falls along that leg.
        val between = playback.frameAtTimestamp(2_500)!!
        assertEquals(50.001, between.point.latitude, 1e-9)
        assertEquals(200.0, between.point.altitudeMeters, 1e-9)
        assertEquals(180.0, between.headingDegrees, 1e-6)
        // A 15 s gap is not bridged: the earlier sample is held for 5 s, then hidden.
        assertEquals(5_000L, playback.frameAtTimestamp(10_000)!!.point.timestampMillis)
        assertNull(playback.frameAtTimestamp(12_000))
        // The last sample is also held for 5 s, to 25_000, and hidden from 25_001.
        assertEquals(20_000L, playback.frameAtTimestamp(25_000)!!.point.timestampMillis)
        assertNull(playback.frameAtTimestamp(25_001))
        // A time before the first sample shows nothing.
        assertNull(playback.frameAtTimestamp(-1))

        val other = track.copy(pilotId = "p2")
        // With true, only tracks whose ids are in the set are kept. With false, nothing is
        // returned even though both ids are listed.
        assertEquals(listOf(other), NearbyPilotTrackSelection.select(listOf(track, other), true, setOf("p2")))
        assertTrue(NearbyPilotTrackSelection.select(listOf(track, other), false, setOf("p1", "p2")).isEmpty())
    }

    @Test
    fun altitudeIsProjectedWithClampedScaleAndTilt() {
        // 100 m × 2 = 200 m, × sin 30° = 100 m, at 2.39 m/px on the equator at zoom 16.
        assertEquals(41.9f, AltitudeHeightProjection.pixelsAboveGround(400.0, 300.0, 0.0, 16f, 30f, 2.0), 0.1f)
        // A scale of 9 gives 2.5 times the result for 2, which matches a scale held at 5.
        assertEquals(104.7f, AltitudeHeightProjection.pixelsAboveGround(400.0, 300.0, 0.0, 16f, 30f, 9.0), 0.1f)
        // At 60° latitude a pixel covers half the ground, so the same height doubles.
        assertEquals(83.7f, AltitudeHeightProjection.pixelsAboveGround(400.0, 300.0, 60.0, 16f, 30f, 2.0), 0.1f)
        // With zero tilt the sine is 0, so there is no height.
        assertEquals(0f, AltitudeHeightProjection.pixelsAboveGround(400.0, 300.0, 0.0, 16f, 0f, 2.0), 0f)
        // When the altitude is below the ground reference, the result is 0, not negative.
        assertEquals(0f, AltitudeHeightProjection.pixelsAboveGround(250.0, 300.0, 0.0, 16f, 30f, 2.0), 0f)
    }
}
