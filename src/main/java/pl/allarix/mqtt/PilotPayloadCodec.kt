/*
 * The app's MQTT wire format: one UTF-8 JSON object per publish, its "type" saying whether it is a
 * position, a quick message, an acknowledgement or a live-map visibility change. Position fields
 * use the names of the remote-pilot cache in SettingsStore. decode also reads a JSON array of such
 * objects, never throws, skips entries it cannot read, ignores visibility changes and stamps
 * decoded pilots with the local receive time.
 */
package pl.allarix.mqtt

import org.json.JSONArray
import org.json.JSONObject
import pl.allarix.model.PilotPosition
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck
import pl.allarix.persistence.pilotFromJson

object PilotPayloadCodec {
    private const val TYPE_POSITION = "position"
    private const val TYPE_QUICK_MESSAGE = "quickMessage"
    private const val TYPE_ACKNOWLEDGEMENT = "quickMessageAck"
    private const val TYPE_LIVE_MAP_VISIBILITY = "liveMapVisibility"

    fun encode(pilot: PilotPosition): ByteArray {
        val position = pilot.position
        return JSONObject()
            .put("type", TYPE_POSITION)
            .put("pilotId", pilot.pilotId)
            .put("pilotName", pilot.pilotName)
            .put("latitude", position.latitude)
            .put("longitude", position.longitude)
            // org.json rejects NaN and infinity, so such values go out as null.
            .put("altitude", finiteOrNull(position.altitudeMeters))
            .put("speed", finiteOrNull(position.speedMetersPerSecond))
            .put("heading", finiteOrNull(position.headingDegrees))
            .put("accuracy", finiteOrNull(position.accuracyMeters))
            .put("timestamp", position.timestampMillis)
            .put("status", pilot.status.name)
            .put("appVersion", pilot.appVersion)
            .put("showOnLiveMap", pilot.showOnLiveMap)
            .toBytes()
    }

    fun encodeQuickMessage(message: QuickMessage): ByteArray = JSONObject()
        .put("type", TYPE_QUICK_MESSAGE)
        .put("messageId", message.messageId)
        .put("fromPilotId", message.fromPilotId)
        .put("fromPilotName", message.fromPilotName)
        .put("toPilotId", message.toPilotId)
        .put("text", message.text)
        .put("sentAt", message.sentAtMillis)
        .put("appVersion", message.appVersion)
        .toBytes()

    fun encodeAcknowledgement(ack: QuickMessageAck): ByteArray = JSONObject()
        .put("type", TYPE_ACKNOWLEDGEMENT)
        .put("messageId", ack.messageId)
        .put("fromPilotId", ack.fromPilotId)
        .put("fromPilotName", ack.fromPilotName)
        .put("toPilotId", ack.toPilotId)
        .put("receivedAt", ack.receivedAtMillis)
        .put("appVersion", ack.appVersion)
        .toBytes()

    fun encodeLiveMapVisibility(pilotId: String, showOnLiveMap: Boolean): ByteArray = JSONObject()
        .put("type", TYPE_LIVE_MAP_VISIBILITY)
        .put("pilotId", pilotId)
        .put("showOnLiveMap", showOnLiveMap)
        .put("timestamp", System.currentTimeMillis())
        .toBytes()

    fun decode(bytes: ByteArray, receivedAtMillis: Long = System.currentTimeMillis()): DecodedMqttPayload =
        runCatching {
            val text = String(bytes, Charsets.UTF_8).trim()
            val items = if (text.startsWith("[")) {
                val array = JSONArray(text)
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            } else {
                listOf(JSONObject(text))
            }
            val pilots = ArrayList<PilotPosition>()
            val quickMessages = ArrayList<QuickMessage>()
            val acknowledgements = ArrayList<QuickMessageAck>()
            items.forEach { item ->
                // One unreadable entry is skipped without losing the others.
                runCatching {
                    when (item.optString("type", TYPE_POSITION)) {
                        TYPE_POSITION -> pilotFromJson(item, receivedAtMillis)?.let(pilots::add)
                        TYPE_QUICK_MESSAGE -> decodeQuickMessage(item)?.let(quickMessages::add)
                        TYPE_ACKNOWLEDGEMENT -> decodeAcknowledgement(item)?.let(acknowledgements::add)
                        else -> Unit
                    }
                }
            }
            DecodedMqttPayload(pilots, quickMessages, acknowledgements)
        }.getOrDefault(DecodedMqttPayload())

    private fun decodeQuickMessage(item: JSONObject): QuickMessage? {
        val messageId = item.optString("messageId").trim()
        val fromPilotId = item.optString("fromPilotId").trim()
        val toPilotId = item.optString("toPilotId").trim()
        val text = item.optString("text").trim().take(80)
        if (messageId.isBlank() || fromPilotId.isBlank() || toPilotId.isBlank() || text.isBlank()) return null
        return QuickMessage(
            messageId = messageId,
            fromPilotId = fromPilotId,
            fromPilotName = item.optString("fromPilotName", "Pilot").take(40),
            toPilotId = toPilotId,
            text = text,
            sentAtMillis = item.optLong("sentAt", 0L),
            appVersion = item.optString("appVersion", "").take(20)
        )
    }

    private fun decodeAcknowledgement(item: JSONObject): QuickMessageAck? {
        val messageId = item.optString("messageId").trim()
        val fromPilotId = item.optString("fromPilotId").trim()
        val toPilotId = item.optString("toPilotId").trim()
        if (messageId.isBlank() || fromPilotId.isBlank() || toPilotId.isBlank()) return null
        return QuickMessageAck(
            messageId = messageId,
            fromPilotId = fromPilotId,
            fromPilotName = item.optString("fromPilotName", "Pilot").take(40),
            toPilotId = toPilotId,
            receivedAtMillis = item.optLong("receivedAt", 0L),
            appVersion = item.optString("appVersion", "").take(20)
        )
    }

    private fun finiteOrNull(value: Double): Any = if (value.isFinite()) value else JSONObject.NULL

    private fun JSONObject.toBytes(): ByteArray = toString().toByteArray(Charsets.UTF_8)
}
