// Stand-in for LiveKit's io.livekit.android.events.RoomEvent: the room events the stand-in Room reports.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track

/**
 * Only nine of LiveKit's room events exist here; the library has more, such as
 * ActiveSpeakersChanged.
 */
sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
}
