// Stand-in for LiveKit's io.livekit.android.audio.AudioProcessorOptions: the capture post-processor run on the local microphone.
package io.livekit.android.audio

class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)
