/*
 * Immutable record of one pilot acknowledging receipt of a quick message.
 */
package pl.allarix.model

data class QuickMessageAck(
    val messageId: String,
    val fromPilotId: String,
    val fromPilotName: String,
    val toPilotId: String,
    val receivedAtMillis: Long,
    val appVersion: String = ""
)
