/*
 * Closed set of app changes a voice command can request, from view, scale and warning toggles to
 * joining or leaving a group and camera control. None means the command needs no action.
 */
package pl.allarix.voice

import pl.allarix.model.RadarScale
import pl.allarix.model.ViewMode

sealed interface VoiceNavigationAction {
    data object None : VoiceNavigationAction
    data class SetViewMode(val mode: ViewMode) : VoiceNavigationAction
    data class SetMapScale(val scale: RadarScale) : VoiceNavigationAction
    data class SetPilotWarningsEnabled(val enabled: Boolean) : VoiceNavigationAction
    data class SetApproachVoiceEnabled(val enabled: Boolean) : VoiceNavigationAction
    data class JoinGroup(
        val groupName: String,
        val pilotId: String,
        val pilotName: String
    ) : VoiceNavigationAction
    data object DisconnectGroup : VoiceNavigationAction
    data class ControlCamera(val command: CameraVoiceCommand) : VoiceNavigationAction
}
