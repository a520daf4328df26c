/*
 * Detects the wake word in recognized speech after reducing it to lowercase ASCII words.
 */
package pl.allarix.voice

import java.text.Normalizer
import java.util.Locale

object VoicePhraseMatcher {
    private val acceptedWakeWords = setOf(
        "findme",
        "fajndmi",
        "fajndmii"
    )

    fun containsWakeWord(text: String): Boolean {
        val normalized = normalize(text)
        if (normalized.isBlank()) return false

        val compact = normalized.replace(" ", "")
        // This is a substring test on the space-free text, so "find me", "findme" and longer runs
        // containing a form all match.
        if (acceptedWakeWords.any { it in compact }) return true

        val words = normalized.split(' ')
        // This catches mixed pairs the compact set misses, such as "find mi" or "fajnd me".
        return words.zipWithNext().any { (first, second) ->
            first in setOf("find", "fajnd") && second in setOf("me", "mi", "mii")
        }
    }

    /**
     * NFD plus mark removal turns "Fájnd" into "fajnd"; letters without a decomposition become
     * spaces.
     */
    internal fun normalize(text: String): String =
        text.lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
}
