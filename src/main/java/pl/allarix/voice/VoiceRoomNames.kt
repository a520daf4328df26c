/*
 * Turns a group display name into an id of the form fmp-slug-checksum, built from a diacritic-free
 * lowercase copy; isValid checks ids against a 63-character lowercase pattern.
 */
package pl.allarix.voice

import java.text.Normalizer
import java.util.Locale
import java.util.zip.CRC32

internal object VoiceRoomNames {
    private val allowed = Regex("^[a-z0-9-]{1,63}$")
    private val combiningMarks = Regex("\\p{M}+")
    private val nonAlphaNumeric = Regex("[^a-z0-9]+")

    fun isValid(value: String) = allowed.matches(value)

    fun isValidDisplayName(value: String) = value.trim().length in 1..63

    fun toRoomId(displayName: String): String {
        require(isValidDisplayName(displayName)) { "Nieprawidłowa nazwa grupy" }
        val transliterated = Normalizer.normalize(displayName.trim(), Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase(Locale.ROOT)
            .replace('ł', 'l')
        // E.g. "Zespół 1!" becomes "zespol-1"; capping at 38 keeps the whole id at most 51
        // characters, within isValid.
        val slug = nonAlphaNumeric.replace(transliterated, "-").trim('-').ifBlank { "grupa" }.take(38)
        // CRC32 of the full transliterated name keeps ids distinct when slugs collide or get truncated
        val checksum = CRC32().apply { update(transliterated.toByteArray()) }.value.toString(16).padStart(8, '0')
        return "fmp-$slug-$checksum"
    }
}
