// Stand-in for LiveKit's livekit.org.webrtc.AudioTrackSink: receives the PCM frames of one audio track.
package livekit.org.webrtc

import java.nio.ByteBuffer

fun interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long
    )
}
