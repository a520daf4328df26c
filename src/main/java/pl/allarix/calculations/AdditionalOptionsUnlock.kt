/*
 * Latches an unlocked state once ten consecutive taps each land within 2000 ms of the previous
 * one; tap returns true only on that unlocking tap.
 */
package pl.allarix.calculations

class AdditionalOptionsUnlock {
    private var taps = 0
    private var lastTapMillis: Long? = null

    val isUnlocked: Boolean
        get() = unlocked

    private var unlocked = false

    fun tap(elapsedMillis: Long): Boolean {
        if (unlocked) return false

        // A gap over 2000 ms or a negative gap restarts the count at one.
        taps = if (lastTapMillis != null && elapsedMillis - lastTapMillis!! in 0..2_000) taps + 1 else 1
        lastTapMillis = elapsedMillis
        if (taps < 10) return false

        unlocked = true
        return true
    }
}
