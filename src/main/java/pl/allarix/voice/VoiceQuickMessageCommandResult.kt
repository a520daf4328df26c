/*
 * Outcome of a voice quick-message command: not applicable, rejected with a reply, or ready to
 * send.
 */
package pl.allarix.voice

import pl.allarix.model.PilotPosition

sealed class VoiceQuickMessageCommandResult {
    object NotApplicable : VoiceQuickMessageCommandResult()

    data class Ready(
        val pilot: PilotPosition,
        val text: String
    ) : VoiceQuickMessageCommandResult()

    data class Rejected(val response: String) : VoiceQuickMessageCommandResult()
}
