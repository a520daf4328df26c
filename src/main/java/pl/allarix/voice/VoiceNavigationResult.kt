/*
 * Bundles the spoken reply with an optional selected place and an action.
 */
package pl.allarix.voice

data class VoiceNavigationResult(
    val response: String,
    val selectedPlaceId: String? = null,
    val action: VoiceNavigationAction = VoiceNavigationAction.None
)
