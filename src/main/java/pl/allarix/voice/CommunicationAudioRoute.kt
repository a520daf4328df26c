/*
 * Keeps Android audio in communication mode while at least one owner holds it, and restores the
 * earlier audio state when the last owner lets go. The first acquire records the current mode,
 * speaker, SCO and communication device, then registers device and recording callbacks on the main
 * looper. ensure applies the route, choosing a Bluetooth headset first, then a wired or USB
 * headset, then the built-in speaker. Device changes and keep-alive failures schedule a delayed
 * call to ensure. Public methods and repair lock the same object monitor.
 */
package pl.allarix.voice

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.livekit.android.audio.AudioHandler

object CommunicationAudioRoute {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A set, so the same owner string acquired twice counts once and is removed by a single
     * release.
     */
    private val owners = HashSet<String>()
    private var manager: AudioManager? = null
    /**
     * The previous* fields are filled only on the first acquire and put back by the final release.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    private var previousSco = false
    private var previousDevice: AudioDeviceInfo? = null
    /**
     * True only when this object started SCO itself, so ensure and release stop only SCO they
     * started.
     */
    private var scoStarted = false
    private var keepAliveFailed = false
    private val keepAlive = BluetoothCommunicationKeepAlive {
        // Failures are handled on the main thread and trigger a delayed route repair.
        main.post {
            synchronized(this) {
                keepAliveFailed = true
                // Repair is scheduled only while someone holds the route; repeated failures can
                // post it more than once.
                if (owners.isNotEmpty()) main.postDelayed(repair, 500)
            }
        }
    }
    /**
     * A repair that runs after the last release does nothing, because owners is empty.
     */
    private val repair = Runnable {
        synchronized(this) {
            if (owners.isNotEmpty()) ensure()
        }
    }

    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = changed()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = changed()
        // A pending repair is removed before a new one is posted, so a burst of device events
        // within 350 ms leads to one ensure.
        private fun changed() { main.removeCallbacks(repair); main.postDelayed(repair, 350) }
    }

    private val recordings = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            // Recording changes are only logged; they never change the route.
            diagnose("recording-change")
        }
    }

    @Synchronized
    fun acquire(context: Context, owner: String) {
        // Only the first owner takes the snapshot and registers callbacks; every acquire still
        // calls ensure.
        if (owners.isEmpty()) {
            val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
            previousMode = audioManager.mode
            previousSpeaker = audioManager.isSpeakerphoneOn
            previousSco = audioManager.isBluetoothScoOn
            previousDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.communicationDevice else null
            audioManager.registerAudioDeviceCallback(devices, main)
            audioManager.registerAudioRecordingCallback(recordings, main)
            manager = audioManager
        }
        owners += owner
        ensure()
    }

    @Synchronized
    fun ensure() {
        val audioManager = manager ?: return
        // The route is left alone while the mode is MODE_IN_CALL.
        if (owners.isEmpty() || audioManager.mode == AudioManager.MODE_IN_CALL) return
        if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val requested = select(audioManager.availableCommunicationDevices)
            // setCommunicationDevice is called only when the chosen id differs from the current
            // one.
            if (requested != null && audioManager.communicationDevice?.id != requested.id) audioManager.setCommunicationDevice(requested)
            requested
        } else {
            @Suppress("DEPRECATION") val requested = select(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList())
            // scoStarted stops SCO from being started again on each ensure. For example, if the
            // headset is removed, the next branch stops SCO and turns the speaker on only if the
            // built-in speaker was chosen.
            if (requested != null && bluetooth(requested) && !audioManager.isBluetoothScoOn && !scoStarted) { audioManager.startBluetoothSco(); audioManager.isBluetoothScoOn = true; scoStarted = true }
            else if (requested != null && !bluetooth(requested)) { if (scoStarted) { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false; scoStarted = false }; audioManager.isSpeakerphoneOn = requested.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            requested
        }
        // After a keep-alive failure it is stopped before the start below; otherwise start is
        // called on every ensure that finds a target.
        if (keepAliveFailed) { keepAlive.stop(); keepAliveFailed = false }
        // When no device matches, the keep-alive is neither started nor stopped.
        target?.let { keepAlive.start(it) }
        Log.i("FindMeAudioRoute", "owners=$owners output=${target?.type} mode=${audioManager.mode}")
        diagnose("ensure")
    }

    @Synchronized
    fun release(owner: String) {
        // An owner that is not held, or a release that leaves other owners, changes nothing.
        if (!owners.remove(owner) || owners.isNotEmpty()) return
        val audioManager = manager ?: return
        // Removing the pending repair stops it from rerouting audio after the state is restored.
        main.removeCallbacks(repair)
        audioManager.unregisterAudioDeviceCallback(devices)
        audioManager.unregisterAudioRecordingCallback(recordings)
        keepAlive.stop()
        // The earlier device is restored only if it is still offered; otherwise the choice is
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) previousDevice?.let { old -> if (audioManager.availableCommunicationDevices.any { it.id == old.id }) audioManager.setCommunicationDevice(old) else audioManager.clearCommunicationDevice() } ?: audioManager.clearCommunicationDevice()
        else {
            if (scoStarted && !previousSco) { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false }
            audioManager.isSpeakerphoneOn = previousSpeaker
        }
        // The earlier mode is not restored while the mode is MODE_IN_CALL.
        if (audioManager.mode != AudioManager.MODE_IN_CALL) audioManager.mode = previousMode
        // With manager set to null, ensure and diagnose return at once until the next acquire.
        scoStarted = false; manager = null; previousDevice = null
    }

    private fun bluetooth(device: AudioDeviceInfo): Boolean =
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    /**
     * Returns null when no Bluetooth, wired, USB or speaker device is listed. For example, a list
     * with only the earpiece yields null, and the route stays as it is.
     */
    private fun select(devices: List<AudioDeviceInfo>): AudioDeviceInfo? =
        devices.firstOrNull { bluetooth(it) }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    /** Verbose diagnostic: which input device/channels Android assigned to recording clients. */
    @Synchronized
    fun diagnose(reason: String) {
        val audioManager = manager ?: return
        // Any exception thrown by the queries is logged by its class name only.
        runCatching {
            val output = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.communicationDevice?.type else null
            VoiceDiagnostics.log("mic-route reason=$reason mode=${audioManager.mode} systemMute=${audioManager.isMicrophoneMute} output=$output owners=${owners.size}")
            audioManager.activeRecordingConfigurations.forEach { configuration ->
                val silenced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) configuration.isClientSilenced else false
                VoiceDiagnostics.log("mic-session id=${configuration.clientAudioSessionId} source=${configuration.clientAudioSource} device=${configuration.audioDevice?.type} clientRate=${configuration.clientFormat.sampleRate} deviceRate=${configuration.format.sampleRate} channels=${configuration.clientFormat.channelCount} silenced=$silenced")
            }
        }.onFailure { VoiceDiagnostics.log("mic-route-unavailable type=${it.javaClass.simpleName}") }
    }

    class GroupHandler(private val context: Context) : AudioHandler {
        /**
         * Each handler instance builds its own owner key, so every group session acquires and
         * releases on its own.
         */
        private val owner = "group:${System.identityHashCode(this)}"
        override fun start() = acquire(context, owner)
        override fun stop() = release(owner)
    }
}
