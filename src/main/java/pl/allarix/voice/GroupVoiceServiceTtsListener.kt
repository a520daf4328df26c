/*
 * Passes text-to-speech progress callbacks to the service's recordingTts by utterance id, so
 * synthesized audio and its format reach it as the engine produces them.
 */
package pl.allarix.voice

import android.speech.tts.UtteranceProgressListener

internal class GroupVoiceServiceTtsListener(private val service: GroupVoiceService) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        service.recordingTts.start(utteranceId)
    }

    override fun onBeginSynthesis(id: String, rate: Int, format: Int, channels: Int) {
        service.recordingTts.format(id, rate, format, channels)
    }

    override fun onAudioAvailable(id: String, audio: ByteArray) {
        service.recordingTts.audio(id, audio)
    }

    override fun onStop(id: String?, interrupted: Boolean) {
        service.recordingTts.stop(id)
    }

    override fun onDone(utteranceId: String?) {
        service.recordingTts.done(utteranceId)
        // The engine calls these methods off the main thread, so finishing the announcement is
        // posted to the main handler.
        service.mainHandler.post(service::finishLocalGroupAnnouncement)
    }

    @Deprecated("Legacy callback required by Android")
    override fun onError(utteranceId: String?) {
        // An error ends the utterance in recordingTts the same way an interruption does.
        service.recordingTts.stop(utteranceId)
        service.mainHandler.post(service::finishLocalGroupAnnouncement)
    }
}
