// Stand-in for the device's MediaStore provider (authority "media", Downloads only), which Robolectric lacks; register it with Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY).
package pl.allarix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps the rows in memory and the files below external storage at RELATIVE_PATH/DISPLAY_NAME.
 * Pending rows are hidden from collection queries, as on a device.
 */
class MediaStoreDownloadsProvider : ContentProvider() {
    private val rows = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        // A device keeps the folder with a closing slash.
        row.getAsString(MediaStore.Downloads.RELATIVE_PATH)?.let { row.put(MediaStore.Downloads.RELATIVE_PATH, it.trimEnd('/') + "/") }
        row.put(MediaStore.Downloads.DATE_MODIFIED, System.currentTimeMillis() / 1000L)
        val id = nextId++
        rows[id] = row
        fileOf(row).parentFile?.mkdirs()
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Only item URIs match and the selection is ignored, so a collection URI updates nothing
        // and returns 0, unlike MediaStore, which applies the selection.
        val row = rows[idOf(uri)] ?: return 0
        values?.let(row::putAll)
        row.put(MediaStore.Downloads.DATE_MODIFIED, System.currentTimeMillis() / 1000L)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(idOf(uri)) ?: return 0
        fileOf(row).delete()
        return 1
    }

    /**
     * An item URI gives its row; the collection is filtered by "RELATIVE_PATH=? AND DISPLAY_NAME
     * LIKE ?" arguments when given, newest first.
     */
    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // A null projection gives only _ID and DISPLAY_NAME in this stub, whereas MediaStore
        // returns all columns.
        val columns = projection ?: arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val id = idOf(uri)
        val selected = if (id != null) {
            listOfNotNull(rows[id]?.let { id to it })
        } else {
            // The selection text and sortOrder are ignored and the arguments are read by position;
            // only '%' becomes a wildcard, so '_' matches itself, unlike SQL LIKE.
            val namePattern = selectionArgs?.getOrNull(1)?.let { like ->
                Regex(like.split('%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
            }
            rows.entries.map { it.key to it.value }.filter { (_, row) ->
                row.getAsInteger(MediaStore.Downloads.IS_PENDING) != 1 &&
                    (selectionArgs?.getOrNull(0)?.let { it == row.getAsString(MediaStore.Downloads.RELATIVE_PATH) } ?: true) &&
                    (namePattern?.matches(row.getAsString(MediaStore.Downloads.DISPLAY_NAME).orEmpty()) ?: true)
            }.sortedByDescending { (rowId, row) -> row.getAsLong(MediaStore.Downloads.DATE_MODIFIED) * 1_000_000L + rowId }
        }
        selected.forEach { (rowId, row) ->
            cursor.addRow(columns.map { column -> if (column == MediaStore.Downloads._ID) rowId else row.get(column) })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = idOf(uri)?.let { rows[it]?.getAsString(MediaStore.Downloads.MIME_TYPE) }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = idOf(uri)?.let { rows[it] } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(fileOf(row), ParcelFileDescriptor.parseMode(mode))
    }

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun fileOf(row: ContentValues): File = File(
        File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.Downloads.RELATIVE_PATH).orEmpty()),
        row.getAsString(MediaStore.Downloads.DISPLAY_NAME).orEmpty()
    )
}
