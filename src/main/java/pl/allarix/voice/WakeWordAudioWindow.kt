/*
 * Stores the latest overlapBytes of fed audio in a ring buffer and, once maximumBytes of new audio
 * has passed, returns a copy of that tail for replay.
 */
package pl.allarix.voice

internal class WakeWordAudioWindow(
    private val maximumBytes: Int = 640_000,
    overlapBytes: Int = 64_000,
) {
    private val tail = ByteArray(overlapBytes)
    private var tailPosition = 0
    private var tailSize = 0
    private var processedNewBytes = 0L

    init {
        require(overlapBytes in 1 until maximumBytes)
    }

    // Returns the buffered tail to replay once maximumBytes of new audio have been processed, otherwise null.
    fun beforeChunk(pcm: ByteArray): ByteArray? {
        if (pcm.isEmpty()) return null
        // Checked before storing pcm, so the returned tail holds only earlier audio.
        val overlap = if (processedNewBytes >= maximumBytes) {
            processedNewBytes = 0L
            // Oldest byte sits tailSize before tailPosition; adding tail.size keeps the index
            // non-negative, e.g. size 4, position 1, tailSize 4 reads 1,2,3,0.
            ByteArray(tailSize) { index ->
                tail[(tailPosition - tailSize + index + tail.size) % tail.size]
            }
        } else null
        var offset = 0
        while (offset < pcm.size) {
            val count = minOf(tail.size - tailPosition, pcm.size - offset)
            pcm.copyInto(tail, tailPosition, offset, offset + count)
            tailPosition = (tailPosition + count) % tail.size
            tailSize = minOf(tailSize + count, tail.size)
            offset += count
        }
        processedNewBytes += pcm.size
        return overlap
    }

    fun clear() {
        processedNewBytes = 0L
        tailPosition = 0
        tailSize = 0
    }
}
