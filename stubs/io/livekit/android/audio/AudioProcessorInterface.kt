// Stand-in for LiveKit's io.livekit.android.audio.AudioProcessorInterface: the capture post-processor the stand-in room runs on each 10 ms microphone frame.
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}
