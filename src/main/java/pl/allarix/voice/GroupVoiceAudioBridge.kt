/*
 * Passes non-empty PCM16 frames to the current consumer, if any, and records when the last frame
 * arrived, on the elapsed-realtime clock.
 */
package pl.allarix.voice

import android.os.SystemClock

object GroupVoiceAudioBridge {
    @Volatile private var consumer: ((ByteArray) -> Unit)? = null
    @Volatile var lastFrameAtMillis: Long = 0L
        private set
    fun setConsumer(value: ((ByteArray) -> Unit)?) { consumer = value }
    fun offer(pcm16: ByteArray) { if (pcm16.isNotEmpty()) { lastFrameAtMillis = SystemClock.elapsedRealtime(); consumer?.invoke(pcm16) } }
}
