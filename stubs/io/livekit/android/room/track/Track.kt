// Stand-in for LiveKit's io.livekit.android.room.track Track, RemoteAudioTrack and LocalTrackPublication: audio tracks that hand PCM frames to their sinks.
package io.livekit.android.room.track

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.AudioTrackSink

abstract class Track(val name: String) {
    enum class Source { MICROPHONE }
}

/** A track of another participant; the stand-in has no loudspeaker, so the volume has no effect. */
class RemoteAudioTrack(name: String) : Track(name) {
    private val sinks = CopyOnWriteArraySet<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) {
        sinks += sink
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks -= sink
    }

    fun setVolume(volume: Double) = Unit

    internal fun deliver(pcm16: ByteArray, sampleRate: Int, frames: Int, timestampMs: Long) {
        sinks.forEach { it.onData(ByteBuffer.wrap(pcm16).asReadOnlyBuffer(), 16, sampleRate, 1, frames, timestampMs) }
    }
}

class LocalTrackPublication(val track: Track?)
