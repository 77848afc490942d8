/*
 * Stand-in for the Vosk library's SpeechService, which stands for the microphone plus the
 * recogniser. It recognises no sound: what it hears is the text handed to SpeechService.hear,
 * standing for the user speaking. Each heard word grows a partial result {"partial": "..."} and
 * the whole phrase ends as a result {"text": "..."}, delivered on the main thread as Vosk does.
 */
package org.vosk.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, private val sampleRate: Float) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var listener: RecognitionListener? = null

    fun startListening(listener: RecognitionListener): Boolean {
        if (this.listener != null) return false
        this.listener = listener
        listening.add(this)
        return true
    }

    fun stop(): Boolean {
        val was = listening.remove(this)
        listener = null
        return was
    }

    private fun deliver(words: List<String>) {
        main.post {
            val target = listener ?: return@post
            for (i in 1..words.size) {
                target.onPartialResult(JSONObject().put("partial", words.take(i).joinToString(" ")).toString())
            }
            target.onResult(JSONObject().put("text", words.joinToString(" ")).toString())
        }
    }

    companion object {
        private val listening = CopyOnWriteArraySet<SpeechService>()

        /** The user says [text] to every service that is listening. */
        @JvmStatic
        fun hear(text: String) {
            val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isNotEmpty()) listening.forEach { it.deliver(words) }
        }
    }
}
