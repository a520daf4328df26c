// Stand-in for LiveKit's io.livekit.android.events.EventListenable: a flow of a room's events.
package io.livekit.android.events

import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}
