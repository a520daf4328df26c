// Stand-in for LiveKit's io.livekit.android.audio.AudioHandler (LiveKit needs native WebRTC): started when a room connects, stopped when it leaves.
package io.livekit.android.audio

interface AudioHandler {
    fun start()
    fun stop()
}
