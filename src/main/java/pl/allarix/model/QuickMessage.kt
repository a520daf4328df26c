/*
 * A short text from one pilot to another, with send time and sender's app version.
 */
package pl.allarix.model

data class QuickMessage(
    val messageId: String,
    val fromPilotId: String,
    val fromPilotName: String,
    val toPilotId: String,
    val text: String,
    val sentAtMillis: Long,
    val appVersion: String = ""
)
