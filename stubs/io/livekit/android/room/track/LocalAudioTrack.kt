// Stand-in for LiveKit's io.livekit.android.room.track.LocalAudioTrack: captures the microphone (48 kHz mono, 10 ms frames) through AudioRecord.
package io.livekit.android.room.track

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.AudioTrackSink

/**
 * Sinks get the captured frames before the capture post-processor; [onProcessed] gets them after it, as the
 * other participants hear them.
 */
class LocalAudioTrack internal constructor(
    name: String,
    private val processor: AudioProcessorInterface?,
    private val onProcessed: (ByteArray) -> Unit
) : Track(name) {
    private val sinks = CopyOnWriteArraySet<AudioTrackSink>()
    @Volatile private var record: AudioRecord? = null

    fun addSink(sink: AudioTrackSink) {
        sinks += sink
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks -= sink
    }

    @SuppressLint("MissingPermission")
    internal fun start(): Boolean {
        val created = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME_BYTES * 10
            ).also { it.startRecording() }
        }.getOrNull() ?: return false
        if (created.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            created.release()
            return false
        }
        record = created
        processor?.initializeAudioProcessing(SAMPLE_RATE, 1)
        Thread({ capture(created) }, "livekit-standin-mic").start()
        return true
    }

    internal fun stop() {
        val current = record ?: return
        record = null
        runCatching { current.stop() }
        runCatching { current.release() }
    }

    private fun capture(source: AudioRecord) {
        val frame = ByteArray(FRAME_BYTES)
        val floats = ByteBuffer.allocateDirect(FRAMES * 4).order(ByteOrder.nativeOrder())
        while (record === source) {
            var filled = 0
            while (filled < FRAME_BYTES && record === source) {
                val count = source.read(frame, filled, FRAME_BYTES - filled)
                if (count < 0) return
                filled += count
            }
            if (record !== source) return
            val now = System.currentTimeMillis()
            sinks.forEach { it.onData(ByteBuffer.wrap(frame.copyOf()).asReadOnlyBuffer(), 16, SAMPLE_RATE, 1, FRAMES, now) }
            val samples = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
            floats.clear()
            repeat(FRAMES) { floats.putFloat(samples.short.toFloat()) }
            floats.flip()
            if (processor?.isEnabled() == true) processor.processAudio(1, FRAMES, floats)
            val processed = ByteBuffer.allocate(FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            repeat(FRAMES) { index -> processed.putShort(floats.getFloat(index * 4).coerceIn(-32768f, 32767f).toInt().toShort()) }
            // Processed frames go to the room as raw 16-bit PCM in-process; LiveKit instead
            // encodes them with Opus and sends them over WebRTC.
            onProcessed(processed.array())
        }
    }

    internal companion object {
        const val SAMPLE_RATE = 48_000
        const val FRAMES = 480
        const val FRAME_BYTES = FRAMES * 2
    }
}
