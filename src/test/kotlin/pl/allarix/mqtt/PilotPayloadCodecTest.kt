/*
 * Round-trips each MQTT payload kind through PilotPayloadCodec: pilot positions, quick messages,
 * acknowledgements and live-map visibility. It also feeds malformed bytes and invalid entries to
 * decode, which must return an empty DecodedMqttPayload rather than throw.
 */
package pl.allarix.mqtt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.allarix.model.GeoPosition
import pl.allarix.model.PilotPosition
import pl.allarix.model.PilotStatus
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck

class PilotPayloadCodecTest {
    /**
     * The fixture has NaN altitude and showOnLiveMap false, so the round trip goes through the
     * path where altitude is sent as null.
     */
    private val pilot = PilotPosition(
        pilotId = "p-1",
        pilotName = "Ala",
        position = GeoPosition(52.1, 21.2, Double.NaN, 9.5, 270.0, 4.0, 1_000L),
        status = PilotStatus.FLYING,
        appVersion = "4.05",
        showOnLiveMap = false
    )

    @Test
    fun eachMessageTypeRoundTrips() {
        val decodedPilot = PilotPayloadCodec.decode(PilotPayloadCodec.encode(pilot), receivedAtMillis = 5_000L).pilots.single()
        // NaN altitude travels as null and comes back NaN; the receive time is the local one.
        assertTrue(decodedPilot.position.altitudeMeters.isNaN())
        // NaN never equals NaN, so both sides set altitude to 0.0 before comparing. The expected
        // copy also takes receivedAtMillis 5_000 from the decode argument, not from the payload.
        assertEquals(pilot.copy(position = pilot.position.copy(altitudeMeters = 0.0), receivedAtMillis = 5_000L),
            decodedPilot.copy(position = decodedPilot.position.copy(altitudeMeters = 0.0)))

        val message = QuickMessage("m-1", "p-1", "Ala", "p-2", "Ląduję", 2_000L, "4.05")
        assertEquals(listOf(message), PilotPayloadCodec.decode(PilotPayloadCodec.encodeQuickMessage(message)).quickMessages)

        val ack = QuickMessageAck("m-1", "p-2", "Ola", "p-1", 3_000L, "4.05")
        assertEquals(listOf(ack), PilotPayloadCodec.decode(PilotPayloadCodec.encodeAcknowledgement(ack)).acknowledgements)

        // Visibility changes are for the web map only and yield nothing in the app.
        assertEquals(DecodedMqttPayload(), PilotPayloadCodec.decode(PilotPayloadCodec.encodeLiveMapVisibility("p-1", false)))
    }

    @Test
    fun unreadablePayloadsAndEntriesAreSkipped() {
        // Every input here must decode to nothing: empty bytes, truncated JSON, JSON null, an
        // array of numbers, non-text bytes, a quick message lacking its fields, and a pilot whose
        // latitude 95 lies outside ±90.
        listOf("", "{", "null", "[1,2]", "\u0000\u00ff", """{"type":"quickMessage","messageId":"m"}""",
            """{"pilotId":"x","latitude":95,"longitude":0}""").forEach {
            assertEquals(it, DecodedMqttPayload(), PilotPayloadCodec.decode(it.toByteArray()))
        }
        // One entry with a blank pilotId is dropped while its sibling survives. An unrecognised
        // status string maps to UNKNOWN instead of rejecting the entry.
        val mixed = """[{"pilotId":"","latitude":1,"longitude":1},{"pilotId":"b","latitude":1,"longitude":2,"status":"ODD"}]"""
        val decoded = PilotPayloadCodec.decode(mixed.toByteArray()).pilots.single()
        assertEquals("b", decoded.pilotId)
        assertEquals(PilotStatus.UNKNOWN, decoded.status)
    }
}
