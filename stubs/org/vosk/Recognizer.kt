// Stand-in for Vosk's org.vosk.Recognizer: decodes no audio; the next recognizer fed audio reports as heard a phrase handed to hear().
package org.vosk

import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

class Recognizer(model: Model, sampleRate: Float) {
    private var finalText = ""

    /** Returns true (an utterance ended) when a phrase handed to [hear] is waiting: that phrase becomes the result. */
    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        if (len <= 0 || data.isEmpty()) return false
        val phrase = heard.poll() ?: return false
        finalText = phrase
        return true
    }

    /** The last ended utterance, as Vosk's JSON; reading it clears it. */
    val result: String
        get() = JSONObject().put("text", finalText).toString().also { finalText = "" }

    /** Vosk's partial hypothesis; the stand-in has none between phrases. */
    val partialResult: String
        get() = JSONObject().put("partial", "").toString()

    fun reset() {
        finalText = ""
    }

    fun close() = Unit

    companion object {
        private val heard = ConcurrentLinkedQueue<String>()

        /** Hands a phrase to the stand-in: the next recognizer that is fed audio reports it as heard. */
        @JvmStatic
        fun hear(phrase: String) {
            heard.add(phrase)
        }

        /** Drops phrases not yet reported. */
        @JvmStatic
        fun clearHeard() = heard.clear()
    }
}
