/*
 * Hands a spoken camera command to the camera screen that registered itself here. The screen's
 * handler runs on the main thread and returns the reply to speak, or null to keep the generic
 * one; without a registered screen the command is refused with a spoken reason.
 */
package pl.allarix.voice

object CameraVoiceControl {
    @Volatile
    private var handler: ((CameraVoiceCommand) -> String?)? = null

    /** Called by the camera screen while it can take commands; null unregisters it. */
    fun register(handler: ((CameraVoiceCommand) -> String?)?) {
        this.handler = handler
    }

    fun execute(command: CameraVoiceCommand): String? {
        val target = handler ?: return "Kamera nie jest teraz dostępna. Otwórz aplikację na ekranie mapy."
        return target(command)
    }
}
