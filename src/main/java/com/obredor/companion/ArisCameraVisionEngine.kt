/*
 * Turns a live CameraX frame stream into occasional JPEG uploads and reports camera state back to
 * a web page. Page JavaScript (through the annotated bridge methods) and native callers only set
 * atomic flags and trigger an asynchronous camera rebind on the main thread. Each analyzed frame
 * runs on one analysis thread in processFrame. That method applies a forced-capture flag, a
 * minimum gap that depends on the network, and an 8x8 luma change test. It then converts YUV to
 * NV21, then to JPEG, rotates and downscales, and passes the bytes to one upload thread. inFlight
 * limits this to one upload at a time, and configure must supply a server base before the HTTP
 * path sends anything.
 */
package com.obredor.companion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

/**
 * On-device camera + adaptive uploader for ARIS Eyes.
 *
 * Behavior:
 * - continuous preview analysis (not timer-only)
 * - forced near-immediate capture on voice start
 * - detects meaningful visual change
 * - uses up to ~1280px long-side images for better detail
 * - prefers WebSocket realtime path with HTTP fallback
 */
class ArisCameraVisionEngine(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val web: WebView? = null,
    private val wsSender: ((ByteArray) -> Boolean)? = null,
) {

    /**
     * MAX_LONG_SIDE caps the longer image edge, the intervals are minimum gaps between unforced
     * uploads, and CHANGE_THRESHOLD is the minimum mean luma difference (0–255 scale) over the 64
     * sampled points.
     */
    companion object {
        private const val MAX_LONG_SIDE = 1280
        private const val JPEG_QUALITY = 88
        private const val WIFI_INTERVAL_MS = 3_000L
        private const val CELLULAR_INTERVAL_MS = 6_000L
        private const val CHANGE_THRESHOLD = 14
    }

    /**
     * WebView calls and camera unbinding are posted here because both must run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps frames sequential, so prevSignature comparisons are not interleaved;
     * daemon threads do not hold the process open.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aris-vision-analysis").apply { isDaemon = true }
    }
    /**
     * Network I/O runs apart from analysis; while it runs, new frames are still analyzed but
     * cannot claim the upload slot.
     */
    private val uploadExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aris-vision-upload").apply { isDaemon = true }
    }

    /**
     * eyesActive gates all frame work, inFlight is the single upload slot, forceCapture lets the
     * next analyzed frame skip the interval and change tests, and lastUploadAtMs records when the
     * last upload was started.
     */
    private val eyesActive = AtomicBoolean(false)
    private val inFlight = AtomicBoolean(false)
    private val forceCapture = AtomicBoolean(false)
    private val lastUploadAtMs = AtomicLong(0L)

    @Volatile private var facingBack: Boolean = true
    @Volatile private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Last 8x8 luma grid; null makes the next unforced frame count as changed.
     */
    @Volatile private var prevSignature: IntArray? = null
    @Volatile private var previewSurfaceProvider: Preview.SurfaceProvider? = null

    @Volatile private var serverBase: String = ""
    @Volatile private var userId: String = "overflow"
    @Volatile private var token: String = ""

    /**
     * Rebinding while active adds or removes the preview use case; a null provider binds analysis
     * alone.
     */
    fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
        previewSurfaceProvider = provider
        if (eyesActive.get()) bindCamera()
    }

    fun configure(base: String, user: String, authToken: String) {
        // Trailing slashes are removed so "$base/api/..." never contains a double slash.
        serverBase = base.trim().trimEnd('/')
        userId = user.ifBlank { "overflow" }
        token = authToken
    }

    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface fun isEyesActive(): Boolean = eyesActive.get()

    @JavascriptInterface fun currentFacing(): String = if (facingBack) "back" else "front"

    @JavascriptInterface
    fun setEyesActive(enabled: Boolean) {
        if (enabled) enableEyes() else disableEyes()
    }

    @JavascriptInterface
    fun switchCamera(target: String = "") {
        // Empty or unknown targets toggle, e.g. "" while on the back camera selects the front.
        val next = when (target.trim().lowercase()) {
            "front" -> false
            "back" -> true
            else -> !facingBack
        }
        // An active engine already on the requested camera is left untouched; an inactive one
        // still records the choice and emits state.
        if (next == facingBack && eyesActive.get()) return
        facingBack = next
        // The old grid came from the other camera, so comparing against it would count as a
        // change.
        prevSignature = null
        if (eyesActive.get()) bindCamera()
        emitEyesState()
    }

    @JavascriptInterface
    fun captureNow(camera: String = "") {
        if (!hasCameraPermission()) {
            emitEyesState("permission_denied")
            return
        }
        // A camera is switched only when a specific one is named and differs from the current one;
        // anything else keeps the current one.
        val wantsFront = camera.equals("front", ignoreCase = true)
        val wantsBack = camera.equals("back", ignoreCase = true)
        if (wantsFront && facingBack) {
            facingBack = false
            if (eyesActive.get()) bindCamera()
        } else if (wantsBack && !facingBack) {
            facingBack = true
            if (eyesActive.get()) bindCamera()
        }
        // If eyes are already on, the next analyzed frame uploads; otherwise enableEyes sets the
        // same flag and starts the camera.
        forceCapture.set(true)
        if (!eyesActive.get()) enableEyes()
    }

    /**
     * Only flags a capture; it never starts the camera itself.
     */
    fun onSpeechStart() {
        if (eyesActive.get() && hasCameraPermission()) {
            forceCapture.set(true)
        }
    }

    /**
     * "active" is emitted before the asynchronous bind finishes, so a later "camera_error" can
     * follow.
     */
    fun enableEyes() {
        if (!hasCameraPermission()) {
            emitEyesState("permission_denied")
            return
        }
        eyesActive.set(true)
        forceCapture.set(true)
        bindCamera()
        emitEyesState("active")
    }

    fun disableEyes() {
        eyesActive.set(false)
        forceCapture.set(false)
        prevSignature = null
        // cameraProvider is null if no bind has completed, and runCatching absorbs any unbind
        // failure.
        main.post { runCatching { cameraProvider?.unbindAll() } }
        emitEyesState("paused")
    }

    /**
     * The executors are never recreated here, so release is terminal for this instance.
     */
    fun release() {
        disableEyes()
        runCatching { analysisExecutor.shutdownNow() }
        runCatching { uploadExecutor.shutdownNow() }
    }

    /**
     * getInstance returns a future, and its listener runs on the main executor where CameraX
     * binding is done. Each call builds a fresh analysis use case and replaces whatever was bound
     * before.
     */
    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            runCatching {
                val provider = future.get()
                cameraProvider = provider

                val selector = if (facingBack) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }

                // KEEP_ONLY_LATEST drops frames that arrive while processFrame is still running.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply {
                        setAnalyzer(analysisExecutor) { image -> processFrame(image) }
                    }

                provider.unbindAll()
                val surfaceProv = previewSurfaceProvider
                if (surfaceProv != null) {
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(surfaceProv) }
                    provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
                } else {
                    provider.bindToLifecycle(lifecycleOwner, selector, analysis)
                }
            }.onFailure {
                emitEyesState("camera_error")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Every return path reaches the finally block, which closes the image so CameraX can deliver
     * the next frame.
     */
    private fun processFrame(image: ImageProxy) {
        try {
            if (!eyesActive.get()) return

            // getAndSet consumes the flag, so one request yields at most one forced attempt.
            val isForced = forceCapture.getAndSet(false)
            val now = System.currentTimeMillis()
            // Example on Wi-Fi: an unforced frame 2,000 ms after the last upload returns here, and
            // one at 3,500 ms goes on to the change test.
            val minInterval = if (isOnWifi()) WIFI_INTERVAL_MS else CELLULAR_INTERVAL_MS

            if (!isForced) {
                val age = now - lastUploadAtMs.get()
                if (age < minInterval) return
                // hasVisualChange also replaces prevSignature, so the baseline only advances for
                // frames that pass the interval.
                if (!hasVisualChange(image)) return
            }

            // The slot is released by the upload task's finally block, or just below if encoding
            // fails.
            if (!inFlight.compareAndSet(false, true)) return

            val jpeg = encodeHighResJpeg(image) ?: run {
                inFlight.set(false)
                return
            }

            lastUploadAtMs.set(now)
            // Facing is read now because a camera switch may happen before the upload runs.
            val facing = if (facingBack) "back" else "front"
            uploadExecutor.execute {
                try {
                    // A true result means the sender took the frame; a null sender or false result
                    // falls back to HTTP.
                    val sentWs = wsSender?.invoke(jpeg) ?: false
                    if (!sentWs) uploadHttp(jpeg, facing)
                } finally {
                    inFlight.set(false)
                }
            }
        } finally {
            image.close()
        }
    }

    /** A very small visual signature diff to ignore static idle frames. */
    private fun hasVisualChange(image: ImageProxy): Boolean {
        // A missing plane counts as a change, but a zero-sized image counts as none.
        val yPlane = image.planes.firstOrNull() ?: return true
        val buf = yPlane.buffer
        val rowStride = yPlane.rowStride
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return false

        // Sample points lie at fractions of the size, e.g. width 640 gives x = 0, 80, …, 560;
        // positions past the buffer limit read as 0.
        val sampleGrid = 8
        val signature = IntArray(sampleGrid * sampleGrid)
        var idx = 0
        for (gy in 0 until sampleGrid) {
            val y = (gy * h) / sampleGrid
            for (gx in 0 until sampleGrid) {
                val x = (gx * w) / sampleGrid
                val pos = y * rowStride + x
                // Masking with 0xFF turns the signed byte into 0–255.
                signature[idx++] = if (pos < buf.limit()) (buf.get(pos).toInt() and 0xFF) else 0
            }
        }

        val prev = prevSignature
        // The new grid becomes the baseline before the comparison, so slow drift is compared frame
        // to frame rather than against an old frame.
        prevSignature = signature
        if (prev == null) return true

        var diffSum = 0
        for (i in signature.indices) diffSum += abs(signature[i] - prev[i])
        // Integer division truncates: a diffSum of 895 gives 13 (no change), while 896 gives 14
        // (change).
        val avgDiff = diffSum / signature.size
        return avgDiff >= CHANGE_THRESHOLD
    }

    /**
     * Two stages: YuvImage gives a quality-92 JPEG, which is decoded to a Bitmap, transformed,
     * then recompressed at JPEG_QUALITY. Returns null if there are fewer than three planes or
     * decoding fails.
     */
    private fun encodeHighResJpeg(image: ImageProxy): ByteArray? {
        val nv21 = yuv420ToNv21(image) ?: return null
        val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val rawOut = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, image.width, image.height), 92, rawOut)
        val decoded = BitmapFactory.decodeByteArray(rawOut.toByteArray(), 0, rawOut.size()) ?: return null
        val rotated = applyRotationAndScale(decoded, image.imageInfo.rotationDegrees)
        val out = ByteArrayOutputStream()
        rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // The identity check keeps one bitmap from being recycled twice when no transform was
        // applied.
        if (rotated !== decoded) decoded.recycle()
        rotated.recycle()
        return out.toByteArray()
    }

    /**
     * Scaling comes before rotation: a 1920x1080 frame at 90° scales by 1280/1920 to 1280x720,
     * then becomes 720x1280.
     */
    private fun applyRotationAndScale(src: Bitmap, rotationDeg: Int): Bitmap {
        val w = src.width
        val h = src.height
        val longSide = max(w, h)
        val scale = if (longSide > MAX_LONG_SIDE) MAX_LONG_SIDE.toFloat() / longSide else 1f

        if (rotationDeg == 0 && scale == 1f) return src
        val matrix = Matrix()
        if (scale < 1f) matrix.postScale(scale, scale)
        if (rotationDeg != 0) matrix.postRotate(rotationDeg.toFloat())
        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true)
    }

    /**
     * NV21 is the full Y plane followed by interleaved V,U pairs for each 2x2 block, e.g. 640x480
     * gives 307,200 + 153,600 bytes. Each plane's row and pixel strides are applied separately.
     */
    private fun yuv420ToNv21(image: ImageProxy): ByteArray? {
        if (image.planes.size < 3) return null
        val w = image.width
        val h = image.height
        val ySize = w * h
        val uvSize = w * h / 2
        val nv21 = ByteArray(ySize + uvSize)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuf = yPlane.buffer
        val uBuf = uPlane.buffer
        val vBuf = vPlane.buffer

        var outputPos = 0
        for (row in 0 until h) {
            val rowStart = row * yPlane.rowStride
            for (col in 0 until w) {
                val yIndex = rowStart + col * yPlane.pixelStride
                nv21[outputPos++] = yBuf.get(yIndex)
            }
        }

        val uvHeight = h / 2
        val uvWidth = w / 2
        for (row in 0 until uvHeight) {
            val vRow = row * vPlane.rowStride
            val uRow = row * uPlane.rowStride
            for (col in 0 until uvWidth) {
                val vIndex = vRow + col * vPlane.pixelStride
                val uIndex = uRow + col * uPlane.pixelStride
                // V before U is the NV21 chroma order.
                nv21[outputPos++] = vBuf.get(vIndex)
                nv21[outputPos++] = uBuf.get(uIndex)
            }
        }
        return nv21
    }

    private fun uploadHttp(jpeg: ByteArray, facing: String) {
        val base = Regex("^ws://").replaceFirst(serverBase, "http://")
            .let { Regex("^wss://").replaceFirst(it, "https://") }
            .substringBefore("?")
            .trimEnd('/')
        if (base.isBlank()) return

        val endpoint = URL(
            "$base/api/vision/frame?source=phone_camera&facing=$facing&auto_enable=true"
        )
        val conn = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "image/jpeg")
            setRequestProperty("X-User-Id", userId)
            // The token header is sent only when it is not blank.
            if (token.isNotBlank()) setRequestProperty("X-Aris-Token", token)
        }
        try {
            conn.outputStream.use { it.write(jpeg) }
            // Reading responseCode makes the request complete. Exceptions are swallowed, so a
            // failed upload has no visible effect beyond clearing inFlight in the caller.
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            conn.disconnect()
        }
    }

    private fun isOnWifi(): Boolean {
        // Without a ConnectivityManager the shorter Wi-Fi interval applies, while no active
        // network or capabilities gives the cellular one.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun emitEyesState(reason: String = "") {
        val payload = JSONObject()
            .put("active", eyesActive.get())
            .put("facing", if (facingBack) "back" else "front")
            .put("reason", reason)
        // The guard lets pages without a window.onArisEyesState handler ignore the call, and a
        // null web makes the post do nothing.
        val js = "window.onArisEyesState && window.onArisEyesState($payload)"
        main.post { web?.evaluateJavascript(js, null) }
    }
}
