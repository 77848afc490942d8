/*
 * A plain stand-in for the ARIS assistant server, on OkHttp's MockWebServer, bound to 127.0.0.1
 * only. Speech recognition, the assistant and speech synthesis are not rebuilt: transcription
 * states the length of the speech it got, a reply repeats what it heard, and its speech is a WAV
 * tone whose length follows the text. What it keeps is readable by the start and by tests.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class ArisStubServer(private val enrollKey: String) {
    private val server = MockWebServer()

    /** Issued tokens and the user each was issued to. */
    val tokens = ConcurrentHashMap<String, String>()
    /** The device fields posted to enroll, in order. */
    val enrolled = CopyOnWriteArrayList<JSONObject>()
    /** The registered devices by device_id. */
    val devices = ConcurrentHashMap<String, JSONObject>()
    /** Each HTTP camera frame as "size facing". */
    val frames = CopyOnWriteArrayList<String>()
    /** The vision_state messages and the sizes of the binary frames that came over the socket. */
    val visionStates = CopyOnWriteArrayList<JSONObject>()
    val socketFrames = CopyOnWriteArrayList<Int>()
    /** The texts of the voice messages that came over the socket. */
    val voices = CopyOnWriteArrayList<String>()
    /** Sockets opened so far, and the ones open now. */
    @Volatile var socketsOpened = 0
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): ArisStubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        closeSockets()
        server.shutdown()
    }

    /** Pushes a message to the connected app. */
    fun send(message: JSONObject) = sockets.forEach { it.send(message.toString()) }

    /** Closes the open sockets, as a server that drops the call. */
    fun closeSockets() = sockets.forEach { it.close(1001, "going away") }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun authorized(request: RecordedRequest): Boolean {
        val user = request.getHeader("X-User-Id") ?: return false
        return tokens[request.getHeader("X-Aris-Token") ?: return false] == user
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        if (path == "/health") return json(200, JSONObject().put("ok", true))
        if (path == "/vosk/model.zip") return MockResponse().setBody(Buffer().write(modelZip()))
        if (path == "/api/companion/enroll") {
            if (request.getHeader("X-Aris-Enroll-Key") != enrollKey) return json(403, JSONObject().put("error", "forbidden"))
            val device = JSONObject(request.body.readUtf8())
            enrolled.add(device)
            val user = device.optString("profile")
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            return json(200, JSONObject().put("token", token).put("server", url).put("user", user))
        }
        if (!authorized(request)) return json(401, JSONObject().put("error", "unauthorized"))
        return when (path) {
            "/api/companion/register_device" -> {
                val device = JSONObject(request.body.readUtf8())
                devices[device.optString("device_id")] = device
                json(200, JSONObject().put("ok", true))
            }
            "/api/vision/frame" -> {
                frames.add("${request.bodySize} ${request.requestUrl?.queryParameter("facing")}")
                json(200, JSONObject().put("ok", true))
            }
            "/asr/transcribe" -> json(200, JSONObject().put("text", "voz de ${wavMillis(filePart(request))} ms"))
            "/ws/companion" -> MockResponse().withWebSocketUpgrade(socketListener)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The bytes of the multipart field "file". */
    private fun filePart(request: RecordedRequest): ByteArray {
        val boundary = "--" + (request.getHeader("Content-Type") ?: "").substringAfter("boundary=")
        val body = request.body.readByteArray()
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"file\"")
        if (part < 0) return ByteArray(0)
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n$boundary", start)
        return if (start < 4 || end < 0) ByteArray(0) else body.copyOfRange(start, end)
    }

    /** The length of a PCM WAV's data chunk in milliseconds, from its header's byte rate. */
    private fun wavMillis(wav: ByteArray): Long {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.ISO_8859_1) != "RIFF") return 0
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = header.getInt(28)
        var pos = 12
        while (pos + 8 <= wav.size) {
            val size = header.getInt(pos + 4)
            if (String(wav, pos, 4, Charsets.ISO_8859_1) == "data") {
                return minOf(size, wav.size - pos - 8) * 1000L / maxOf(byteRate, 1)
            }
            pos += 8 + size
        }
        return 0
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socketsOpened++
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "vision_state" -> visionStates.add(message)
                "voice" -> {
                    val heard = message.optString("text")
                    voices.add(heard)
                    webSocket.send(JSONObject().put("type", "reply").put("text", "Te escuché: $heard").toString())
                    webSocket.send(JSONObject().put("type", "audio_segment_start").toString())
                    speech(heard).asList().chunked(1024).forEach { webSocket.send(it.toByteArray().toByteString()) }
                    webSocket.send(JSONObject().put("type", "audio_segment_end").toString())
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            socketFrames.add(bytes.size)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    /** A 440 Hz tone, 16 kHz mono 16-bit WAV, 60 ms a character plus 200 ms. */
    private fun speech(text: String): ByteArray {
        val samples = 16 * (200 + 60 * text.length)
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        wav.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000)
            .putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((8000 * sin(2 * Math.PI * 440 * i / 16_000)).toInt().toShort())
        return wav.array()
    }

    /** A model zip with a root folder, holding the files the Vosk stand-in's Model checks. */
    private fun modelZip(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, content) in listOf("conf/model.conf" to "--sample-frequency=16000\n", "am/final.mdl" to "model")) {
                zip.putNextEntry(ZipEntry("vosk-model-small-es/$name"))
                zip.write(content.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
