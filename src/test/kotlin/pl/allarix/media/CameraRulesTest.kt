package pl.allarix.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraRulesTest {
    @Test
    fun orientationPolicyKeepsTheChosenFrameAndRotatesByLens() {
        val policy = CameraOrientationPolicy
        assertEquals(90, policy.captureAngle(CameraOrientation.AUTO, 90, 80))
        assertEquals(0, policy.captureAngle(CameraOrientation.AUTO, 90, 340))
        // Sensor 90 in portrait allows 0 and 180; a sideways phone ties, so the last angle stays.
        assertEquals(0, policy.captureAngle(CameraOrientation.PORTRAIT, 90, 100))
        assertEquals(180, policy.captureAngle(CameraOrientation.PORTRAIT, 90, 90, previous = 180))
        assertEquals(180, policy.captureAngle(CameraOrientation.PORTRAIT, 90, 200))
        assertEquals(90, policy.captureAngle(CameraOrientation.LANDSCAPE, 90, 10, previous = 90))
        assertEquals(270, policy.captureAngle(CameraOrientation.LANDSCAPE, 90, 260))
        assertEquals(0, policy.outputRotation(sensor = 270, front = false, device = 90))
        assertEquals(180, policy.outputRotation(sensor = 270, front = true, device = 90))
        assertEquals(-270f, policy.controlsRotation(180, 90))
    }

    @Test
    fun idleTimeoutWaitsWhileBusyAndRestartsOnTouch() {
        val idle = CameraIdleTimeout()
        assertFalse(idle.expired(100_000))
        idle.opened(1_000)
        assertEquals(10_000, idle.remaining(21_000))
        idle.interacted(20_000)
        assertFalse(idle.expired(49_999))
        assertTrue(idle.expired(50_000))
        idle.setBusy(50_000, true)
        assertFalse(idle.expired(500_000))
        assertEquals(Long.MAX_VALUE, idle.remaining(500_000))
        idle.setBusy(500_000, false)
        assertFalse(idle.expired(529_999))
        assertTrue(idle.expired(530_000))
        idle.closed()
        assertFalse(idle.expired(900_000))
    }

    @Test
    fun mixerPlacesClipsOnTheTimelineAndKeepsLiveStreamsContinuous() {
        val mixer = AudioTimelineMixer(startUs = 1_000_000, pilot = true, app = true, remote = false)
        fun frame(source: String, kind: MediaAudioBus.Kind, value: Int, count: Int, timeUs: Long, live: Boolean = false) =
            MediaAudioBus.Frame(source, kind, ShortArray(count) { value.toShort() }, timeUs, live)
        // A clip 10 ms in starts at sample 160 of block 0 and runs into block 1; a second clip adds up and clips.
        mixer.offer(frame("tts:a", MediaAudioBus.Kind.APPLICATION, 30_000, 320, 1_010_000))
        mixer.offer(frame("tts:b", MediaAudioBus.Kind.APPLICATION, 10_000, 10, 1_010_000))
        mixer.offer(frame("remote:x", MediaAudioBus.Kind.REMOTE, 5, 320, 1_000_000))
        // A live frame is stamped at its end: 320 samples arriving 40 ms in fill block 1.
        mixer.offer(frame("microphone", MediaAudioBus.Kind.PILOT, 7, 320, 1_040_000, live = true))
        mixer.offer(frame("microphone", MediaAudioBus.Kind.PILOT, 9, 320, 1_050_000, live = true))
        val first = mixer.take()
        assertEquals(0, first[159].toInt())
        assertEquals(Short.MAX_VALUE, first[160])
        assertEquals(30_000, first[170].toInt())
        val second = mixer.take()
        assertEquals(30_007, second[0].toInt())
        assertEquals(7, second[160].toInt())
        // The second live frame follows the first on the stream's own clock, not its arrival time.
        assertArrayEquals(ShortArray(320) { 9 }, mixer.take())
        // Audio for blocks already taken is dropped; a cancelled source leaves its blocks silent.
        mixer.offer(frame("tts:late", MediaAudioBus.Kind.APPLICATION, 1, 320, 1_000_000))
        assertEquals(1L, mixer.droppedFrames)
        mixer.offer(frame("tts:a", MediaAudioBus.Kind.APPLICATION, 3, 320, 1_060_000))
        mixer.cancel("tts:a")
        assertArrayEquals(ShortArray(320), mixer.take())
        assertEquals(0L, mixer.remoteFrames)
    }
}
