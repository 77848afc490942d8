package com.obredor.companion

import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.vosk.android.SpeechService

@RunWith(RobolectricTestRunner::class)
class VoskWakeWordEngineTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun hear(text: String) {
        SpeechService.hear(text)
        // SpeechService posts its results to the main looper, so idling it runs the callbacks
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wakesAndHearsPhrasesOnceTheModelIsThere() {
        val phrases = mutableListOf<String>()
        var wakes = 0
        val engine = VoskWakeWordEngine(context, { phrases.add(it) }, { wakes++ })
        assertFalse(engine.start())

        for (name in listOf("conf/model.conf", "am/final.mdl")) {
            File(VoskModelManager.modelDir(context), name).apply { parentFile!!.mkdirs() }.writeText("model")
        }
        assertTrue(engine.start())
        hear("Aris, enciende la luz")
        // A repeat of the same phrase is expected to add neither a wake nor a phrase.
        hear("Aris, enciende la luz")
        assertEquals(1, wakes)
        assertEquals(listOf("Aris, enciende la luz"), phrases)

        engine.stop()
        // Spoken while stopped, so this is never recorded.
        hear("apaga la luz")
        assertTrue(engine.start())
        hear("apaga la luz")
        assertEquals(listOf("Aris, enciende la luz", "apaga la luz"), phrases)
        engine.stop()
    }
}
