/*
 * Checks that a FlightRecorder's KML output reads back through FlightKmlParser with the same
 * title, points, distance and nearby tracks. It also checks that an unfinished recording can be
 * rebuilt from its checkpoint journal. A stub MediaStore downloads provider is registered before
 * each test so finish() has a place to write.
 */
package pl.allarix.recording

import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.stubs.MediaStoreDownloadsProvider
import pl.allarix.summary.FlightKmlParser

@RunWith(RobolectricTestRunner::class)
class FlightRecorderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val start = 1_700_000_000_000L

    @Before
    fun registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Latitude is 52.0 + index × 0.001 and the time is start + index seconds, so fix(2) is 52.002
     * at start + 2_000.
     */
    private fun fix(index: Int, altitude: Double = 300.0 + index) =
        GeoPosition(52.0 + index * 0.001, 21.0, altitude, 10.0, 0.0, 5.0, start + index * 1_000L)

    /**
     * The angle brackets in the name must be escaped in the KML; the name read back at the end
     * checks this.
     */
    private fun pilot(id: String, time: Long) = PilotPosition(
        id, "Pilot <$id>", GeoPosition(52.0, 21.01, 400.0, 9.0, 90.0, 5.0, time), PilotStatus.FLYING
    )

    @Test
    fun kmlWrittenByRecorderIsReadBackByParser() {
        val recorder = FlightRecorder.create(context, "Jan", start)
        recorder.add(fix(0))
        recorder.add(fix(1, altitude = Double.NaN))
        recorder.add(fix(2))
        // The expected points are 52.0, 52.002 and 52.003. Neither the NaN-altitude fix(1) nor the
        // repeat of fix(1) after fix(2) appears in the file.
        recorder.add(fix(1))
        recorder.add(fix(3))
        // The same packet comes with every own fix until a newer one arrives.
        recorder.addNearbyPilots(listOf(pilot("b", start + 500)))
        recorder.addNearbyPilots(listOf(pilot("b", start + 500)))
        // Only two nearby samples are expected, start + 500 once and start + 2_500.
        recorder.addNearbyPilots(listOf(pilot("b", start + 2_500)))

        val summary = recorder.finish(start + 4_000)!!

        assertTrue(summary.fileName.endsWith(".kml"))
        // A finished recording leaves no checkpoint to restore.
        assertNull(FlightRecordingCheckpointStore(context).restore())
        val flight = FlightKmlParser.parse(context.contentResolver, Uri.parse(summary.fileUri))
        assertEquals(summary.title, flight.title)
        assertEquals(listOf(52.0, 52.002, 52.003), flight.points.map { it.latitude })
        assertEquals(listOf(start, start + 2_000, start + 3_000), flight.points.map { it.timestampMillis })
        // The distance in the summary matches what the parser computes from the file, within 1 cm.
        assertEquals(summary.distanceMeters, flight.distanceMeters, 0.01)
        val nearby = flight.nearbyPilotTracks.single()
        assertEquals("b" to "Pilot <b>", nearby.pilotId to nearby.pilotName)
        assertEquals(listOf(start + 500, start + 2_500), nearby.points.map { it.timestampMillis })
    }

    @Test
    fun interruptedRecordingIsRestoredFromItsJournal() {
        val recorder = FlightRecorder.create(context, "Jan", start)
        recorder.add(fix(0))
        recorder.add(fix(1))
        recorder.addNearbyPilots(listOf(pilot("b", start + 500)))

        // The first recorder is never finished, so restore rebuilds it from the journal with its
        // start time and last fix time.
        val restored = FlightRecorder.restore(context)!!
        assertEquals(start, restored.startedAtMillis)
        assertEquals(start + 1_000, restored.lastPositionTimestampMillis)
        // This packet is already in the journal, and the final count of one nearby point shows it
        // is not added twice.
        restored.addNearbyPilots(listOf(pilot("b", start + 500)))
        restored.add(fix(2))
        val summary = restored.finish(restored.lastPositionTimestampMillis)!!
        val flight = FlightKmlParser.parse(context.contentResolver, Uri.parse(summary.fileUri))
        assertEquals(3, flight.points.size)
        assertEquals(1, flight.nearbyPilotTracks.single().points.size)

        val tooShort = FlightRecorder.create(context, "Jan", start)
        tooShort.add(fix(0))
        // A single fix is too short to give a summary. Finishing also clears the journal, so
        // nothing is left to restore.
        assertNull(tooShort.finish(start + 1_000))
        assertNull(FlightRecorder.restore(context))
    }
}
