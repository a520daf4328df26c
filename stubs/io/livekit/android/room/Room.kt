// Stand-in for LiveKit's io.livekit.android.room.Room (no WebRTC, no LiveKit server): joins an in-process room of LiveKitStandInServer named by the token.
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

class Room internal constructor(
    context: Context,
    private val audioHandler: AudioHandler?,
    internal val capturePostProcessor: AudioProcessorInterface?
) {
    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<String, RemoteParticipant>()
    private val remoteTracks = HashMap<String, RemoteAudioTrack>()

    val remoteParticipants: Map<String, RemoteParticipant>
        get() = synchronized(LiveKitStandInServer) { LinkedHashMap(remotes) }

    @Volatile internal var roomName: String? = null
        private set
    internal var identity = ""
        private set

    /**
     * Reads identity, name and room from the access token (a JWT whose payload carries sub, name and
     * video.room with roomJoin), then joins that room of the stand-in server.
     */
    suspend fun connect(url: String, token: String) {
        // Only the URL's scheme is checked, and nothing is contacted; LiveKit opens a WebSocket to
        // that URL.
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "Nieprawidłowy adres LiveKit: $url" }
        // The token's claims and expiry are read on the device and its signature is never checked;
        // with LiveKit, the server validates the signed token.
        val payload = runCatching {
            JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrElse { throw IllegalArgumentException("Nieprawidłowy token LiveKit") }
        val grant = payload.optJSONObject("video")
        val name = grant?.optString("room").orEmpty()
        require(grant?.optBoolean("roomJoin") == true && name.isNotBlank()) { "Token nie pozwala dołączyć do pokoju" }
        require(payload.optLong("exp", Long.MAX_VALUE / 1000) * 1000 > System.currentTimeMillis()) { "Token LiveKit wygasł" }
        identity = payload.optString("sub")
        audioHandler?.start()
        roomName = name
        LiveKitStandInServer.join(name, this, RemoteParticipant(identity, payload.optString("name", identity)))
        bus.tryEmit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (leave()) bus.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() {
        leave()
    }

    private fun leave(): Boolean {
        val name = roomName ?: return false
        roomName = null
        localParticipant.releaseMicrophone()
        LiveKitStandInServer.leave(name, this)
        synchronized(LiveKitStandInServer) {
            remotes.clear()
            remoteTracks.clear()
        }
        audioHandler?.stop()
        return true
    }

    internal fun publishAudio(pcm16: ByteArray) {
        roomName?.let { LiveKitStandInServer.forward(it, this, pcm16) }
    }

    /** Server side: the connection was closed without this client asking. */
    internal fun dropped(reason: String) {
        if (leave()) bus.tryEmit(RoomEvent.Disconnected(this, Exception(reason)))
    }

    internal fun participantJoined(participant: RemoteParticipant, announce: Boolean) {
        remotes[participant.identity] = participant
        if (announce) bus.tryEmit(RoomEvent.ParticipantConnected(this, participant))
    }

    internal fun participantLeft(identity: String) {
        val participant = remotes.remove(identity) ?: return
        remoteTracks.remove(identity)?.let { bus.tryEmit(RoomEvent.TrackUnsubscribed(this, it, participant)) }
        bus.tryEmit(RoomEvent.ParticipantDisconnected(this, participant))
    }

    /** Subscribes to a participant's microphone when it first sends audio. */
    internal fun audioFrom(identity: String, pcm16: ByteArray) {
        val track = synchronized(LiveKitStandInServer) {
            val participant = remotes[identity] ?: return
            remoteTracks[identity] ?: RemoteAudioTrack("microphone").also {
                remoteTracks[identity] = it
                bus.tryEmit(RoomEvent.TrackSubscribed(this, it, participant))
            }
        }
        track.deliver(pcm16, 48_000, pcm16.size / 2, System.currentTimeMillis())
    }
}

/**
 * The stand-in's server: rooms by name, each a list of connected clients in join order. Its admin call stands for
 * LiveKit's server API (remove a participant).
 */
object LiveKitStandInServer {
    private val rooms = HashMap<String, MutableList<Pair<Room, RemoteParticipant>>>()

    @Synchronized
    internal fun join(name: String, room: Room, self: RemoteParticipant) {
        val members = rooms.getOrPut(name) { mutableListOf() }
        val replaced = members.filter { it.second.identity == self.identity }
        members.removeAll(replaced)
        replaced.forEach { (old, _) -> old.dropped("Ten sam uczestnik połączył się ponownie") }
        members.forEach { (other, participant) ->
            room.participantJoined(participant, announce = false)
            other.participantJoined(self, announce = true)
        }
        members += room to self
    }

    @Synchronized
    internal fun leave(name: String, room: Room) {
        val members = rooms[name] ?: return
        val self = members.firstOrNull { it.first === room }?.second ?: return
        members.removeAll { it.first === room }
        members.forEach { (other, _) -> other.participantLeft(self.identity) }
        if (members.isEmpty()) rooms.remove(name)
    }

    internal fun forward(name: String, from: Room, pcm16: ByteArray) {
        val members = synchronized(this) { rooms[name]?.toList().orEmpty() }
        val sender = members.firstOrNull { it.first === from }?.second ?: return
        members.filter { it.first !== from }.forEach { (other, _) -> other.audioFrom(sender.identity, pcm16) }
    }

    /** Identities in the room, in join order. */
    @Synchronized
    fun participants(roomName: String): List<String> = rooms[roomName].orEmpty().map { it.second.identity }

    fun removeParticipant(roomName: String, identity: String) {
        val room = synchronized(this) { rooms[roomName]?.firstOrNull { it.second.identity == identity }?.first } ?: return
        room.dropped("Usunięto z pokoju")
    }
}
