/*
 * Mixes PCM frames from pilot, application and remote sources onto one timeline of 320-sample
 * blocks at 16 kHz, which take() drains one block at a time in order. offer() maps each frame to a
 * sample position, drops it if it is wholly late or too far ahead, and writes it into a per-source
 * accumulator for every block it covers. take() sums those accumulators with clipping. cancel and
 * cancelRemote remove buffered audio and filter later offers, and every public method is
 * synchronized on the instance.
 */
package pl.allarix.media

/**
 * Converts independently-timestamped PCM clips into one timestamped outgoing stream.
 *
 * Non-live fragments simply overlap at their own timestamps and mix additively. Live frames are
 * different: each live source is treated as one continuous stream, so continuity is based on the
 * source's own sample clock, while global time only re-anchors after a discontinuity or an underrun.
 */
class AudioTimelineMixer(
    val startUs: Long,
    private val pilot: Boolean,
    private val app: Boolean,
    /** Remote audio is opt-in. */
    private val remote: Boolean = false,
) {
    /**
     * Counts only frames actually written to the timeline, per kind; rejected or dropped frames
     * are not counted.
     */
    var pilotFrames = 0L; private set
    var appFrames = 0L; private set
    var remoteFrames = 0L; private set
    /**
     * Counts frames that were wholly late or beyond the 3,000-block look-ahead limit.
     */
    var droppedFrames = 0L; private set
    /** Live samples that arrived after their block had already been taken. */
    var lateSamples = 0L; private set
    /**
     * Counts the times an existing live stream jumped to its timestamp position after a gap or
     * underrun; a stream's first frame is not counted.
     */
    var reanchors = 0L; private set

    /**
     * Index of the next block take() returns; block n covers samples n*320 up to (n+1)*320.
     */
    private var nextBlock = 0L
    /**
     * Pending audio keyed by block, then by source id; each source keeps its own accumulator so
     * that a cancel can remove just its part.
     */
    private val blocks = HashMap<Long, MutableMap<String, IntArray>>()
    private val liveStreams = HashMap<String, LiveStream>()
    private val cancelledSources = HashSet<String>()
    /**
     * Remote frames at or before this time are ignored; maxOf in cancelRemote only moves it
     * forward.
     */
    private var remoteCutoffUs = Long.MIN_VALUE

    @Synchronized fun offer(frame: MediaAudioBus.Frame) {
        val acceptedKind =
            (frame.kind == MediaAudioBus.Kind.PILOT && pilot) ||
                (frame.kind == MediaAudioBus.Kind.APPLICATION && app) ||
                (frame.kind == MediaAudioBus.Kind.REMOTE && remote)
        if (
            !acceptedKind ||
            frame.source in cancelledSources ||
            frame.source.startsWith("remote:") && frame.timeUs <= remoteCutoffUs
        ) return
        val samples = frame.samples
        if (samples.isEmpty()) return
        val oldestPlayableSample = nextBlock * BLOCK
        // Timestamp offset converted to a sample index: 100,000 us after startUs gives 1,600.
        val geometricSample = (frame.timeUs - startUs) * RATE / 1_000_000L
        var writeSample = if (frame.live) {
            // A live frame's timestamp is taken as its end, so a 320-sample frame at sample 1,600
            // starts at 1,280.
            val geometricStart = geometricSample - samples.size
            val previous = liveStreams[frame.source]
            val frameDurationUs = samples.size * 1_000_000L / RATE
            // A 320-sample frame lasts 20,000 us, so a restart needs an arrival gap over 620,000
            // us.
            val restarted = previous != null &&
                frame.timeUs - previous.lastArrivalUs > frameDurationUs + LIVE_HOLDBACK_US
            // Continuing from nextSample would land in blocks that take() has already returned.
            val underrun = previous != null && previous.nextSample < oldestPlayableSample
            val resolved = if (previous == null || restarted || underrun) {
                if (previous != null) reanchors++
                geometricStart
            } else previous.nextSample
            liveStreams[frame.source] = LiveStream(
                nextSample = resolved + samples.size,
                lastArrivalUs = frame.timeUs,
            )
            resolved
        } else geometricSample
        // The whole frame ends before the oldest untaken block, so none of it can be played.
        if (writeSample + samples.size <= oldestPlayableSample) {
            droppedFrames++
            if (frame.live) lateSamples += samples.size
            return
        }
        // Guard against far-future timestamps growing the in-memory timeline without bound.
        if (writeSample > (nextBlock + 3_000) * BLOCK) {
            droppedFrames++
            liveStreams.remove(frame.source)
            return
        }
        when (frame.kind) {
            MediaAudioBus.Kind.PILOT -> pilotFrames++
            MediaAudioBus.Kind.APPLICATION -> appFrames++
            MediaAudioBus.Kind.REMOTE -> remoteFrames++
        }
        // A partly late frame skips its taken part: with the oldest playable sample at 640 and a
        // write at 600, the first 40 samples are skipped.
        var sourceIndex = if (writeSample < oldestPlayableSample) {
            (oldestPlayableSample - writeSample).coerceAtMost(samples.size.toLong()).toInt()
        } else 0
        if (frame.live) lateSamples += sourceIndex
        writeSample += sourceIndex
        while (sourceIndex < samples.size) {
            // Each pass fills at most the rest of one block, so a frame crossing a block boundary
            // is split across two accumulators.
            val block = writeSample / BLOCK
            val offset = (writeSample % BLOCK).toInt()
            val available = BLOCK - offset
            val count = minOf(available, samples.size - sourceIndex)
            val bySource = blocks.getOrPut(block) { HashMap() }
            val accumulator = bySource.getOrPut(frame.source) { IntArray(BLOCK) }
            for (i in 0 until count) {
                // Live samples overwrite, so a re-sent stretch replaces the earlier samples
                // instead of doubling them; overlapping non-live fragments from one source add up.
                if (frame.live) accumulator[offset + i] = samples[sourceIndex + i].toInt()
                else accumulator[offset + i] += samples[sourceIndex + i].toInt()
            }
            sourceIndex += count
            writeSample += count
        }
    }

    @Synchronized fun take(): ShortArray {
        // The block counter advances even when nothing was buffered, and silence is returned for
        // that slot.
        val sourceBlocks = blocks.remove(nextBlock++) ?: return ShortArray(BLOCK)
        val out = ShortArray(BLOCK)
        for (i in out.indices) {
            var value = 0
            // Summed as Int and then clamped, so 30,000 + 10,000 becomes 32,767.
            for (source in sourceBlocks.values) value += source[i]
            out[i] = value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    @Synchronized fun cancel(source: String) {
        // The source stays blocked for all later offers; nothing here removes it from the set.
        cancelledSources.add(source)
        liveStreams.remove(source)
        blocks.values.forEach { it.remove(source) }
    }

    /** Drops remote audio up to the given time without suppressing newer remote frames. */
    @Synchronized fun cancelRemote(beforeOrAtUs: Long = Long.MIN_VALUE) {
        // With the default argument the cutoff stays as it is, and only the buffered remote audio
        // and remote stream state are cleared.
        remoteCutoffUs = maxOf(remoteCutoffUs, beforeOrAtUs)
        liveStreams.keys.removeAll { it.startsWith("remote:") }
        blocks.values.forEach { bySource -> bySource.keys.removeAll { it.startsWith("remote:") } }
    }

    private data class LiveStream(var nextSample: Long, var lastArrivalUs: Long)

    companion object {
        /**
         * 320 samples at 16,000 Hz is 20 ms per block.
         */
        const val BLOCK = 320
        const val RATE = 16000

        /** Extra arrival gap, beyond a frame's own duration, after which a live stream re-anchors. */
        const val LIVE_HOLDBACK_US = 600_000L
    }
}
