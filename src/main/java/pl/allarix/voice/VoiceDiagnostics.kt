/*
 * Writes voice events to logcat and, once initialize has set a directory, appends them to a
 * rotating file on one background thread. Before initialize, events reach logcat only. The writer
 * queue holds 64 pending lines and drops the oldest when full, so callers never block.
 */
package pl.allarix.voice

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object VoiceDiagnostics {
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadPoolExecutor.DiscardOldestPolicy()
    )
    @Volatile private var directory: File? = null

    fun initialize(context: Context) {
        // Falls back to internal storage when external files are unavailable.
        directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "voice-diagnostics")
    }

    fun log(event: String) {
        Log.i("FindMeVoice", event)
        val destination = directory ?: return
        // Each line holds wall-clock millis, then elapsed time since boot, then the event.
        val line = "${System.currentTimeMillis()} uptime=${SystemClock.elapsedRealtime()} $event\n"
        // The outer catch covers a failed submission, and the inner one keeps file errors from
        // escaping the writer thread.
        runCatching {
            writer.execute {
                runCatching {
                    destination.mkdirs()
                    val current = File(destination, "voice-current.log")
                    // Rotate the current log into the previous one once it reaches 512 KiB.
                    if (current.length() >= 512 * 1024) {
                        val previous = File(destination, "voice-previous.log")
                        if (previous.exists()) previous.delete()
                        // If the rename fails, the current file is emptied instead, so it still
                        // starts over.
                        if (!current.renameTo(previous)) current.writeText("")
                    }
                    current.appendText(line)
                }
            }
        }
    }
}
