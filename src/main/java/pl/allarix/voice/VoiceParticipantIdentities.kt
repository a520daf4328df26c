/*
 * Derives a stable participant identity from a trimmed pilot id, with blank ids becoming
 * "android": the id's UTF-8 CRC32, as eight-digit zero-padded hex, after "pilot-".
 */
package pl.allarix.voice

import java.util.zip.CRC32

object VoiceParticipantIdentities {
    fun fromPilotId(pilotId: String): String {
        val safePilotId = pilotId.trim().ifBlank { "android" }
        val checksum = CRC32().apply {
            update(safePilotId.toByteArray(Charsets.UTF_8))
        }.value.toString(16).padStart(8, '0')
        return "pilot-$checksum"
    }
}
