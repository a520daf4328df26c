/*
 * Keeps a Bluetooth communication route alive by looping a silent voice-communication track on
 * the chosen headset, since the SCO link idles and Android drops communication mode when nothing
 * plays. Other outputs need no keep-alive, so start stops it for them. onFailure is called when
 * the track cannot start or is routed away from the headset.
 */
package pl.allarix.voice

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Build

class BluetoothCommunicationKeepAlive(private val onFailure: () -> Unit) {
    private var track: AudioTrack? = null
    private var deviceId: Int? = null

    private val routing = AudioRouting.OnRoutingChangedListener { routed ->
        if (routed === track && routed.routedDevice?.id.let { it != null && it != deviceId }) onFailure()
    }

    @Synchronized
    fun start(device: AudioDeviceInfo) {
        if (!bluetooth(device)) {
            stop()
            return
        }
        if (track != null && deviceId == device.id) return
        stop()
        try {
            val silence = ByteArray(SAMPLE_RATE / 5 * 2)
            val created = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(silence.size)
                .build()
            track = created
            deviceId = device.id
            created.write(silence, 0, silence.size)
            created.setLoopPoints(0, silence.size / 2, -1)
            created.setPreferredDevice(device)
            created.addOnRoutingChangedListener(routing, null)
            created.play()
        } catch (error: Exception) {
            stop()
            onFailure()
        }
    }

    @Synchronized
    fun stop() {
        val current = track ?: return
        track = null
        deviceId = null
        runCatching { current.removeOnRoutingChangedListener(routing) }
        runCatching { current.stop() }
        runCatching { current.release() }
    }

    private fun bluetooth(device: AudioDeviceInfo): Boolean =
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
