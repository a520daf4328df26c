// Stand-in for LiveKit's io.livekit.android.LiveKit, RoomOptions, LiveKitOverrides and AudioOptions: creates a stand-in Room.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room

object LiveKit {
    /**
     * The options argument is ignored here; LiveKit's create applies RoomOptions as the new room's
     * defaults.
     */
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides()
    ): Room = Room(
        appContext.applicationContext,
        overrides.audioOptions?.audioHandler,
        overrides.audioOptions?.audioProcessorOptions?.capturePostProcessor
    )
}

class RoomOptions

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(
    val audioHandler: AudioHandler? = null,
    val audioProcessorOptions: AudioProcessorOptions? = null
)
