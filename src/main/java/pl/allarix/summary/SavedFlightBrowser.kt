/*
 * Lists saved KML flight files from the Downloads subfolder "Moje loty PPG", newest first. On
 * Android 10 and later it queries MediaStore and builds content URIs from row ids. Earlier
 * versions read the app's Documents subfolder that FlightRecordingWriter writes there and return
 * the same flightfiles content URIs. Both paths yield SavedFlightFile entries with the
 * modification time in milliseconds.
 */
package pl.allarix.summary

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import pl.allarix.recording.FlightRecordingWriter

object SavedFlightBrowser {
    fun list(context: Context): List<SavedFlightFile> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listMediaStore(context) else listLegacy(context)

    private fun listMediaStore(context: Context): List<SavedFlightFile> {
        val out = mutableListOf<SavedFlightFile>()
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // The query compares this value with RELATIVE_PATH using "=", so files in nested
        // subfolders don't match.
        val folderPrefix = Environment.DIRECTORY_DOWNLOADS + "/Moje loty PPG/"
        val projection = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATE_MODIFIED)
        context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
            arrayOf(folderPrefix, "%.kml"),
            "${MediaStore.Downloads.DATE_MODIFIED} DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameCol)
                // Checks the extension again in code, ignoring case, after the LIKE filter.
                if (name.endsWith(".kml", ignoreCase = true)) {
                    out.add(
                        SavedFlightFile(
                            displayName = name,
                            uri = ContentUris.withAppendedId(collection, cursor.getLong(idCol)),
                            modifiedAtMillis = cursor.getLong(dateCol) * 1000L,
                        ),
                    )
                }
            }
        }
        return out
    }

    private fun listLegacy(context: Context): List<SavedFlightFile> {
        val folder = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), FlightRecordingWriter.FLIGHTS_DIRECTORY)
        // listFiles returns null if the folder is missing or unreadable, and that case becomes an
        // empty list.
        return folder.listFiles().orEmpty()
            .filter { it.isFile && it.extension.equals("kml", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                val uri = Uri.Builder().scheme("content").authority("${context.packageName}.flightfiles").appendPath(file.name).build()
                SavedFlightFile(file.name, uri, file.lastModified())
            }
    }
}
