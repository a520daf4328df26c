/*
 * Serves the flights FlightRecordingWriter saves below Android 10 under the URIs it builds,
 * content://<package>.flightfiles/<file name>. FileProvider expects a root name as the first path
 * segment, so each URI is mapped onto the "flights" root (res/xml/flight_files.xml) first.
 */
package pl.allarix.recording

import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider

class FlightFilesProvider : FileProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = super.openFile(inFlightsRoot(uri), mode)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = super.query(inFlightsRoot(uri), projection, selection, selectionArgs, sortOrder)

    override fun getType(uri: Uri): String? = super.getType(inFlightsRoot(uri))

    private fun inFlightsRoot(uri: Uri): Uri =
        uri.buildUpon().path(null).appendPath("flights").appendPath(uri.lastPathSegment.orEmpty()).build()
}
