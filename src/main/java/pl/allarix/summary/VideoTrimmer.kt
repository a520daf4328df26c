/*
 * Produces an MP4 holding only the final part of a recording by copying encoded video samples
 * without re-encoding them. keepLast reads the duration with a metadata retriever and copies the
 * whole file when it is short enough. Otherwise it seeks an extractor near the cut point and
 * streams the samples into a muxer. The native objects are released whether the copy succeeds or
 * fails.
 */
package pl.allarix.summary

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Zachowuje tylko ostatni fragment nagrania o zadanej długości
 * (sama ścieżka obrazu).
 */
object VideoTrimmer {
    /**
     * Smallest read buffer; a larger maximum input size declared by the track replaces it.
     */
    private const val DEFAULT_BUFFER_SIZE = 2 * 1024 * 1024

    fun keepLast(source: File, destination: File, requestedDurationMillis: Long): File {
        // When the metadata has no usable duration, the requested length is used instead, which
        // always sends the call down the whole-file copy branch.
        val durationMillis = useCompat(MediaMetadataRetriever()) { retriever ->
            retriever.setDataSource(source.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: requestedDurationMillis
        }
        // Example: 10 300 ms of footage for a 10 000 ms request is copied unchanged, while 10 301
        // ms gets trimmed.
        if (durationMillis <= requestedDurationMillis + 300L) {
            source.copyTo(destination, overwrite = true)
            return destination
        }
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(source.absolutePath)
            val videoTrack = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: throw IllegalStateException("Nagranie nie zawiera obrazu")
            val format = extractor.getTrackFormat(videoTrack)
            extractor.selectTrack(videoTrack)
            // Example: a 60 000 ms recording with 15 000 ms requested gives 45 000 000 µs; seeking
            // to the closest sync frame may land slightly before or after that point.
            val requestedStartUs = max(0L, durationMillis - requestedDurationMillis) * 1000L
            extractor.seekTo(requestedStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            muxer = MediaMuxer(destination.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outputTrack = muxer.addTrack(format)
            muxer.start()
            val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(DEFAULT_BUFFER_SIZE)
            } else DEFAULT_BUFFER_SIZE
            val buffer = ByteBuffer.allocateDirect(bufferSize)
            val bufferInfo = MediaCodec.BufferInfo()
            var firstSampleUs = -1L
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val sampleTime = extractor.sampleTime
                // The first sample read becomes the time origin, so the output timeline starts at
                // zero.
                if (firstSampleUs < 0L) firstSampleUs = sampleTime
                bufferInfo.offset = 0
                bufferInfo.size = size
                bufferInfo.presentationTimeUs = (sampleTime - firstSampleUs).coerceAtLeast(0L)
                // Carries the sync flag over so the muxer marks key frames in the output.
                bufferInfo.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else 0
                muxer.writeSampleData(outputTrack, buffer, bufferInfo)
                extractor.advance()
            }
            muxer.stop()
            muxer.release()
        } catch (error: Throwable) {
            extractor.release()
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            throw error
        }
        extractor.release()
        return destination
    }

    /**
     * Runs the block and releases the retriever afterwards, whether the block returns or throws.
     */
    private inline fun <T> useCompat(
        retriever: MediaMetadataRetriever,
        block: (MediaMetadataRetriever) -> T,
    ): T {
        try {
            return block(retriever)
        } finally {
            retriever.release()
        }
    }
}
