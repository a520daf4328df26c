/*
 * Copies each processed microphone frame off LiveKit's audio pipeline. The frame is read as float
 * samples in the 16-bit range and turned into little-endian 16-bit PCM. That PCM goes to the
 * diagnostics recorder and to the media audio bus as live pilot audio, and afterwards the outgoing
 * buffer may be overwritten with zeros.
 */
package pl.allarix.voice

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import pl.allarix.media.MediaAudioBus

class ProcessedPilotAudioTap(
    private val muteOutgoing: () -> Boolean
) : AudioProcessorInterface {
    override fun isEnabled(): Boolean = true
    override fun getName(): String = "FindMe video microphone copy"
    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) = Unit
    override fun resetAudioProcessing(newRate: Int) = Unit

    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        // An unusable frame returns null here, which also skips the silencing below, so such a
        // frame is sent unchanged even when muted.
        val pcm = copyFloatS16(buffer, numFrames) ?: return
        MicrophoneDiagnostics.offer(
            "group-processed",
            pcm,
            numFrames * 100
        )
        MediaAudioBus.offerLive(
            "group-microphone",
            MediaAudioBus.Kind.PILOT,
            pcm,
            numFrames * 100
        )
        // This runs after both offers, so muting changes only what is sent on and never what local
        // consumers received.
        if (muteOutgoing()) {
            silenceOutgoing(buffer, numFrames)
        }
    }

    companion object {
        internal fun silenceOutgoing(buffer: ByteBuffer, frames: Int) {
            // Each float takes 4 bytes, so 480 frames need 1920 remaining bytes. duplicate shares
            // the content but has its own position, so the zeros land in the caller's data without
            // moving its position.
            if (frames <= 0 || frames > 480 || buffer.remaining() < frames * 4) return
            val output = buffer.duplicate().order(ByteOrder.nativeOrder())
            repeat(frames) { output.putFloat(0f) }
        }

        internal fun copyFloatS16(buffer: ByteBuffer, frames: Int): ByteArray? {
            // It accepts 1 to 480 frames and needs 4 bytes per frame, else it returns null. The
            // result has 2 bytes per frame, for example 960 bytes for 480 frames.
            if (frames <= 0 || frames > 480 || buffer.remaining() < frames * 4) return null
            val input = buffer.duplicate().order(ByteOrder.nativeOrder())
            val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            repeat(frames) {
                val sample = input.getFloat()
                pcm.putShort(
                    if (sample.isFinite()) {
                        // For example, 40000.7 clamps to 32767 and -12.6 rounds to -13, while NaN
                        // and infinities become 0.
                        sample.coerceIn(-32768f, 32767f)
                            .roundToInt().toShort()
                    } else {
                        0
                    }
                )
            }
            return pcm.array()
        }
    }
}
