/*
 * Keeps per-source level statistics of 16-bit mono microphone PCM: chunks, duration, RMS, peak,
 * clipped samples and silent chunks. finish logs a source's summary through VoiceDiagnostics;
 * a source that is never finished is summarized and restarted after every 30 s of audio. It is
 * called from audio threads, so it only locks for the few additions and never throws.
 */
package pl.allarix.voice

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

object MicrophoneDiagnostics {
    private const val SUMMARY_SECONDS = 30L
    private const val SILENT_PEAK = 64
    private const val CLIPPED_LEVEL = 32_000

    private class Stats {
        var chunks = 0L
        var samples = 0L
        var sumSquares = 0.0
        var peak = 0
        var clipped = 0L
        var silentChunks = 0L
    }

    private val stats = HashMap<String, Stats>()

    fun reset(source: String) {
        synchronized(stats) { stats[source] = Stats() }
    }

    fun offer(source: String, pcm16: ByteArray, sampleRate: Int) {
        runCatching {
            val count = pcm16.size / 2
            if (count == 0 || sampleRate <= 0) return
            var sumSquares = 0.0
            var peak = 0
            var clipped = 0
            for (index in 0 until count) {
                val sample = ((pcm16[2 * index].toInt() and 0xff) or (pcm16[2 * index + 1].toInt() shl 8)).toShort().toInt()
                sumSquares += sample.toDouble() * sample
                val level = abs(sample)
                if (level > peak) peak = level
                if (level >= CLIPPED_LEVEL) clipped++
            }
            val summary = synchronized(stats) {
                val entry = stats.getOrPut(source, ::Stats)
                entry.chunks++
                entry.samples += count
                entry.sumSquares += sumSquares
                entry.peak = maxOf(entry.peak, peak)
                entry.clipped += clipped
                if (peak < SILENT_PEAK) entry.silentChunks++
                if (entry.samples >= sampleRate * SUMMARY_SECONDS) {
                    stats[source] = Stats()
                    summary(source, entry, sampleRate)
                } else {
                    null
                }
            }
            summary?.let(VoiceDiagnostics::log)
        }
    }

    fun finish(source: String, sampleRate: Int) {
        runCatching {
            val entry = synchronized(stats) { stats.remove(source) } ?: return
            VoiceDiagnostics.log(summary(source, entry, sampleRate))
        }
    }

    private fun summary(source: String, entry: Stats, sampleRate: Int): String {
        val rms = if (entry.samples > 0) sqrt(entry.sumSquares / entry.samples).roundToInt() else 0
        val seconds = if (sampleRate > 0) entry.samples.toDouble() / sampleRate else 0.0
        return "mic-stats source=$source chunks=${entry.chunks} seconds=${"%.1f".format(java.util.Locale.ROOT, seconds)} " +
            "rms=$rms peak=${entry.peak} clipped=${entry.clipped} silentChunks=${entry.silentChunks}"
    }
}
