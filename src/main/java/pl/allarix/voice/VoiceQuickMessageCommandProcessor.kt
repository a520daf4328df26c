/*
 * Turns a spoken command into a quick message for one pilot from the eligible recipient list.
 * process splits the command into raw and normalized words and finds where the message intent
 * ends. It then fuzzy-matches each later word against every eligible pilot name and keeps the best
 * word per pilot, resolving close scores by rejecting. It strips the rest of the pilot name and
 * any leading prefix words to form the text. Every outcome is returned as NotApplicable, Rejected
 * with a spoken reply, or Ready.
 */
package pl.allarix.voice

import pl.allarix.model.FlightSnapshot
import pl.allarix.model.PilotPosition
import pl.allarix.mqtt.QuickMessageRecipients

object VoiceQuickMessageCommandProcessor {
    fun process(
        command: String,
        snapshot: FlightSnapshot
    ): VoiceQuickMessageCommandResult {
        val words = commandWords(command)
        // Without a message verb or "daj znac" the command is NotApplicable and nothing else is
        // checked, not even the GPS position.
        val intentEndIndex = messageIntentEndIndex(words)
            ?: return VoiceQuickMessageCommandResult.NotApplicable
        if (snapshot.ownPosition == null) {
            return VoiceQuickMessageCommandResult.Rejected(
                "Nie mam pozycji GPS, więc nie mogę ustalić listy pilotów w promieniu 25 kilometrów."
            )
        }

        val recipients = QuickMessageRecipients.eligible(snapshot)
        if (recipients.isEmpty()) {
            return VoiceQuickMessageCommandResult.Rejected("Nie ma żadnego pilota na liście Wyślij do.")
        }

        // Each pilot contributes at most one match, its highest-scoring word after the intent.
        val matches = recipients.mapNotNull { recipient ->
            bestMatch(
                pilot = recipient.pilot,
                words = words,
                intentEndIndex = intentEndIndex
            )
        }
        if (matches.isEmpty()) {
            return VoiceQuickMessageCommandResult.Rejected("Nie ma takiego pilota na liście Wyślij do.")
        }

        // Only pilots matched by the earliest spoken word compete for the recipient slot.
        val earliestWordIndex = matches.minOf { it.wordIndex }
        val ranked = matches
            .filter { it.wordIndex == earliestWordIndex }
            .sortedByDescending { it.score }
        val best = ranked.first()
        // Example: best scores 80 and another pilot scores 74 on the same word, a gap of 6 ≤ 7, so
        // both names are read back; a 72 (gap 8) would not block the best.
        val ambiguous = ranked.drop(1)
            .filter { best.score - it.score <= AMBIGUOUS_SCORE_DIFFERENCE }
        if (ambiguous.isNotEmpty()) {
            val names = (listOf(best) + ambiguous)
                .take(MAX_AMBIGUOUS_PILOTS)
                .joinToString(" albo ") { it.pilot.pilotName }
            return VoiceQuickMessageCommandResult.Rejected(
                "Na liście jest kilku pasujących pilotów: $names. Podaj dokładniejszą nazwę."
            )
        }

        // Content starts after the matched word and any directly following words that are tokens
        // of the same pilot name.
        val contentStart = consumeRemainingPilotName(
            words = words,
            matchedWordIndex = best.wordIndex,
            pilotName = best.pilot.pilotName
        )
        // Only leading prefix words are dropped: once one word is kept, later "ze" or "o" stay in
        // the text.
        var prefixesRemoved = false
        val messageText = words
            .drop(contentStart)
            .filter { word ->
                if (prefixesRemoved) return@filter true
                if (word.normalized in CONTENT_PREFIX_WORDS) {
                    false
                } else {
                    prefixesRemoved = true
                    true
                }
            }
            .joinToString(" ") { it.raw }
            .trim()
            .take(MAX_MESSAGE_LENGTH)

        // Blank when the command ends at the pilot name or has only prefix words after it.
        return if (messageText.isBlank()) {
            VoiceQuickMessageCommandResult.Rejected(
                "Nie usłyszałem treści wiadomości do ${best.pilot.pilotName}."
            )
        } else {
            VoiceQuickMessageCommandResult.Ready(
                pilot = best.pilot,
                text = messageText
            )
        }
    }

    // Index of the word that ends the command intent: a message verb, or "znac" in "daj znac".
    private fun messageIntentEndIndex(words: List<CommandWord>): Int? {
        // Example: "daj znac" at 0 and 1 gives 1, a verb at 4 gives 4, and the minimum, 1, is
        // used.
        val verbIndex = words.indexOfFirst { it.normalized in MESSAGE_VERBS }
            .takeIf { it >= 0 }
        val giveNoticeIndex = words.indices.firstOrNull { index ->
            words[index].normalized == "daj" && words.getOrNull(index + 1)?.normalized == "znac"
        }?.plus(1)
        return listOfNotNull(verbIndex, giveNoticeIndex).minOrNull()
    }

    /**
     * Only words after the intent, of at least 3 normalized characters and not fillers, are tried;
     * equal scores go to the earlier word, and null means no word reached 68.
     */
    private fun bestMatch(
        pilot: PilotPosition,
        words: List<CommandWord>,
        intentEndIndex: Int
    ): CandidateMatch? = words.indices
        .asSequence()
        .filter { it > intentEndIndex }
        .filter { words[it].normalized.length >= 3 }
        .filterNot { words[it].normalized in RECIPIENT_FILLER_WORDS }
        .map { wordIndex ->
            CandidateMatch(
                pilot = pilot,
                score = VoiceNavigationCommandProcessor.matchScore(
                    listOf(words[wordIndex].normalized),
                    pilot.pilotName
                ),
                wordIndex = wordIndex
            )
        }
        .filter { it.score >= MINIMUM_MATCH_SCORE }
        .sortedWith(compareByDescending<CandidateMatch> { it.score }.thenBy { it.wordIndex })
        .firstOrNull()

    /**
     * Example: matched index 3, words 4 and 5 are name tokens, word 6 is not, so 6 is returned;
     * token order and repeats are not checked.
     */
    private fun consumeRemainingPilotName(
        words: List<CommandWord>,
        matchedWordIndex: Int,
        pilotName: String
    ): Int {
        val pilotTokens = VoiceNavigationCommandProcessor.normalize(pilotName)
            .split(' ')
            .filter(String::isNotBlank)
            .toSet()
        var index = matchedWordIndex + 1
        while (index < words.size && words[index].normalized in pilotTokens) {
            index += 1
        }
        return index
    }

    /**
     * Runs of letters and digits form words; those normalizing to blank are dropped, so every
     * index refers to this filtered list.
     */
    private fun commandWords(command: String): List<CommandWord> = WORD_PATTERN.findAll(command)
        .map { match ->
            CommandWord(
                raw = match.value,
                normalized = VoiceNavigationCommandProcessor.normalize(match.value)
            )
        }
        .filter { it.normalized.isNotBlank() }
        .toList()

    private data class CommandWord(
        val raw: String,
        val normalized: String
    )

    private data class CandidateMatch(
        val pilot: PilotPosition,
        val score: Int,
        val wordIndex: Int
    )

    private const val MINIMUM_MATCH_SCORE = 68
    private const val AMBIGUOUS_SCORE_DIFFERENCE = 7
    private const val MAX_MESSAGE_LENGTH = 80
    private const val MAX_AMBIGUOUS_PILOTS = 3
    private val WORD_PATTERN = Regex("[\\p{L}\\p{N}]+")

    // Verbs that start a message command. They are also recipient filler words,
    // so they are never used as fuzzy-match anchors for a pilot name.
    private val MESSAGE_VERBS = setOf(
        "wyslij",
        "wysylaj",
        "przeslij",
        "przekaz",
        "nadaj",
        "powiadom",
        "poinformuj",
        "zawiadom",
        "napisz",
        "zakomunikuj"
    )
    /**
     * Excluded as pilot-name anchors, including both words of "daj znac".
     */
    private val RECIPIENT_FILLER_WORDS = MESSAGE_VERBS + setOf(
        "wiadomosc",
        "komunikat",
        "do",
        "dla",
        "pilot",
        "pilota",
        "pilotowi",
        "prosze",
        "poprosze",
        "daj",
        "znac"
    )
    private val CONTENT_PREFIX_WORDS = setOf(
        "wiadomosc",
        "komunikat",
        "ze",
        "zeby",
        "o",
        "tresci"
    )
}
