/*
 * One saved flight file: display name, URI and modification time in milliseconds.
 */
package pl.allarix.summary

import android.net.Uri

data class SavedFlightFile(
    val displayName: String,
    val uri: Uri,
    val modifiedAtMillis: Long,
)
