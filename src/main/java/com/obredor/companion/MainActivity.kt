package com.obredor.companion

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButton

/**
 * The launcher screen: the server's page in a WebView with the microphone and camera bridges,
 * enrolment and registration with the server, the offline wake word, and the live call button.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var vision: ArisCameraVisionEngine
    private lateinit var mic: ArisNativeMic
    private var wakeWord: VoskWakeWordEngine? = null

    @Volatile private var server = ""
    @Volatile private var user = ""
    @Volatile private var token = ""

    /** A call that closes with EXTRA_OPEN_AR turns this screen's eyes on. */
    private val liveCall =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data?.getBooleanExtra(LiveCallCameraActivity.EXTRA_OPEN_AR, false) == true) {
                vision.enableEyes()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        vision = ArisCameraVisionEngine(this, this, web)
        mic = ArisNativeMic(this, web) { vision.onSpeechStart() }
        web.addJavascriptInterface(mic, "ArisNativeMic")
        web.addJavascriptInterface(vision, "ArisEyes")
        // The bridges report a refusal to the page themselves.
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), 1
        )

        Thread { connect() }.start()

        VoskModelManager.ensure(this) { ready, _ -> if (ready) startWakeWord() }

        findViewById<MaterialButton>(R.id.btn_live_call).setOnClickListener {
            liveCall.launch(
                Intent(this, LiveCallCameraActivity::class.java)
                    .putExtra(LiveCallCameraActivity.EXTRA_SERVER, server)
                    .putExtra(LiveCallCameraActivity.EXTRA_USER, user)
                    .putExtra(LiveCallCameraActivity.EXTRA_TOKEN, token)
            )
        }
    }

    /** Finds the server, enrols once as "guest", registers the device and loads the page. */
    private fun connect() {
        val prefs = getSharedPreferences("aris", MODE_PRIVATE)
        val base = CompanionRegistrar.baseHttp(prefs.getString("server", "").orEmpty())
            .ifBlank { CompanionRegistrar.discoverServer().orEmpty() }
        if (base.isBlank()) return
        user = prefs.getString("user", "").orEmpty()
        token = prefs.getString("token", "").orEmpty()
        if (token.isBlank()) {
            CompanionRegistrar.enroll(this, base, "guest")?.let { enrollment ->
                user = enrollment.user
                token = enrollment.token
                prefs.edit().putString("server", base).putString("user", user).putString("token", token).apply()
            }
        }
        CompanionRegistrar.register(this, base, user, token)
        server = base
        runOnUiThread {
            vision.configure(base, user, token)
            web.loadUrl(base)
        }
    }

    /** A phrase that holds the wake word and a command sends the command to the page. */
    private fun startWakeWord() {
        val engine = VoskWakeWordEngine(this, { text ->
            val command = WakeWordMatcher.commandAfterWake(text)
            if (command.isNotBlank()) mic.emitTranscript(command)
        }, { vision.onSpeechStart() })
        wakeWord = engine
        engine.start()
    }

    override fun onDestroy() {
        wakeWord?.stop()
        mic.release()
        vision.release()
        super.onDestroy()
    }
}
