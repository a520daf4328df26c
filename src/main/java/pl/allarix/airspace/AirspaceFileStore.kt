/*
 * Keeps the imported OpenAir file in app storage with a small JSON note about it (name, zone
 * count, stated creation date, import time) and loads it through OpenAirParser. The parsed dataset
 * is cached for the whole process and read again only when the stored file changes. An import is
 * parsed before it is stored, so a file that fails to parse leaves the previous one in place.
 */
package pl.allarix.airspace

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.io.StringReader
import org.json.JSONObject

class AirspaceFileStore(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "airspace")
    private val file = File(directory, "openair.txt")
    private val infoFile = File(directory, "openair-info.json")

    fun load(): AirspaceDataset? {
        if (!file.isFile) return null
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        cache?.let { (cachedKey, dataset) -> if (cachedKey == key) return dataset }
        val result = file.reader(Charsets.UTF_8).use { OpenAirParser().parse(it) }
        val dataset = AirspaceDataset(result.zones, infoFor(result))
        cache = key to dataset
        return dataset
    }

    fun info(): AirspaceFileInfo? = if (file.isFile) storedInfo() ?: load()?.info else null

    private fun storedInfo(): AirspaceFileInfo? =
        runCatching {
            val json = JSONObject(infoFile.readText())
            AirspaceFileInfo(
                displayName = json.getString("displayName"),
                zoneCount = json.getInt("zoneCount"),
                sourceCreatedAt = if (json.isNull("sourceCreatedAt")) null else json.getString("sourceCreatedAt"),
                importedAtMillis = json.getLong("importedAt"),
            )
        }.getOrNull()

    /** Parses the file first and stores it only when that succeeds; throws the parse error otherwise. */
    fun import(displayName: String, input: InputStream): AirspaceDataset {
        val bytes = input.use { it.readBytes() }
        val result = OpenAirParser().parse(StringReader(String(bytes, Charsets.UTF_8)))
        val info = AirspaceFileInfo(displayName, result.zones.size, result.sourceCreatedAt, System.currentTimeMillis())
        directory.mkdirs()
        val temporary = File(directory, "openair.tmp")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            error("Nie udało się zapisać pliku stref")
        }
        infoFile.writeText(
            JSONObject()
                .put("displayName", info.displayName)
                .put("zoneCount", info.zoneCount)
                .put("sourceCreatedAt", info.sourceCreatedAt ?: JSONObject.NULL)
                .put("importedAt", info.importedAtMillis)
                .toString(),
        )
        val dataset = AirspaceDataset(result.zones, info)
        cache = "${file.absolutePath}:${file.lastModified()}:${file.length()}" to dataset
        return dataset
    }

    private fun infoFor(result: OpenAirParser.Result): AirspaceFileInfo {
        val stored = storedInfo()
        return AirspaceFileInfo(
            displayName = stored?.displayName ?: file.name,
            zoneCount = result.zones.size,
            sourceCreatedAt = result.sourceCreatedAt,
            importedAtMillis = stored?.importedAtMillis ?: file.lastModified(),
        )
    }

    companion object {
        @Volatile
        private var cache: Pair<String, AirspaceDataset>? = null

        /**
         * The creation date an OpenAir file states in its leading comment lines, read without the
         * zones that follow them.
         */
        fun sourceCreatedAt(reader: Reader): String? {
            val header = reader.buffered().lineSequence()
                .takeWhile { it.isBlank() || it.trim().startsWith("*") }
                .joinToString("\n")
            return OpenAirParser().parse(StringReader(header)).sourceCreatedAt
        }
    }
}
