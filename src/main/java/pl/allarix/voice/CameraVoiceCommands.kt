/*
 * Recognizes the camera commands of the voice help. The input is already normalized (lowercase
 * ASCII, single spaces, wake phrase removed) and must be the whole command, because camera
 * commands are checked before every other voice command.
 */
package pl.allarix.voice

object CameraVoiceCommands {
    private val commands = mapOf(
        "zdjecie" to CameraVoiceCommand.PHOTO,
        "zrob zdjecie" to CameraVoiceCommand.PHOTO,
        "film" to CameraVoiceCommand.START_VIDEO,
        "nagraj film" to CameraVoiceCommand.START_VIDEO,
        "nagrywaj" to CameraVoiceCommand.START_VIDEO,
        "rejestruj" to CameraVoiceCommand.START_VIDEO,
        "stop" to CameraVoiceCommand.STOP,
        "skoncz nagrywac" to CameraVoiceCommand.STOP,
        "przestan nagrywac" to CameraVoiceCommand.STOP,
        "zatrzymaj" to CameraVoiceCommand.STOP,
        "kamera" to CameraVoiceCommand.OPEN_PREVIEW,
        "aparat" to CameraVoiceCommand.OPEN_PREVIEW,
        "mapa" to CameraVoiceCommand.CLOSE_PREVIEW,
        "seria" to CameraVoiceCommand.PHOTO_SERIES,
        "zrob kilka zdjec" to CameraVoiceCommand.PHOTO_SERIES,
        "przelacz kamere" to CameraVoiceCommand.SWITCH_LENS,
        "przod" to CameraVoiceCommand.FRONT_LENS,
        "kamera przod" to CameraVoiceCommand.FRONT_LENS,
        "tyl" to CameraVoiceCommand.BACK_LENS,
        "kamera tyl" to CameraVoiceCommand.BACK_LENS
    )

    fun parse(normalized: String): CameraVoiceCommand? = commands[normalized]
}
