/*
 * Groups what one decoded MQTT payload yielded: pilot positions, quick messages and
 * acknowledgements, each empty by default.
 */
package pl.allarix.mqtt

import pl.allarix.model.PilotPosition
import pl.allarix.model.QuickMessage
import pl.allarix.model.QuickMessageAck

data class DecodedMqttPayload(
    val pilots: List<PilotPosition> = emptyList(),
    val quickMessages: List<QuickMessage> = emptyList(),
    val acknowledgements: List<QuickMessageAck> = emptyList()
)
