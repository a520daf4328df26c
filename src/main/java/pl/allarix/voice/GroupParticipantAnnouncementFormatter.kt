/*
 * Builds Polish announcements of how many people joined or left a group, with word forms for
 * counts one to four and the number itself above that.
 */
package pl.allarix.voice


object GroupParticipantAnnouncementFormatter {
    /**
     * Only the when subject is clamped, so a count of 0 or below gives the one-person sentence.
     */
    fun joined(count: Int): String =
        when (count.coerceAtLeast(1)) {
            1 -> "Dołączyła jedna osoba."
            2 -> "Dołączyły dwie osoby."
            3 -> "Dołączyły trzy osoby."
            4 -> "Dołączyły cztery osoby."
            else -> "Dołączyło $count osób."
        }

    fun left(count: Int): String =
        when (count.coerceAtLeast(1)) {
            1 -> "Rozłączyła się jedna osoba."
            2 -> "Rozłączyły się dwie osoby."
            3 -> "Rozłączyły się trzy osoby."
            4 -> "Rozłączyły się cztery osoby."
            else -> "Rozłączyło się $count osób."
        }
}
