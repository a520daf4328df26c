/*
 * Describes the imported OpenAir file: its name, zone count, the date it states it was created and
 * when it was imported.
 */
package pl.allarix.airspace

data class AirspaceFileInfo(
    val displayName: String,
    val zoneCount: Int,
    val sourceCreatedAt: String?,
    val importedAtMillis: Long,
)
