/*
 * The camera actions a spoken command can ask for; carried by VoiceNavigationAction.ControlCamera.
 */
package pl.allarix.voice

enum class CameraVoiceCommand {
    PHOTO,
    START_VIDEO,
    /** Ends the video recording or the photo series. */
    STOP,
    OPEN_PREVIEW,
    CLOSE_PREVIEW,
    /** Ten photos, one per second. */
    PHOTO_SERIES,
    SWITCH_LENS,
    FRONT_LENS,
    BACK_LENS
}
