/*
 * Runs LiveCallCameraActivity with server, user and token extras against the server. The first
 * test follows a call: the badge shows LIVE, a vision_state reaches the server, a SpokenTurn
 * utterance reaches it as one voice message and returns as subtitles, and the reply clip plays. It
 * then covers a server camera.toggle, the eyes and mic buttons, a server-side close, hang-up and
 * the AR button. The second test refuses the permissions and expects a toast and the activity
 * finishing.
 */
package com.obredor.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.ArisStubServer

@RunWith(RobolectricTestRunner::class)
class LiveCallCameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aris = ArisStubServer("clave").start()

    @After
    fun stop() = aris.shutdown()

    private fun call(): Intent = Intent(app, LiveCallCameraActivity::class.java)
        .putExtra(LiveCallCameraActivity.EXTRA_SERVER, aris.url)
        .putExtra(LiveCallCameraActivity.EXTRA_USER, "ana")
        .putExtra(LiveCallCameraActivity.EXTRA_TOKEN, "t-ana")

    @Test
    fun callTalksListensAndObeysTheServerAndButtons() {
        aris.tokens["t-ana"] = "ana"
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(SpokenTurn(3, 10))
        val clips = CopyOnWriteArrayList<Long>()
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Keeps every player's shadow so the test can see one reach STARTED.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Each time a shadow player looks up media info, the sizes of the aris_call_ files in the
        // cache are recorded, and the clip is given 60 s with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            app.cacheDir.listFiles { f -> f.name.startsWith("aris_call_") }?.forEach { clips.add(it.length()) }
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        val controller = Robolectric.buildActivity(LiveCallCameraActivity::class.java, call())
        val activity = controller.setup().get()
        val badge = activity.findViewById<TextView>(R.id.live_status_badge)
        val subtitles = CopyOnWriteArrayList<String>()
        // The pill is overwritten turn by turn, so a watcher records every text it shows.
        activity.findViewById<TextView>(R.id.live_transcript_pill).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { subtitles.add(s.toString()) }
        })

        waitUntil("LIVE") { "LIVE" in badge.text }
        waitUntil("vision_state") { aris.visionStates.isNotEmpty() }
        waitUntil("the reply") { subtitles.any { it.startsWith("Aris: Te escuché: voz de") } }
        // single() also checks that the server got exactly one voice message.
        val heard = aris.voices.single()
        assertTrue(heard, heard.matches(Regex("voz de \\d+ ms")))
        assertTrue(subtitles.toString(), "Tú: $heard" in subtitles)
        waitUntil("the clip playing") { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        // At least one clip file over 400 bytes was present when a player loaded media.
        assertTrue(clips.toString(), clips.any { it > 400 })

        val eyes = activity.findViewById<MaterialButton>(R.id.btn_toggle_eyes)
        // A camera.toggle with enabled false from the server turns the eyes off; the button then
        // shows the closed-eyes emoji and the badge names the pause.
        aris.send(JSONObject().put("type", "camera.toggle").put("enabled", false))
        waitUntil("eyes off") { eyes.text == "🙈" && "Ojos Pausa" in badge.text }
        eyes.performClick()
        // Clicking turns the eyes back on, and the latest vision_state sent has enabled true.
        waitUntil("eyes on") { aris.visionStates.last().getBoolean("enabled") }
        assertEquals("👁️", eyes.text)
        val mic = activity.findViewById<MaterialButton>(R.id.btn_toggle_mic)
        mic.performClick()
        waitUntil("mute") { mic.text == "🔇" && "Mute" in badge.text }

        aris.closeSockets()
        waitUntil("the link lost") { "LIVE" !in badge.text }
        // After the close, the badge loses LIVE, then regains it on a second socket.
        waitUntil("the link back") { "LIVE" in badge.text && aris.socketsOpened == 2 }

        activity.findViewById<MaterialButton>(R.id.btn_hangup).performClick()
        assertTrue(activity.isFinishing)
        // The AR button still sets the result after hang-up has started finishing: RESULT_OK with
        // EXTRA_OPEN_AR true, which MainActivity's liveCall callback reads to turn its eyes on.
        activity.findViewById<MaterialButton>(R.id.btn_ar_mode).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(LiveCallCameraActivity.EXTRA_OPEN_AR, false))
        controller.destroy()
    }

    @Test
    fun refusedCameraFinishesTheCall() {
        // No permission is granted here, so the activity asks for them.
        val controller = Robolectric.buildActivity(LiveCallCameraActivity::class.java, call())
        val activity = controller.setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // -1 is PERMISSION_DENIED, given for every requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        assertEquals("Permiso de cámara requerido para videollamada.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        controller.destroy()
    }
}
