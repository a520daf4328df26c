/*
 * Copies each decoded audio buffer from one remote track into MediaAudioBus as live REMOTE audio,
 * but only while remote recording and group audibility are both on.
 */
package pl.allarix.voice

import io.livekit.android.room.track.RemoteAudioTrack
import java.nio.ByteBuffer
import livekit.org.webrtc.AudioTrackSink
import pl.allarix.media.MediaAudioBus

internal class RemoteRecordingSink(private val track: RemoteAudioTrack) : AudioTrackSink {
    override fun onData(data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int, timestamp: Long) {
        if (!MediaAudioBus.remoteRecording || !MediaAudioBus.groupAudible) return
        val bytesPerSample = bits / 8
        // Copy only the bytes covered by the reported frames
        val size = minOf(data.remaining().toLong(), frames.toLong() * channels * bytesPerSample).toInt()
        if (size <= 0) return
        val bytes = ByteArray(size)
        // duplicate() leaves the caller's buffer position untouched.
        data.duplicate().get(bytes)
        // The identity hash gives each track its own key, and any depth other than 32 bits is
        // passed on as 2 bytes.
        MediaAudioBus.offerLive(
            "remote:${System.identityHashCode(track)}",
            MediaAudioBus.Kind.REMOTE,
            bytes,
            rate,
            channels,
            if (bits == 32) 4 else 2,
        )
    }
}
