/*
 * Watches whether the pilot's microphone audio keeps reaching a video recording. received stamps
 * each pilot frame on the bus thread, warning tells the UI when the sound has been missing for
 * too long, and report sums up the gaps for the recording's diagnostics. All times are
 * elapsedRealtime in microseconds.
 */
package pl.allarix.media

import java.util.concurrent.atomic.AtomicLong

internal class PilotAudioHealth(private val enabled: Boolean, private val startUs: Long) {
    /** Zero until the first pilot frame arrives. */
    private val lastUs = AtomicLong(0L)
    private val gaps = AtomicLong(0L)
    private val longestGapUs = AtomicLong(0L)

    fun received(nowUs: Long) {
        val previous = lastUs.getAndSet(nowUs)
        // The wait before the first frame counts as a gap too.
        val gap = nowUs - if (previous == 0L) startUs else previous
        if (gap > GAP_US) gaps.incrementAndGet()
        longestGapUs.accumulateAndGet(gap, ::maxOf)
    }

    fun warning(nowUs: Long): String? {
        if (!enabled) return null
        val last = lastUs.get()
        // The microphone gets a grace period to start; after it, silence longer than GAP_US warns.
        val silentSinceUs = if (last == 0L) startUs + GRACE_US - GAP_US else last
        return if (nowUs - silentSinceUs > GAP_US) "Brak dźwięku z mikrofonu — film nagrywa się dalej" else null
    }

    val report: String
        get() {
            if (!enabled) return "pilotHealth=disabled"
            val last = lastUs.get()
            return "pilotHealth=enabled; pilotFrameSeen=${last != 0L}; pilotGaps=${gaps.get()}; " +
                "longestGapMs=${longestGapUs.get() / 1_000}"
        }

    private companion object {
        const val GRACE_US = 4_000_000L
        const val GAP_US = 2_000_000L
    }
}
