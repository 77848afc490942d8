/*
 * Starts MainActivity with the "aris" preferences pointing at the server and holding the enrolment
 * key and model URL but no token, then checks onCreate's work. connect() enrols as guest, saves
 * server, user and token, registers the device and loads the page, and both JavaScript bridges are
 * installed. The wake word hands its command to the page. The call button passes the saved
 * credentials to LiveCallCameraActivity, and a result with EXTRA_OPEN_AR turns the eyes on.
 */
package com.obredor.companion

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.vosk.android.SpeechService
import stubs.ArisStubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aris = ArisStubServer("clave").start()

    @After
    fun stop() = aris.shutdown()

    @Test
    fun startsEnrolsLoadsThePageListensAndOpensTheCall() {
        val prefs = app.getSharedPreferences("aris", Context.MODE_PRIVATE)
        prefs.edit().putString("server", aris.url).putString("enroll_key", "clave")
            .putString("model_url", "${aris.url}/vosk/model.zip").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = activity.findViewById<WebView>(R.id.web)

        // connect() runs on a background thread, so the page loads some time after setup().
        waitUntil("the page") { shadowOf(web).lastLoadedUrl == aris.url }
        val token = prefs.getString("token", "")!!
        assertEquals("guest", aris.tokens[token])
        assertEquals(listOf(aris.url, "guest"), listOf(prefs.getString("server", ""), prefs.getString("user", "")))
        assertEquals("guest", aris.devices[CompanionRegistrar.deviceId(app)]?.getString("user"))
        assertTrue(shadowOf(web).getJavascriptInterface("ArisNativeMic") is ArisNativeMic)
        val eyes = shadowOf(web).getJavascriptInterface("ArisEyes") as ArisCameraVisionEngine

        // Only the words after the wake word reach the page, through the mic bridge's transcript
        // script.
        val command = "window.onArisNativeTranscript && window.onArisNativeTranscript(\"abre la cámara\")"
        // The wake-word engine starts only once the model download finishes, so the phrase is
        // heard again on every pass until the command shows up.
        waitUntil("the wake word") {
            SpeechService.hear("Aris, abre la cámara")
            shadowOf(web).lastEvaluatedJavascript == command
        }
        assertTrue(VoskModelManager.isReady(app))

        activity.findViewById<MaterialButton>(R.id.btn_live_call).performClick()
        val call = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LiveCallCameraActivity::class.java.name, call.component?.className)
        assertEquals(listOf(aris.url, "guest", token), listOf(LiveCallCameraActivity.EXTRA_SERVER,
            LiveCallCameraActivity.EXTRA_USER, LiveCallCameraActivity.EXTRA_TOKEN).map { call.getStringExtra(it) })
        // receiveResult feeds the registered liveCall callback, the path by which the call's
        // result turns the eyes on.
        shadowOf(activity).receiveResult(call, Activity.RESULT_OK, Intent().putExtra(LiveCallCameraActivity.EXTRA_OPEN_AR, true))
        assertTrue(eyes.isEyesActive())
        controller.destroy()
    }
}
