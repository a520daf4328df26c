/*
 * Immutable named map location with an id and creation time in milliseconds.
 */
package pl.allarix.model

data class SavedPlace(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val createdAtMillis: Long,
)
