// Stand-in for Vosk's org.vosk.Model (vosk-android is not served and no Polish model can be had): holds the model folder path only.
package org.vosk

import java.io.IOException

class Model(val path: String) {
    init {
        if (path.isBlank()) throw IOException("Brak folderu modelu")
    }

    fun close() = Unit
}
