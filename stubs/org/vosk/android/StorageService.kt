// Stand-in for Vosk's org.vosk.android.StorageService: makes a placeholder model folder (no model can be had) and loads Model from it.
package org.vosk.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import org.vosk.Model

object StorageService {
    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Off the main thread: makes getExternalFilesDir(null)/[targetPath]/[sourcePath] with a uuid file naming the
     * asset, then loads the model from it. Both callbacks run on the main thread.
     */
    @JvmStatic
    fun unpack(
        context: Context,
        sourcePath: String,
        targetPath: String,
        completeCallback: Callback<Model>,
        errorCallback: Callback<IOException>
    ) {
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        worker.execute {
            try {
                val folder = File(File(root, targetPath), sourcePath)
                if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Nie można utworzyć ${folder.path}")
                File(folder, "uuid").writeText(sourcePath)
                val model = Model(folder.absolutePath)
                main.post { completeCallback.onComplete(model) }
            } catch (error: IOException) {
                main.post { errorCallback.onComplete(error) }
            }
        }
    }
}
