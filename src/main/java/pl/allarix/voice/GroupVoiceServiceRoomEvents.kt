/*
 * Collects a LiveKit room's events and applies each one to service state on the main thread.
 * Subscribed audio tracks get recording sinks and unsubscribed ones lose them. Connects refresh
 * state, audio mode and announcements. Unplanned disconnects and failed connects schedule a
 * reconnect. The sessionGeneration and room checks tie each collector to one session.
 */
package pl.allarix.voice

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

internal suspend fun GroupVoiceService.observeRoomEvents(activeRoom: Room, generation: Int) {
    activeRoom.events.events.collect { event ->
        // Ignore events from a room that belongs to an outdated session
        if (generation != sessionGeneration || room !== activeRoom) return@collect
        // withContext suspends the collector until the handler finishes, so events are handled one
        // at a time and in order.
        withContext(Dispatchers.Main) {
            handleRoomEvent(event, activeRoom)
        }
    }
}

private fun GroupVoiceService.handleRoomEvent(event: RoomEvent, activeRoom: Room) {
    // The safe cast skips non-audio tracks, and on unsubscribe a sink is detached only if one was
    // registered for that track.
    when (event) {
        is RoomEvent.TrackSubscribed -> (event.track as? RemoteAudioTrack)?.let(::attachRecordingSink)
        is RoomEvent.TrackUnsubscribed -> (event.track as? RemoteAudioTrack)?.let { track ->
            remoteRecordingSinks.remove(track)?.let(track::removeSink)
        }
        is RoomEvent.Connected, is RoomEvent.Reconnected -> {
            updateConnectedState(activeRoom, false)
            setAssistantAudioMode(assistantPauseRequested)
            scheduleConnectionAnnouncement()
        }
        is RoomEvent.Reconnecting -> {
            // Reconnecting turns participant-change announcements off and reports the connecting
            // state with the current participant count.
            participantChangeAnnouncementsEnabled = false
            updateState("connecting", "Ponowne łączenie…", GroupVoiceService.participantCount)
        }
        is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected ->
            updateConnectedState(activeRoom, true)
        is RoomEvent.Disconnected -> {
            // No reconnect is scheduled when the service caused the disconnect or the state is
            // already disconnected, and a null error gives a null message.
            if (!intentionalDisconnect && GroupVoiceService.currentState != "disconnected") {
                scheduleReconnect(event.error?.message)
            }
        }
        is RoomEvent.FailedToConnect -> scheduleReconnect(event.error.message)
        else -> Unit
    }
}
