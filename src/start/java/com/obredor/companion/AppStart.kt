/*
 * Seeds the "aris" preferences with the server URL, enrolment key and model URL, and grants both
 * permissions before the activity is built. MainActivity's connect() therefore skips discovery and
 * enrols, and the model manager downloads from that server. It then waits until the page is loaded
 * and the model is ready, and repeats a phrase to the speech service until the page has received
 * any script.
 */
package com.obredor.companion

import android.Manifest
import android.content.Context
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.vosk.android.SpeechService
import stubs.ArisStubServer

/**
 * The app's start in its host, Robolectric, against the stand-in ARIS server on loopback (the
 * README's start command; not one of the tests). It launches the launcher activity as Android does,
 * runs it a few seconds, says the wake word, and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val aris = ArisStubServer("clave-local").start()
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("aris", Context.MODE_PRIVATE)
        // commit() writes at once, so the values are there when connect() reads them on its own
        // thread.
        prefs.edit().putString("server", aris.url).putString("enroll_key", "clave-local")
            .putString("model_url", "${aris.url}/vosk/model.zip").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume, so the connect thread, the model download and the
        // permission request all begin here.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val web = controller.get().findViewById<WebView>(R.id.web)
        waitUntil("the page and the model", 20_000) {
            shadowOf(web).lastLoadedUrl != null && VoskModelManager.isReady(app)
        }
        // The phrase is heard again on every pass, so it still lands if the wake-word engine
        // starts late.
        val scripts = pageScripts(web, "the wake word", 3_000) {
            SpeechService.hear("Aris, abre la cámara")
            it.isNotEmpty()
        }
        println("""
            |== The app ran against the stand-in server at ${aris.url}
            |launched:        ${launch.component?.className}
            |page loaded:     ${shadowOf(web).lastLoadedUrl}
            |stored user:     ${prefs.getString("user", "")} (token ${prefs.getString("token", "")})
            |device kept:     ${aris.devices.values.joinToString { it.optString("device_id") + " " + it.optString("model") }}
            |offline model:   ${if (VoskModelManager.isReady(app)) "downloaded" else "missing"} in ${VoskModelManager.modelDir(app)}
            |wake word:       ${if (scripts.isNotEmpty()) "listening" else "not listening"} (heard "Aris, abre la cámara")
            |page got:        ${scripts.joinToString("\n|                 ")}
            """.trimMargin())
        // The activity goes first, so onDestroy stops the wake word, mic and camera before the
        // server shuts down.
        controller.destroy()
        aris.shutdown()
    }
}
