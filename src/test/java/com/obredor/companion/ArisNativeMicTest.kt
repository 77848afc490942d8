/*
 * Runs ArisNativeMic on the SpokenTurn microphone and the server and checks, in order, the scripts
 * it sends to the page. One test follows a full turn from listening to idle. The other reuses one
 * mic across a refused permission, an all-silent take, a transcription error and a stop.
 */
package com.obredor.companion

import android.Manifest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.ArisStubServer

@RunWith(RobolectricTestRunner::class)
class ArisNativeMicTest {
    private val app = RuntimeEnvironment.getApplication()
    private val web = WebView(app)
    /**
     * Each test instance gets its own server, shut down after the test.
     */
    private val aris = ArisStubServer("clave").start()

    @After
    fun stop() = aris.shutdown()

    private fun state(state: String, detail: String = "") =
        "window.onArisNativeState && window.onArisNativeState(\"$state\",\"$detail\")"

    @Test
    fun aSpokenTurnReachesThePageAsText() {
        aris.tokens["t-ana"] = "ana"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Three silent reads, then ten loud ones, then silence.
        val mic = SpokenTurn(3, 10)
        ShadowAudioRecord.setSource(mic)
        ArisNativeMic(app, web).startContinuous(aris.url, "ana", "t-ana")
        val seen = pageScripts(web, "idle") { state("idle") in it }
        // Every frame read is sent: the 300 ms heard before the speech as well, at 100 ms a frame.
        val transcript = "window.onArisNativeTranscript && window.onArisNativeTranscript(\"voz de ${mic.reads * 100} ms\")"
        assertEquals(listOf(state("listening"), state("transcribing"), transcript, state("idle")), seen)
    }

    @Test
    fun deniedSilenceServerErrorsAndStopAreReported() {
        val mic = ArisNativeMic(app, web)
        mic.startContinuous(aris.url, "ana", "t-ana")
        // The permission is not granted yet, so denied is the only script the page gets.
        pageScripts(web, "denied") { it == listOf(state("denied", "Concede el permiso de micrófono en Ajustes de Android.")) }

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A thousand silent reads hold no speech, which ends the take as empty.
        ShadowAudioRecord.setSource(SpokenTurn(1_000, 0))
        mic.startContinuous(aris.url, "ana", "t-ana")
        pageScripts(web, "empty") { state("empty", "No te escuché.") in it }

        // A ws:// base reaches the server over http://, which refuses a token it never issued.
        ShadowAudioRecord.setSource(SpokenTurn(3, 10))
        mic.startContinuous(aris.url.replace("http://", "ws://"), "ana", "t-ana")
        pageScripts(web, "error") { state("error", "Transcripción HTTP 401") in it }

        // No silence before a thousand loud reads keeps the take running, so the mic is still
        // recording when stopped.
        ShadowAudioRecord.setSource(SpokenTurn(0, 1_000))
        mic.startContinuous("", "ana", "")
        pageScripts(web, "listening") { state("listening") in it }
        assertTrue(mic.isRecording())
        // stopAndReset() returns true here because a recording was under way, and the mic reports
        // not recording afterwards.
        assertTrue(mic.stopAndReset())
        assertTrue(!mic.isRecording())
    }
}
