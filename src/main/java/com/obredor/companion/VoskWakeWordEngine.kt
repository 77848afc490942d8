/*
 * Runs continuous on-device recognition over the model that VoskModelManager unpacks. It turns
 * partial hypotheses into wake notifications and final hypotheses into phrase callbacks. start
 * builds the model, recognizer and speech service in that order and holds them until stop releases
 * them. Both methods are synchronized on the instance, so they cannot interleave.
 */
package com.obredor.companion

import android.content.Context
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/** Escucha continua para la variante local de ARIS. */
class VoskWakeWordEngine(
    private val context: Context,
    private val onPhrase: (String) -> Unit,
    private val onWake: () -> Unit,
) {
    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var speech: SpeechService? = null
    @Volatile private var lastFinal = ""
    @Volatile private var lastFinalAt = 0L
    @Volatile private var lastWakeAt = 0L

    @Synchronized
    fun start(): Boolean {
        // If the engine is already listening, this returns true without loading the model again.
        if (speech != null) return true
        return try {
            val loadedModel = Model(VoskModelManager.modelDir(context).absolutePath)
            val rec = Recognizer(loadedModel, 16_000.0f)
            val svc = SpeechService(rec, 16_000.0f)
            // The fields are stored before listening begins so that, if startListening throws, the
            // stop call in the catch block can still release them.
            model = loadedModel; recognizer = rec; speech = svc
            svc.startListening(object : RecognitionListener {
                override fun onPartialResult(hypothesis: String?) {
                    val text = textOf(hypothesis, "partial")
                    // Partial results repeat as speech continues, so the wake word is reported
                    // many times. With the 1500 ms window, partials at 0 ms and 900 ms give one
                    // onWake, and a partial at 1600 ms gives another.
                    if (text.isNotBlank() && WakeWordMatcher.containsWake(text)) {
                        val now = System.currentTimeMillis()
                        if (now - lastWakeAt < 1500) return
                        lastWakeAt = now; onWake()
                    }
                }
                override fun onResult(hypothesis: String?) { handleFinal(hypothesis) }
                override fun onFinalResult(hypothesis: String?) { handleFinal(hypothesis) }
                override fun onError(exception: Exception?) {}
                override fun onTimeout() {}
            })
            true
        } catch (e: Exception) {
            stop(); false
        }
    }

    /**
     * Both onResult and onFinalResult land here. Identical text within 1500 ms of the last
     * delivery is dropped, so an utterance reported by both callbacks reaches onPhrase only once.
     */
    private fun handleFinal(hypothesis: String?) {
        val text = textOf(hypothesis, "text")
        if (text.isBlank()) return
        val now = System.currentTimeMillis()
        if (text == lastFinal && now - lastFinalAt < 1500) return
        lastFinal = text; lastFinalAt = now
        onPhrase(text)
    }

    /**
     * Reads the named field from the JSON hypothesis. Null, blank or malformed input, or a missing
     * field, all yield "".
     */
    private fun textOf(hypothesis: String?, field: String): String {
        if (hypothesis.isNullOrBlank()) return ""
        return runCatching { JSONObject(hypothesis).optString(field) }.getOrDefault("")
            .trim()
    }

    @Synchronized
    fun stop() {
        // Each release is wrapped so that one failure does not stop the others. The references are
        // nulled so that the next start builds everything anew.
        runCatching { speech?.stop() }; speech = null
        runCatching { recognizer?.close() }; recognizer = null
        runCatching { model?.close() }; model = null
    }
}
