/*
 * Bridges Android Text-to-Speech callbacks into VoiceNavigationService. Every callback first feeds
 * service.recordingTts (start, format, audio chunks, then done or stop). Done, stop and error then
 * post to service.handler, so the finishing logic runs on that handler's thread. The utterance id
 * picks which flow ends: approachUtteranceId takes precedence over activeUtteranceId, and an id
 * matching neither is only recorded.
 */
package pl.allarix.voice

import android.speech.tts.UtteranceProgressListener

/** Forwards Text-to-Speech callbacks to the service's recorder and finishes the approach or spoken-response utterance. */
internal class TtsProgressListener(
    private val service: VoiceNavigationService
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        VoiceDiagnostics.log("tts-start id=$utteranceId")
        service.recordingTts.start(utteranceId)
    }

    override fun onBeginSynthesis(id: String, rate: Int, format: Int, channels: Int) {
        service.recordingTts.format(id, rate, format, channels)
    }

    override fun onAudioAvailable(id: String, audio: ByteArray) {
        service.recordingTts.audio(id, audio)
    }

    override fun onDone(utteranceId: String?) {
        VoiceDiagnostics.log("tts-done id=$utteranceId")
        service.recordingTts.done(utteranceId)
        // Both ids are read inside the posted block, so they are compared when the handler runs,
        // not at callback time.
        service.handler.post {
            when {
                // The null check keeps a null id from ending approach speech, but a null id can
                // still match activeUtteranceId below.
                utteranceId != null && utteranceId == service.approachUtteranceId -> service.finishApproachSpeech()
                utteranceId == service.activeUtteranceId -> service.finishSpokenResponse()
            }
        }
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        service.recordingTts.stop(utteranceId)
        service.handler.post {
            when {
                utteranceId != null && utteranceId == service.approachUtteranceId -> service.finishApproachSpeech()
                utteranceId == service.activeUtteranceId -> service.finishSpokenResponse()
            }
        }
    }

    @Deprecated("Legacy callback required by Android")
    override fun onError(utteranceId: String?) {
        VoiceDiagnostics.log("tts-error id=$utteranceId")
        service.recordingTts.stop(utteranceId)
        service.handler.post {
            when {
                utteranceId != null && utteranceId == service.approachUtteranceId -> service.finishApproachSpeech()
                // Only the active response sends a user-facing tts_error event before finishing; a
                // failed approach utterance finishes silently.
                utteranceId == service.activeUtteranceId -> {
                    service.sendEvent(
                        VoiceNavigationService.EVENT_TTS_ERROR,
                        "Nie udało się odtworzyć rozpoznanego tekstu"
                    )
                    service.finishSpokenResponse()
                }
            }
        }
    }
}
