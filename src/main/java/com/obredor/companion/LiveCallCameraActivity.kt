/*
 * Runs a hands-free voice and camera call against a server through one WebSocket client. Binary
 * chunks that arrive between segment start and end messages are collected into MP3 clips, queued,
 * and played one after another on a dedicated audio thread. A second thread records the
 * microphone, detects a spoken turn by loudness, uploads it as WAV to an HTTP transcription
 * endpoint, and sends the returned text over the socket. Shared flags coordinate the threads:
 * running stops both loops, micMuted and isSpeaking pause recording, and wsConnected holds
 * recording until the link is up. Camera commands from the socket and from the buttons both drive
 * the vision engine, whose payloads go out as binary frames.
 */
package com.obredor.companion

import android.Manifest
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Experiencia tipo videollamada: voz con Fish Audio y los datos de la cámara
 * viajan por el mismo WebSocket binario.
 */
class LiveCallCameraActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var statusBadge: TextView
    private lateinit var transcriptPill: TextView
    private lateinit var btnFlip: MaterialButton
    private lateinit var btnMic: MaterialButton
    private lateinit var btnEyes: MaterialButton
    private lateinit var btnArMode: MaterialButton
    private lateinit var btnHangup: MaterialButton

    private var visionEngine: ArisCameraVisionEngine? = null

    /**
     * Created only in connectWs. It stays null when no server root is set, so every use goes
     * through a safe call.
     */
    private var deviceWs: ArisWsClient? = null

    /**
     * Single daemon thread that owns the recording loop, so it never keeps the process alive on
     * its own.
     */
    private val micExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "aris-call-mic").apply { isDaemon = true }
    }
    private val audioExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "aris-call-fish-audio").apply { isDaemon = true }
    }
    /**
     * Complete MP3 clips waiting to be played. The unbounded queue means offer always succeeds. An
     * empty array is the stop signal that onDestroy posts.
     */
    private val audioQueue = java.util.concurrent.LinkedBlockingQueue<ByteArray>()

    /**
     * Guards segmentBuf. The socket's binary callback appends to it, and handleWsText swaps it for
     * a fresh buffer at segment boundaries.
     */
    private val segmentLock = Any()
    private var segmentBuf = java.io.ByteArrayOutputStream()

    /**
     * Cleared once, in onDestroy. Both worker loops check it to exit.
     */
    private val running = AtomicBoolean(true)
    private val micMuted = AtomicBoolean(false)
    /**
     * True while queued clips are playing. The mic loop will not open a recorder while it is set,
     * and it stops an open one on the next frame, so the assistant's own voice is not transcribed.
     */
    private val isSpeaking = AtomicBoolean(false)
    /**
     * Volatile so onDestroy, on the main thread, can stop the player that the audio thread is
     * using.
     */
    @Volatile private var activePlayer: MediaPlayer? = null

    private var serverRoot = ""
    private var userId = "demo_user"
    private var authToken = ""

    /**
     * Written from the socket's status callback and read by the mic thread, so it is volatile.
     */
    @Volatile
    private var wsConnected = false

    /**
     * Only the camera grant decides here. If audio is refused, the call still starts, but
     * startHandsFreeMicLoop returns without recording.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val camOk = grants[Manifest.permission.CAMERA] == true
            if (camOk) {
                startLiveCallSystems()
            } else {
                Toast.makeText(this, "Permiso de cámara requerido para videollamada.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_call_camera)

        previewView = findViewById(R.id.live_preview)
        statusBadge = findViewById(R.id.live_status_badge)
        transcriptPill = findViewById(R.id.live_transcript_pill)
        btnFlip = findViewById(R.id.btn_flip_camera)
        btnMic = findViewById(R.id.btn_toggle_mic)
        btnEyes = findViewById(R.id.btn_toggle_eyes)
        btnArMode = findViewById(R.id.btn_ar_mode)
        btnHangup = findViewById(R.id.btn_hangup)

        // Each setting prefers the intent extra, then the stored preference. For the server, a
        // blank stored value falls back to a built-in default, which is passed through
        // CompanionRegistrar.baseHttp.
        val prefs = getSharedPreferences("aris", MODE_PRIVATE)
        serverRoot = intent.getStringExtra(EXTRA_SERVER).orEmpty().ifBlank {
            CompanionRegistrar.baseHttp(
                prefs.getString("server", "").orEmpty()
                    .ifBlank { "https://aris-server.example" }
            )
        }
        userId = intent.getStringExtra(EXTRA_USER).orEmpty().ifBlank {
            prefs.getString("user", "demo_user").orEmpty()
        }
        authToken = intent.getStringExtra(EXTRA_TOKEN).orEmpty().ifBlank {
            prefs.getString("token", "").orEmpty()
        }

        // The socket is created before the vision engine. A connect callback that fires this early
        // sees visionEngine as null and reports eyes off with facing "back".
        connectWs()
        startAudioPlayerLoop()

        // Camera payloads are sent as binary socket frames. The lambda returns false when there is
        // no client or the send fails.
        visionEngine = ArisCameraVisionEngine(this, this, null) { payload ->
            deviceWs?.sendBinary(payload) == true
        }.apply {
            configure(serverRoot, userId, authToken)
            setPreviewSurfaceProvider(previewView.surfaceProvider)
        }

        btnFlip.setOnClickListener {
            visionEngine?.switchCamera()
            refreshBadge()
        }
        // Unmuting only tells the vision engine that speech is starting. The mic loop notices the
        // change on its next 160 ms poll.
        btnMic.setOnClickListener {
            micMuted.set(!micMuted.get())
            btnMic.text = if (micMuted.get()) "🔇" else "🎙️"
            if (!micMuted.get()) visionEngine?.onSpeechStart()
            refreshBadge()
        }
        btnEyes.setOnClickListener {
            val eng = visionEngine ?: return@setOnClickListener
            val nextOn = !eng.isEyesActive()
            eng.setEyesActive(nextOn)
            btnEyes.text = if (nextOn) "👁️" else "🙈"
            // Tells the server the new eyes state and the current facing. The send is skipped when
            // no client exists.
            deviceWs?.sendJson(
                JSONObject()
                    .put("type", "vision_state")
                    .put("enabled", nextOn)
                    .put("facing", eng.currentFacing()),
            )
            refreshBadge()
        }
        btnArMode.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_OPEN_AR, true))
            finish()
        }
        btnHangup.setOnClickListener { finish() }

        val camOk = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val micOk = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        // Both permissions must already be held to start right away. Otherwise the permission
        // callback decides.
        if (camOk && micOk) {
            startLiveCallSystems()
        } else {
            permLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }
    }

    /**
     * Reattaches the preview, turns the eyes on and announces that state before starting the mic
     * thread. Each permission path calls this at most once.
     */
    private fun startLiveCallSystems() {
        visionEngine?.setPreviewSurfaceProvider(previewView.surfaceProvider)
        visionEngine?.enableEyes()
        deviceWs?.sendJson(
            JSONObject()
                .put("type", "vision_state")
                .put("enabled", true)
                .put("facing", visionEngine?.currentFacing() ?: "back"),
        )
        refreshBadge()
        startHandsFreeMicLoop()
    }

    private fun connectWs() {
        if (serverRoot.isBlank()) {
            setSubtitle("Configura el servidor en ⚙️ para conectar la llamada.")
            return
        }
        val wsBase = serverRoot.replaceFirst(Regex("^https://"), "wss://")
            .replaceFirst(Regex("^http://"), "ws://")
        // The callbacks are, in order: text messages, binary audio chunks appended to the current
        // segment, and connection status. On each connect the current vision state is re-sent so
        // the server matches the screen.
        deviceWs = ArisWsClient(
            wsBase,
            userId,
            authToken,
            { raw -> handleWsText(raw) },
            { chunk ->
                if (chunk.isNotEmpty()) synchronized(segmentLock) { segmentBuf.write(chunk) }
            },
            { ok ->
                wsConnected = ok
                if (ok) {
                    setSubtitle("Llamada viva con Fish Audio conectada. Háblame natural.")
                    deviceWs?.sendJson(
                        JSONObject()
                            .put("type", "vision_state")
                            .put("enabled", visionEngine?.isEyesActive() == true)
                            .put("facing", visionEngine?.currentFacing() ?: "back"),
                    )
                } else {
                    setSubtitle("Reconectando llamada con ARIS…")
                }
                refreshBadge()
            },
        ).also { it.connect() }
    }

    /**
     * Text that fails to parse as JSON is ignored, and unknown types fall through. UI updates go
     * through runOnUiThread because this runs on the client's callback thread.
     */
    private fun handleWsText(raw: String) {
        val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (payload.optString("type")) {
            "assistant_delta", "note", "reply" -> {
                // The shown text prefers "display", then "text", then "content".
                val display = payload.optString("display").ifBlank { payload.optString("text") }
                    .ifBlank { payload.optString("content") }.trim()
                if (display.isNotBlank()) setSubtitle("Aris: $display")
            }
            "audio_segment_start", "audio_start" ->
                synchronized(segmentLock) { segmentBuf = java.io.ByteArrayOutputStream() }
            "audio_segment_end", "audio_end" -> {
                // The buffer is swapped under the lock, so chunks that arrive afterward start a
                // fresh segment.
                val mp3 = synchronized(segmentLock) {
                    val b = segmentBuf.toByteArray()
                    segmentBuf = java.io.ByteArrayOutputStream()
                    b
                }
                // Segments of 400 bytes or fewer are dropped instead of being played.
                if (mp3.size > 400) audioQueue.offer(mp3)
            }
            "camera.switch" -> {
                visionEngine?.switchCamera(payload.optString("facing", ""))
                runOnUiThread { refreshBadge() }
            }
            "camera.capture" ->
                visionEngine?.captureNow(payload.optString("facing", ""))
            "camera.toggle" -> {
                val en = payload.optBoolean("enabled", true)
                visionEngine?.setEyesActive(en)
                runOnUiThread {
                    btnEyes.text = if (en) "👁️" else "🙈"
                    refreshBadge()
                }
            }
        }
    }

    /**
     * Plays clips strictly in arrival order, one at a time. take blocks until a clip arrives. An
     * interrupt from shutdownNow makes it throw, which becomes null and ends the loop.
     */
    private fun startAudioPlayerLoop() {
        audioExecutor.execute {
            while (running.get()) {
                val mp3 = runCatching { audioQueue.take() }.getOrNull() ?: break
                if (!running.get() || mp3.isEmpty()) break
                // Set before playback so the mic loop, which checks this flag every frame, stops
                // recording.
                isSpeaking.set(true)
                // The player is given a file path, so each clip is written to the cache directory
                // under a nanoTime name.
                val tmp = java.io.File(cacheDir, "aris_call_${System.nanoTime()}.mp3")
                try {
                    tmp.writeBytes(mp3)
                    // Either completion or an error releases the latch, so a bad clip does not
                    // hang the thread. The 30 s timeout caps a clip that reports neither.
                    val done = CountDownLatch(1)
                    val mp = MediaPlayer().also { activePlayer = it }.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        )
                        setDataSource(tmp.absolutePath)
                        setOnCompletionListener { done.countDown() }
                        // Returning true marks the error as handled, so the completion listener is
                        // not also invoked.
                        setOnErrorListener { _, _, _ -> done.countDown(); true }
                        prepare()
                        start()
                    }
                    done.await(30L, TimeUnit.SECONDS)
                    runCatching { mp.stop() }
                    runCatching { mp.release() }
                    activePlayer = null
                } catch (e: Exception) {
                    runCatching { activePlayer?.release() }
                    activePlayer = null
                } finally {
                    runCatching { tmp.delete() }
                    // Cleared only when nothing else is queued, so the mic stays paused across
                    // back-to-back clips.
                    if (audioQueue.isEmpty()) isSpeaking.set(false)
                }
            }
        }
    }

    /**
     * Each pass of the outer loop opens a fresh recorder, captures one spoken turn, and
     * transcribes it. While muted, playing or disconnected, it only polls every 160 ms.
     */
    private fun startHandsFreeMicLoop() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        micExecutor.execute {
            val sr = 16_000
            val minBufferSize = AudioRecord.getMinBufferSize(
                sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // sr / 2 is 8000 bytes, a quarter second of 16-bit mono. If the platform minimum is
            // smaller, the recorder gets 16000 bytes, which is half a second.
            val recordBufferSize = max(minBufferSize, sr / 2)
            while (running.get()) {
                if (micMuted.get() || isSpeaking.get() || !wsConnected) {
                    runCatching { Thread.sleep(160) }
                    continue
                }
                val recorder = runCatching {
                    AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        sr,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        recordBufferSize * 2,
                    )
                }.getOrNull()
                // A recorder that fails to create or initialize is released, and the loop retries
                // after 500 ms.
                if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                    runCatching { recorder?.release() }
                    runCatching { Thread.sleep(500) }
                    continue
                }
                val pcm = java.io.ByteArrayOutputStream()
                // At 16 kHz, a frame is 1600 samples (100 ms) and the pre-roll ring holds 4800
                // samples.
                val frame = ShortArray((sr * 0.10f).toInt())
                val preRoll = ShortArray((sr * 0.30f).toInt()) // ~300 ms de audio previo al habla
                var prPos = 0
                var prCount = 0
                var speechStarted = false
                var noiseFloor = 0.014
                val startedAt = System.currentTimeMillis()
                var lastVoiceAt = startedAt
                try {
                    recorder.startRecording()
                    // Leaves early as soon as mute or playback begins. Whatever was captured up to
                    // then still goes on to transcription.
                    while (running.get() && !micMuted.get() && !isSpeaking.get()) {
                        val read = recorder.read(frame, 0, frame.size)
                        if (read <= 0) break
                        var sum = 0.0
                        for (i in 0 until read) {
                            // RMS is taken over samples scaled to [-1, 1). For example, a steady
                            // sample of 3277 gives about 0.1.
                            val x = frame[i] / 32768.0
                            sum += x * x
                        }
                        val rms = sqrt(sum / read)
                        // The threshold is 2.25 times the noise floor, never below 0.014. The
                        // starting floor of 0.014 gives 0.0315.
                        val threshold = max(noiseFloor * 2.25, 0.014)
                        val now = System.currentTimeMillis()
                        // Only quiet frames move the floor, as an average weighted 0.06 toward the
                        // new value. From 0.014, an rms of 0.01 gives 0.01376.
                        if (rms < threshold) noiseFloor = noiseFloor * 0.94 + rms * 0.06
                        if (!speechStarted && rms >= threshold) {
                            speechStarted = true
                            visionEngine?.onSpeechStart()
                            // Flushes the ring oldest first. Before it fills, the oldest sample is
                            // at index 0. Once full, it is at prPos, the next slot to be
                            // overwritten.
                            val count = min(prCount, preRoll.size)
                            val start = if (prCount < preRoll.size) 0 else prPos
                            for (i in 0 until count) writeSample(pcm, preRoll[(start + i) % preRoll.size])
                        }
                        // After speech starts, every frame is kept, including quiet ones. Only
                        // loud frames refresh lastVoiceAt.
                        if (speechStarted) {
                            for (i in 0 until read) writeSample(pcm, frame[i])
                            if (rms >= threshold) lastVoiceAt = now
                        } else {
                            for (i in 0 until read) {
                                preRoll[prPos] = frame[i]
                                prPos = (prPos + 1) % preRoll.size
                                if (prCount < preRoll.size) prCount++
                            }
                        }
                        // Turn limits: 8 s with no speech ends this pass with an empty buffer, 1.2
                        // s of silence ends a turn, and 14 s from recorder start caps any turn.
                        if (!speechStarted && now - startedAt > 8_000L) break
                        if (speechStarted && now - lastVoiceAt >= 1_200L) break
                        if (speechStarted && now - startedAt >= 14_000L) break
                    }
                } finally {
                    runCatching { recorder.stop() }
                    runCatching { recorder.release() }
                }
                // Fewer than 3200 bytes (1600 samples, 100 ms at 16 kHz) are discarded, which
                // includes passes where speech never started.
                if (!running.get() || pcm.size() < sr * 2 / 10) continue
                // The upload blocks this thread, so no new recording starts until the request
                // returns or times out.
                val text = transcribeWav(pcm.toByteArray(), sr)
                if (text.isNotBlank() && running.get()) {
                    setSubtitle("Tú: $text")
                    deviceWs?.sendVoice(text)
                }
            }
        }
    }

    /**
     * Posts the audio as multipart field "file" to /asr/transcribe, with the language set to
     * Spanish. The base is the client's httpBase if it is not blank, otherwise serverRoot. The
     * method returns "" when there is no base, on a non-2xx status, on any exception, or when
     * "text" is missing.
     */
    private fun transcribeWav(pcm: ByteArray, sr: Int): String {
        val http = deviceWs?.httpBase()?.ifBlank { serverRoot } ?: serverRoot
        val base = http.trimEnd('/')
        if (base.isBlank()) return ""
        val wav = buildWav(pcm, sr)
        // A new random boundary is built for each request from a UUID with its dashes removed.
        val boundary = "----ArisCall${UUID.randomUUID().toString().replace("-", "")}"
        val conn = (URL("$base/asr/transcribe?language=es").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("X-User-Id", userId)
            if (authToken.isNotBlank()) setRequestProperty("X-Aris-Token", authToken)
        }
        return try {
            conn.outputStream.use { o ->
                o.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"call.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
                o.write(wav)
                o.write("\r\n--$boundary--\r\n".toByteArray())
            }
            if (conn.responseCode !in 200..299) {
                ""
            } else {
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("text", "").trim()
            }
        } catch (e: Exception) {
            ""
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Writes one 16-bit sample little-endian, low byte first. For example, -2 (0xFFFE) becomes FE
     * then FF, the order the WAV data chunk expects.
     */
    private fun writeSample(out: java.io.ByteArrayOutputStream, sample: Short) {
        out.write(sample.toInt() and 0xff)
        out.write((sample.toInt() shr 8) and 0xff)
    }

    /**
     * Builds the 44-byte header for mono 16-bit PCM. It holds the RIFF size (36 plus the data
     * length), fmt size 16, format 1, one channel, the sample rate, a byte rate of sr * 2 (32000
     * at 16 kHz), block align 2, 16 bits, and the data length. The bytes in pcm must match that
     * layout.
     */
    private fun buildWav(pcm: ByteArray, sr: Int): ByteArray {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.size)
        h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sr).putInt(sr * 2).putShort(2).putShort(16)
        h.put("data".toByteArray()).putInt(pcm.size)
        return java.io.ByteArrayOutputStream(pcm.size + 44).apply {
            write(h.array()); write(pcm)
        }.toByteArray()
    }

    /**
     * Callable from any thread, since the update is posted to the UI thread.
     */
    private fun setSubtitle(text: String) {
        runOnUiThread { transcriptPill.text = text }
    }

    /**
     * Rebuilds the badge from the eyes state and facing, the mute flag and the link flag, on the
     * UI thread.
     */
    private fun refreshBadge() {
        runOnUiThread {
            val eng = visionEngine
            val eyes = if (eng?.isEyesActive() == true) {
                "Ojos (${eng.currentFacing()})"
            } else {
                "Ojos Pausa"
            }
            val mic = if (micMuted.get()) "Mute" else "Voz Fish"
            val link = if (wsConnected) "LIVE" else "…"
            statusBadge.text = "ARIS 60 FPS · $link · $eyes · $mic"
        }
    }

    /**
     * Clears running first, then posts the empty sentinel so a player thread blocked in take wakes
     * up and exits. After that it stops the current clip, releases the camera and socket, and
     * interrupts both executors.
     */
    override fun onDestroy() {
        running.set(false)
        audioQueue.offer(ByteArray(0))
        runCatching { activePlayer?.stop() }
        runCatching { activePlayer?.release() }
        visionEngine?.release()
        deviceWs?.close()
        runCatching { micExecutor.shutdownNow() }
        runCatching { audioExecutor.shutdownNow() }
        super.onDestroy()
    }

    /**
     * Intent extra keys. EXTRA_OPEN_AR is set to true in the result when the AR button closes the
     * call.
     */
    companion object {
        const val EXTRA_SERVER = "extra_server"
        const val EXTRA_USER = "extra_user"
        const val EXTRA_TOKEN = "extra_token"
        const val EXTRA_OPEN_AR = "extra_open_ar"
    }
}
