// Stand-in for LiveKit's io.livekit.android.room.participant LocalParticipant and RemoteParticipant.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track

class RemoteParticipant internal constructor(val identity: String, val name: String)

class LocalParticipant internal constructor(private val room: Room) {
    @Volatile private var microphone: LocalAudioTrack? = null

    /** Starts or stops the microphone track and publishes it to the room's other participants. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled == (microphone != null)) return true
        if (!enabled) {
            releaseMicrophone()
            return true
        }
        val track = LocalAudioTrack("microphone", room.capturePostProcessor) { pcm -> room.publishAudio(pcm) }
        if (!track.start()) return false
        microphone = track
        return true
    }

    /**
     * Builds a new publication on every call; LiveKit returns the publication it stored when the
     * microphone was published.
     */
    fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        microphone?.takeIf { source == Track.Source.MICROPHONE }?.let { LocalTrackPublication(it) }

    internal fun releaseMicrophone() {
        microphone?.stop()
        microphone = null
    }
}
