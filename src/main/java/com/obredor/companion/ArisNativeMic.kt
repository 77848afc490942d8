/*
 * Records one spoken utterance from the device microphone for a WebView page, keeps only the part
 * around detected speech, wraps the 16-bit PCM in a WAV container and posts it to a transcription
 * endpoint. Page script calls start or startContinuous, which checks permission, waits briefly for
 * any earlier session to finish, claims the recording flag and runs recordAndSend on a single
 * background thread. stop, stopAndReset and release only raise a flag that the capture loop polls
 * between frames. Progress and results reach the page through emitState and emitTranscript, which
 * post script calls to the main looper, where WebView calls must run.
 */
package com.obredor.companion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Methods marked JavascriptInterface can be called from page script on a binder thread, not the
 * main thread.
 */
class ArisNativeMic(
    private val context: Context,
    private val web: WebView,
    private val onSpeechStart: (() -> Unit)? = null
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * True from a successful compareAndSet in startContinuous until the worker's finally block
     * runs.
     */
    private val recording = AtomicBoolean(false)
    /**
     * A single thread means at most one capture runs at a time, and as a daemon thread it does not
     * keep the process alive.
     */
    private val micExecutor: ExecutorService = Executors.newSingleThreadExecutor { job ->
        Thread(job, "aris-native-mic").apply { isDaemon = true }
    }
    /**
     * Volatile because page calls write it on one thread and the capture loop reads it on the
     * worker thread.
     */
    @Volatile private var stopRequested = false

    @JavascriptInterface
    fun available(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun start(base: String, user: String, token: String) {
        startContinuous(base, user, token)
    }

    @JavascriptInterface
    fun startContinuous(base: String, user: String, token: String) {
        if (!available()) {
            emitState("denied", "Concede el permiso de micrófono en Ajustes de Android.")
            return
        }
        // This sleeps the calling bridge thread for up to 900 ms while the previous session winds
        // down.
        if (!awaitIdle(900)) {
            emitState("busy", "El micrófono anterior todavía se está cerrando.")
            return
        }
        // Two callers could both pass awaitIdle, and compareAndSet lets only one of them claim the
        // microphone.
        if (!recording.compareAndSet(false, true)) {
            emitState("busy", "El micrófono está ocupado.")
            return
        }
        stopRequested = false
        micExecutor.execute {
            try {
                recordAndSend(base, user.ifBlank { "guest" }, token)
            } catch (error: Exception) {
                emitState("error", error.message ?: error.javaClass.simpleName)
            } finally {
                // Clearing the flag here also covers sessions that end by exception or by an early
                // return.
                recording.set(false)
            }
        }
    }

    /**
     * Not exposed to script; shutdownNow interrupts the worker as well as raising the stop flag.
     */
    fun release() {
        stopRequested = true
        runCatching { micExecutor.shutdownNow() }
    }

    @JavascriptInterface
    fun stop() {
        stopRequested = true
    }

    /**
     * Returns true only if the worker finished within 900 ms of the stop request.
     */
    @JavascriptInterface
    fun stopAndReset(): Boolean {
        stopRequested = true
        return awaitIdle(900)
    }

    /**
     * Polls every 10 ms and returns true at once when nothing is recording.
     */
    private fun awaitIdle(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (recording.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        return !recording.get()
    }

    @JavascriptInterface
    fun isRecording(): Boolean = recording.get()

    private fun recordAndSend(base: String, user: String, token: String) {
        val sampleRate = SAMPLE_RATE
        val min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At 16 kHz, sampleRate / 2 is 8000, and the recorder gets twice the larger value in
        // bytes, so at least 16000 bytes, which is half a second of 16-bit mono.
        val bufferSize = maxOf(min, sampleRate / 2)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize * 2
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            emitState("error", "El micrófono del dispositivo no está disponible.")
            return
        }

        val pcm = ByteArrayOutputStream()
        // 1600 samples, which is 100 ms per read.
        val frame = ShortArray(FRAME_SAMPLES)
        // Ring buffer of audio heard before speech starts, so the first syllable is not cut off
        val preroll = ShortArray(PREROLL_SAMPLES)
        // prerollPos is the next slot to overwrite, and prerollCount counts filled slots up to
        // 4800, which is 300 ms.
        var prerollPos = 0
        var prerollCount = 0
        val start = System.currentTimeMillis()
        var lastVoiceAt = start
        var speechStarted = false
        // The first threshold is therefore 0.012 × 2.2 = 0.0264.
        var noiseFloor = MIN_VOICE_THRESHOLD
        emitState("listening")
        try {
            recorder.startRecording()
            while (!stopRequested) {
                val count = recorder.read(frame, 0, frame.size)
                // A zero result or a negative error code carries no samples and ends the recording.
                if (count <= 0) break
                var energy = 0.0
                for (i in 0 until count) {
                    // Scales each sample to the range −1 to just under 1, so a steady value of
                    // 1000 gives an rms near 0.0305, which is above the initial threshold.
                    val sample = frame[i] / 32768.0
                    energy += sample * sample
                }
                val rms = sqrt(energy / count)
                val threshold = maxOf(noiseFloor * ADAPTIVE_MARGIN, MIN_VOICE_THRESHOLD)
                val now = System.currentTimeMillis()
                // Quiet frames slowly adapt the noise floor estimate
                if (rms < threshold) {
                    // Only quiet frames update this moving average, so speech does not raise it;
                    // for example, a floor of 0.012 and an rms of 0.002 give 0.0115. The floor may
                    // drop below 0.012, but the threshold never does.
                    noiseFloor = (noiseFloor * NOISE_DECAY) + (rms * (1.0 - NOISE_DECAY))
                }
                // The first loud frame fires the callback, whose errors are swallowed, and then
                // writes the buffered pre-speech audio oldest sample first.
                if (!speechStarted && rms >= threshold) {
                    speechStarted = true
                    runCatching { onSpeechStart?.invoke() }
                    val retained = minOf(prerollCount, preroll.size)
                    // Until the ring fills, the oldest sample sits at index 0; after that the next
                    // write slot holds the oldest sample.
                    val firstPrerollIndex = if (prerollCount < preroll.size) 0 else prerollPos
                    for (i in 0 until retained) {
                        writeSample(pcm, preroll[(firstPrerollIndex + i) % preroll.size])
                    }
                }
                if (speechStarted) {
                    // Once speech starts, every frame is kept, including quiet ones, so up to 1.45
                    // s of trailing silence is sent.
                    for (i in 0 until count) writeSample(pcm, frame[i])
                    if (rms >= threshold) lastVoiceAt = now
                } else {
                    for (i in 0 until count) {
                        preroll[prerollPos] = frame[i]
                        prerollPos = (prerollPos + 1) % preroll.size
                        if (prerollCount < preroll.size) prerollCount++
                    }
                }
                // Capture ends after 1450 ms without a loud frame, after 7 s with no speech at
                // all, or 15 s after start, counting the wait before speech.
                val silenceDone = speechStarted && now - lastVoiceAt >= SILENCE_MS
                val inactivityDone = !speechStarted && now - start > MAX_NO_SPEECH_MS
                val maximumDone = speechStarted && now - start >= MAX_AUDIO_MS
                if (silenceDone || inactivityDone || maximumDone) break
            }
        } finally {
            // stop can throw if recording never started, and release must still run.
            runCatching { recorder.stop() }
            recorder.release()
        }

        // The minimum is 3200 bytes, which is 100 ms; when speech never started, pcm is empty and
        // this branch is taken.
        if (pcm.size() < MIN_WAV_PCM_BYTES) {
            emitState("empty", "No te escuché.")
            return
        }
        emitState("transcribing")
        // Network or JSON exceptions thrown here reach the catch in startContinuous and become an
        // error state.
        val text = transcribe(base, user, token, wav(pcm.toByteArray(), sampleRate))
        // An HTTP failure has already emitted an error state and returns an empty string, so the
        // page then also receives an empty state.
        if (text.isBlank()) {
            emitState("empty", "No se detectó voz.")
        } else {
            emitTranscript(text)
            emitState("idle")
        }
    }

    private fun transcribe(base: String, user: String, token: String, audio: ByteArray): String {
        val root = base.trim().trimEnd('/')
            .replaceFirst(Regex("^ws://"), "http://")
            .replaceFirst(Regex("^wss://"), "https://")
        if (root.isBlank()) return ""
        val endpoint = URL("$root/asr/transcribe?language=es")
        // A random boundary makes a clash with bytes inside the WAV data unlikely.
        val boundary = "----Aris${UUID.randomUUID().toString().replace("-", "")}"
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 45000
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("X-User-Id", user)
            if (token.isNotBlank()) setRequestProperty("X-Aris-Token", token)
        }
        try {
            // Builds a multipart body with a single part named file.
            connection.outputStream.use { out ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voz.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray(StandardCharsets.UTF_8))
                out.write(audio)
                out.write("\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8))
                out.flush()
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, which leaves the body empty.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                emitState("error", "Transcripción HTTP $status")
                return ""
            }
            // The body must be a JSON object; if it is not, JSONObject throws, and a missing text
            // field gives an empty result.
            return JSONObject(body).optString("text", "").trim()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes a little-endian 16-bit sample, so −2 (0xFFFE) becomes the bytes 0xFE and 0xFF.
     */
    private fun writeSample(pcm: ByteArrayOutputStream, value: Short) {
        pcm.write(value.toInt() and 0xFF)
        pcm.write((value.toInt() shr 8) and 0xFF)
    }

    private fun wav(pcm: ByteArray, sampleRate: Int): ByteArray {
        val channels = 1
        val bits = 16
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(StandardCharsets.UTF_8))
        // The RIFF size is the total file length minus 8: 36 header bytes after this field plus
        // the data.
        header.putInt(36 + pcm.size)
        header.put("WAVE".toByteArray(StandardCharsets.UTF_8))
        header.put("fmt ".toByteArray(StandardCharsets.UTF_8))
        header.putInt(16)
        header.putShort(1)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        // The byte rate is 16000 × 1 × 16 / 8 = 32000, and the block align is 2.
        header.putInt(sampleRate * channels * bits / 8)
        header.putShort((channels * bits / 8).toShort())
        header.putShort(bits.toShort())
        header.put("data".toByteArray(StandardCharsets.UTF_8))
        header.putInt(pcm.size)
        val out = ByteArrayOutputStream(44 + pcm.size)
        out.write(header.array())
        out.write(pcm)
        return out.toByteArray()
    }

    fun emitTranscript(text: String) {
        // JSONObject.quote turns the text into an escaped string literal, and the existence check
        // skips pages that define no handler.
        val js = "window.onArisNativeTranscript && window.onArisNativeTranscript(${JSONObject.quote(text)})"
        main.post { web.evaluateJavascript(js, null) }
    }

    private fun emitState(state: String, detail: String = "") {
        val js = "window.onArisNativeState && window.onArisNativeState(${JSONObject.quote(state)},${JSONObject.quote(detail)})"
        main.post { web.evaluateJavascript(js, null) }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val FRAME_MS = 100
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000
        private const val PREROLL_MS = 300
        private const val PREROLL_SAMPLES = SAMPLE_RATE * PREROLL_MS / 1000
        private const val SILENCE_MS = 1_450L
        private const val MAX_NO_SPEECH_MS = 7_000L
        private const val MAX_AUDIO_MS = 15_000L
        private const val MIN_VOICE_THRESHOLD = 0.012
        private const val ADAPTIVE_MARGIN = 2.2
        private const val NOISE_DECAY = 0.95
        /**
         * 16000 × 2 / 10 = 3200 bytes.
         */
        private const val MIN_WAV_PCM_BYTES = SAMPLE_RATE * 2 / 10
    }
}
