/*
 * Handles the steps of a group room connection, each checked against sessionGeneration so a room
 * from a superseded session is dropped or ignored. attachRoom stores the room and starts
 * collecting its events. markGroupActive throws unless that same room is stored.
 * finishConnectedRoom applies audio mode, state and the announcement.
 */
package pl.allarix.voice

import io.livekit.android.room.Room
import pl.allarix.media.MediaAudioBus

internal fun GroupVoiceService.reportRequestError(error: Throwable) {
    scheduleReconnect(error.message)
}

internal fun GroupVoiceService.attachRoom(newRoom: Room, generation: Int) {
    // A newer session started while connecting; drop this room
    if (generation != sessionGeneration) {
        newRoom.disconnect()
        return
    }
    room = newRoom
    collectRoomEvents(newRoom, generation)
}

internal fun GroupVoiceService.markGroupActive(newRoom: Room, generation: Int) {
    // Throws IllegalStateException if the session moved on or a different room is attached.
    check(generation == sessionGeneration && room === newRoom) { "Nieaktualne połączenie grupowe" }
    MediaAudioBus.groupActive = true
    notifyVoiceNavigationGroupAudio(true)
}

internal fun GroupVoiceService.finishConnectedRoom(newRoom: Room, generation: Int) {
    if (generation != sessionGeneration || room !== newRoom) return
    setAssistantAudioMode(assistantPauseRequested)
    updateConnectedState(newRoom)
    scheduleConnectionAnnouncement()
}

internal fun GroupVoiceService.reconnectRoom(generation: Int) {
    // The flag is raised only while releaseRoom runs, so a Disconnected handler that sees it then
    // skips scheduleReconnect.
    intentionalDisconnect = true
    releaseRoom()
    intentionalDisconnect = false
    requestConnection(generation)
}
