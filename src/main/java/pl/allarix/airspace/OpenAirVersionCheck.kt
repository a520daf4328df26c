/*
 * Result of comparing the creation date stated by the OpenAir file at its source with the date of
 * the imported file; message is shown to the pilot as it is.
 */
package pl.allarix.airspace

data class OpenAirVersionCheck(val message: String) {
    companion object {
        fun compare(imported: AirspaceFileInfo?, sourceCreatedAt: String?): OpenAirVersionCheck =
            OpenAirVersionCheck(
                when {
                    sourceCreatedAt.isNullOrBlank() -> "Plik u źródła nie podaje daty utworzenia."
                    imported == null -> "Nie wgrano pliku stref. Plik u źródła utworzono: $sourceCreatedAt."
                    imported.sourceCreatedAt == sourceCreatedAt -> "Wgrany plik stref jest aktualny ($sourceCreatedAt)."
                    else -> "U źródła jest inna wersja pliku stref ($sourceCreatedAt), wgrany: " +
                        "${imported.sourceCreatedAt ?: "brak daty"}. Pobierz plik stref."
                },
            )
    }
}
