/*
 * Judges voice input stalled once the start is older than maximumGapMillis and any of the frame,
 * processed or processed-capture times has lagged longer than that gap. Each timestamp is floored
 * at the start time.
 */
package pl.allarix.voice

object VoiceInputHealthPolicy {
    fun isStalled(
        nowMillis: Long,
        startedAtMillis: Long,
        lastFrameAtMillis: Long,
        lastProcessedAtMillis: Long,
        maximumGapMillis: Long = 5_000L,
        lastProcessedCapturedAtMillis: Long = lastProcessedAtMillis
    ): Boolean {
        // A start of zero or less means not started. For example, start 1000, now 7000 and last
        // processed 1500 give 5500, above 5000, so the result is stalled.
        if (startedAtMillis <= 0L || nowMillis - startedAtMillis <= maximumGapMillis) return false
        return nowMillis - maxOf(startedAtMillis, lastFrameAtMillis) > maximumGapMillis ||
            nowMillis - maxOf(startedAtMillis, lastProcessedAtMillis) > maximumGapMillis ||
            nowMillis - maxOf(startedAtMillis, lastProcessedCapturedAtMillis) > maximumGapMillis
    }
}
