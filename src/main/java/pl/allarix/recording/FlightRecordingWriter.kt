/*
 * Saves a finished flight's KML text as a file and returns its summary carrying the resulting URI.
 * On Android 10 and later, write inserts a pending Downloads entry through MediaStore, fills it
 * and then publishes it. On older versions it writes into the app's external Documents folder and
 * builds a content URI for that file. Both paths use the shared flights subfolder name and throw
 * IOException when storage or the file cannot be obtained.
 */
package pl.allarix.recording

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.OutputStream
import pl.allarix.model.FlightSummary

class FlightRecordingWriter(private val context: Context) {

    fun write(completedFlight: CompletedFlight): FlightSummary {
        val documentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeToDownloads(completedFlight)
        } else {
            writeToAppDocuments(completedFlight)
        }
        // Only the fileUri field is replaced; every other summary field comes from completedFlight
        // unchanged.
        return completedFlight.summary.copy(fileUri = documentUri.toString())
    }

    private fun writeToDownloads(completedFlight: CompletedFlight): Uri =
        writeToDownloads(context, completedFlight.fileName, MIME_TYPE_KML, FLIGHTS_DIRECTORY, "pliku KML") { output ->
            output.write(completedFlight.kml.toByteArray(Charsets.UTF_8))
        }

    private fun writeToAppDocuments(completedFlight: CompletedFlight): Uri {
        val documentsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: throw IOException("Pamięć telefonu jest niedostępna")
        val flightsDirectory = File(documentsDirectory, FLIGHTS_DIRECTORY)
        // An existing directory is reused; if it is missing and mkdirs fails, the write aborts.
        if (!flightsDirectory.exists() && !flightsDirectory.mkdirs()) {
            throw IOException("Nie udało się utworzyć katalogu $FLIGHTS_DIRECTORY")
        }

        val file = File(flightsDirectory, completedFlight.fileName)
        // An existing file with the same name is overwritten.
        file.writeText(completedFlight.kml, Charsets.UTF_8)

        // The URI carries only the file name under an authority derived from the package name; the
        // flights folder is not part of it.
        return Uri.Builder()
            .scheme("content")
            .authority("${context.packageName}.flightfiles")
            .appendPath(file.name)
            .build()
    }

    companion object {
        const val MIME_TYPE_KML = "application/vnd.google-earth.kml+xml"
        const val FLIGHTS_DIRECTORY = "Moje loty PPG"

        /**
         * Inserts a pending Downloads entry in [directory], fills it through [write] and then publishes
         * it; [what] names the file in the error messages. The camera's media use it as well.
         */
        fun writeToDownloads(context: Context, fileName: String, mimeType: String, directory: String, what: String, write: (OutputStream) -> Unit): Uri {
            val resolver = context.contentResolver
            // The entry stays pending (hidden from other apps) until the content is fully written.
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + directory)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

            // insert returns null when the provider refuses the entry, and that becomes an IOException
            // before anything is written.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Nie udało się utworzyć $what")

            try {
                resolver.openOutputStream(uri, "w")?.use(write) ?: throw IOException("Nie udało się otworzyć $what")

                // values is reused, so clearing it first makes the update change only IS_PENDING
                // instead of resending the name, type and path.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                return uri
            } catch (error: Exception) {
                // Any failure while writing or publishing removes the half-created entry, so no empty
                // or partial file stays in Downloads; the original exception then propagates.
                resolver.delete(uri, null, null)
                throw error
            }
        }
    }
}
