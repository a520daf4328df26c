/*
 * Tracks an inactivity deadline for an open camera. opened() arms it, while interacted() and busy
 * changes push it timeoutMs later. expired() and remaining() check it against the caller's clock,
 * and closed() disables it until the next opened().
 */
package pl.allarix.media

/** Pure idle-timeout logic; callers supply a monotonic clock in milliseconds. */
class CameraIdleTimeout(private val timeoutMs: Long = 30_000L) {
    private var deadline = 0L
    private var enabled = false
    private var busy = false

    fun opened(now: Long) {
        enabled = true
        busy = false
        // Opened at 1,000 with the default timeout, the deadline is 31,000.
        deadline = now + timeoutMs
    }

    fun interacted(now: Long) {
        if (enabled) deadline = now + timeoutMs
    }

    /** Busy states never expire; every change of the busy state starts a fresh countdown. */
    fun setBusy(now: Long, value: Boolean) {
        if (!enabled || value == busy) return
        busy = value
        deadline = now + timeoutMs
    }

    fun remaining(now: Long): Long =
        if (!enabled || busy) Long.MAX_VALUE else (deadline - now).coerceAtLeast(0)

    fun expired(now: Long): Boolean = enabled && !busy && now >= deadline

    fun closed() { enabled = false }
}
