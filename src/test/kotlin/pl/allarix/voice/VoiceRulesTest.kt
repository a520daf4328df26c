/*
 * Checks the voice service's plain rules without Android: which spoken forms count as the wake
 * word, which camera phrases parse, how group names become room ids and identities, when wake
 * input counts as stalled, and how approach callouts are paced.
 */
package pl.allarix.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the voice jobs rest on: phrase matching, room names, input health and callout pacing. */
class VoiceRulesTest {
    @Test
    fun wakeWordIsFoundInItsSpokenForms() {
        // Case, spacing, accented spellings, a trailing command and leading filler words all still
        // match. "mi find" fails, so word order matters.
        listOf("Find me", "FINDME, która godzina", "fajnd mi", "Fájndmii", "no find mi teraz").forEach {
            assertTrue(it, VoicePhraseMatcher.containsWakeWord(it))
        }
        listOf("fine day", "find you", "mi find", "").forEach {
            assertFalse(it, VoicePhraseMatcher.containsWakeWord(it))
        }
    }

    @Test
    fun cameraCommandsMatchOnlyWholeCommands() {
        assertEquals(CameraVoiceCommand.BACK_LENS, CameraVoiceCommands.parse("kamera tyl"))
        assertEquals(CameraVoiceCommand.STOP, CameraVoiceCommands.parse("zatrzymaj"))
        assertNull(CameraVoiceCommands.parse("zrob zdjecie lotniska"))
        assertNull(CameraVoiceCommands.parse("stop nagrywania"))
    }

    @Test
    fun roomIdsAreValidStableAndDistinct() {
        val id = VoiceRoomNames.toRoomId(" Zespół Łódź 1! ")
        assertTrue(id, id.matches(Regex("fmp-zespol-lodz-1-[0-9a-f]{8}")))
        assertEquals(id, VoiceRoomNames.toRoomId("Zespół Łódź 1!"))
        // Both names fold to the same readable part, so the eight-hex suffix must come from the
        // name itself.
        assertNotEquals(id, VoiceRoomNames.toRoomId("Zespol Lodz 1"))
        // 63 letters that each fold to z still give an id that isValid accepts.
        val longest = VoiceRoomNames.toRoomId("ż".repeat(63))
        assertTrue(longest, VoiceRoomNames.isValid(longest))
        // A blank name has no id, and the call throws.
        assertTrue(runCatching { VoiceRoomNames.toRoomId("  ") }.isFailure)
        assertEquals(VoiceParticipantIdentities.fromPilotId(" "), VoiceParticipantIdentities.fromPilotId("android"))
    }

    @Test
    fun wakeInputIsStalledOnlyAfterFiveSecondsWithoutAudio() {
        // With the first value read as now, 6,000 − 1,000 is exactly 5,000 ms, which is not yet
        // stalled.
        assertFalse(VoiceInputHealthPolicy.isStalled(6_000, 1_000, 0, 0))
        assertTrue(VoiceInputHealthPolicy.isStalled(7_000, 1_000, 6_900, 1_500))
        assertFalse(VoiceInputHealthPolicy.isStalled(7_000, 1_000, 6_900, 6_800, lastProcessedCapturedAtMillis = 6_700))
    }

    @Test
    fun approachCalloutsComeAtOnceThenEveryThreeSeconds() {
        val callouts = LandingApproachAltitudeCallouts()
        assertEquals(62, callouts.nextLevel(61.6, 10_000))
        // 12,999 is 2,999 ms after the first callout, one millisecond short of the 3 s gap.
        assertNull(callouts.nextLevel(55.0, 12_999))
        assertEquals(55, callouts.nextLevel(55.0, 13_000))
        assertNull(callouts.nextLevel(Double.NaN, 20_000))
        callouts.reset()
        // After reset the next level comes at once, though only 1 s has passed since the last
        // callout.
        assertEquals(54, callouts.nextLevel(54.4, 14_000))
    }
}
