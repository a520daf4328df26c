/*
 * A photo or video that MediaFiles.publish has placed in the public media folder: the URI to open
 * or share it by, and the place shown to the user.
 */
package pl.allarix.media

import android.net.Uri

data class SavedMedia(
    val uri: Uri,
    /** User-facing place, for example "Download/mojeMediaPPG/PPG_20240501_101500.jpg". */
    val location: String,
)
