/*
 * Captures the microphone (a Bluetooth headset when one is given) as 16 kHz mono PCM16 through
 * AudioRecord on a reader thread. Every chunk goes to onPcm, to MediaAudioBus as the pilot's
 * "microphone" source for a video recording, and to VideoCommandRecognizer, which ignores it
 * while no command session runs. start on a running capture only re-targets the device.
 */
package pl.allarix.voice

import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import pl.allarix.media.MediaAudioBus
import pl.allarix.media.VideoCommandRecognizer

class BluetoothVoiceInputCapture(
    private val onPcm: (ByteArray) -> Unit,
    private val onError: (String) -> Unit
) {
    @Volatile private var record: AudioRecord? = null
    private var reader: Thread? = null

    val routedInputType: Int?
        get() = runCatching { record?.routedDevice?.type }.getOrNull()

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(preferredDevice: AudioDeviceInfo?): Boolean {
        val running = record
        if (running != null && reader?.isAlive == true) {
            if (preferredDevice != null && running.preferredDevice?.id != preferredDevice.id) {
                running.setPreferredDevice(preferredDevice)
            }
            return true
        }
        stop()
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val created = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, CHUNK_BYTES * 4)
            )
        } catch (error: Exception) {
            return false
        }
        try {
            check(created.state == AudioRecord.STATE_INITIALIZED)
            preferredDevice?.let(created::setPreferredDevice)
            created.startRecording()
            check(created.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        } catch (error: Exception) {
            created.release()
            return false
        }
        record = created
        reader = Thread({ read(created) }, "FindMe-voice-capture").also { it.start() }
        return true
    }

    private fun read(source: AudioRecord) {
        val buffer = ByteArray(CHUNK_BYTES)
        while (record === source) {
            val count = source.read(buffer, 0, buffer.size)
            if (record !== source) return
            if (count < 0) {
                onError("Błąd odczytu mikrofonu ($count)")
                return
            }
            if (count == 0) continue
            val chunk = buffer.copyOf(count)
            onPcm(chunk)
            MediaAudioBus.offerLive("microphone", MediaAudioBus.Kind.PILOT, chunk, SAMPLE_RATE)
            VideoCommandRecognizer.offer(chunk)
        }
    }

    @Synchronized
    fun stop() {
        val current = record ?: return
        record = null
        runCatching { current.stop() }
        reader?.takeIf { it !== Thread.currentThread() }?.join(JOIN_MILLIS)
        reader = null
        runCatching { current.release() }
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /** 50 ms of 16 kHz mono PCM16. */
        const val CHUNK_BYTES = 1_600
        const val JOIN_MILLIS = 300L
    }
}
