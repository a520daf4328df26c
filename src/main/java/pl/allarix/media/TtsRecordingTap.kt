/*
 * Forwards synthesized speech PCM to MediaAudioBus as 16 kHz mono little-endian chunks with stream
 * timestamps. Each id gets its format, then audio arrives. Chunks that arrive before start() are
 * held, and start() anchors the clock and flushes them in order. Each emitted chunk advances that
 * id's clock by its duration. Each Speech's lock serializes start(), audio() and stop(), and
 * stop() or done() drops the id's state.
 */
package pl.allarix.media

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Copies the audio a synthesis engine emits into [MediaAudioBus], stamped in stream time rather
 * than wall-clock time: each chunk follows on from the previous one of the same utterance.
 *
 * Stream clocks are kept per speech id rather than on one shared cursor, since several utterances
 * can be in flight at once.
 */
class TtsRecordingTap(private val owner: String) {

    /**
     * An entry exists only from format() until stop() or done(), so audio for unregistered ids is
     * dropped.
     */
    private val speeches = ConcurrentHashMap<String, Speech>()

    /** Registers the format the coming bytes of [id] are in. */
    fun format(id: String, rate: Int, encoding: Int, channels: Int) {
        // A repeated format() for one id replaces the entry, discarding its pending chunks and
        // clock.
        speeches[id] = Speech(rate, encoding, channels)
    }

    /**
     * The engine is about to emit. Anchors the clock at the current time (once) and flushes
     * whatever audio arrived before this.
     */
    fun start(id: String?) {
        id ?: return
        val speech = speeches[id] ?: return
        synchronized(speech) {
            if (speech.nextUs == 0L) {
                speech.nextUs = SystemClock.elapsedRealtimeNanos() / 1000L
            }
            // Chunks are flushed in arrival order, so the queued audio gets consecutive timestamps
            // from the anchor.
            speech.pending.forEach { emit(id, speech, it) }
            speech.pending.clear()
        }
    }

    fun audio(id: String, pcm: ByteArray) {
        val speech = speeches[id] ?: return
        synchronized(speech) {
            if (speech.nextUs == 0L) {
                // Buffer until start() anchors the clock, but bounded so an engine that never
                // starts cannot grow this without end.
                if (speech.pending.sumOf { it.size } + pcm.size < 8_000_000) {
                    // Copied because the chunk is kept after this call returns.
                    speech.pending.add(pcm.copyOf())
                }
                return
            }
            emit(id, speech, pcm)
        }
    }

    private fun emit(id: String, speech: Speech, pcm: ByteArray) {
        // A speech that stop() or done() retired while this call waited for its lock is dropped.
        if (speeches[id] !== speech) return
        val mono = MediaAudioBus.toMono16k(pcm, speech.rate, speech.channels, speech.encoding)
        // Two bytes per 16-bit sample.
        val bytes = ByteBuffer.allocate(mono.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in mono) bytes.putShort(s)
        MediaAudioBus.offer(
            source = "tts:$owner:$id",
            kind = MediaAudioBus.Kind.APPLICATION,
            pcm = bytes.array(),
            timeUs = speech.nextUs,
        )
        // Advance the clock by the duration of the 16 kHz mono samples just offered.
        speech.nextUs += mono.size * 1_000_000L / AudioTimelineMixer.RATE
    }

    /** Interrupted speech: retire the clock and cancel this source's audio in the recorder. */
    fun stop(id: String?) {
        id ?: return
        // Under the Speech's lock, so no chunk of this id is being offered while it is cancelled.
        synchronized(speeches.remove(id) ?: this) {
            // The key matches the source string built in emit().
            MediaAudioBus.forgetSpeech("tts:$owner:$id")
            VideoAudioRecorder.cancelSource("tts:$owner:$id")
        }
    }

    /** Nothing further can follow, so retire the clock. */
    fun done(id: String?) {
        id ?: return
        speeches.remove(id)
        MediaAudioBus.forgetSpeech("tts:$owner:$id")
    }

    /**
     * nextUs is zero until start() anchors it, and it changes only under this object's lock.
     */
    private data class Speech(
        val rate: Int,
        val encoding: Int,
        val channels: Int,
        val pending: MutableList<ByteArray> = mutableListOf(),
        var nextUs: Long = 0L,
    )
}
