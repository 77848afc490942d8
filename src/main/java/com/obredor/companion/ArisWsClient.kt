/*
 * Holds at most one live OkHttp WebSocket and hands its traffic to the caller through the three
 * callbacks. connect() adds the token header only when the token is not blank. The listener stores
 * the socket once it opens and routes either end of the link, close or failure, to lost(). The
 * send methods read the stored socket, so they succeed only between onOpen and the next loss or
 * close(). OkHttp's callback threads, the reconnect threads and callers share the two volatile
 * fields.
 */
package com.obredor.companion

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * The call's WebSocket to "$wsBase/ws/companion". It reconnects about 2 s after a failure or close
 * until close() is called, and reports the link through onStatus.
 */
class ArisWsClient(
    private val wsBase: String,
    private val user: String,
    private val token: String,
    private val onText: (String) -> Unit,
    private val onBinary: (ByteArray) -> Unit,
    private val onStatus: (Boolean) -> Unit,
) {
    /**
     * With a 20 s ping interval, OkHttp fails a socket whose peer stops answering, which reaches
     * onFailure and so a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    @Volatile private var socket: WebSocket? = null
    /**
     * Never reset: once close() sets it, connect() returns at once and lost() schedules nothing.
     */
    @Volatile private var closed = false

    fun connect() {
        if (closed) return
        val request = Request.Builder()
            .url("${wsBase.trimEnd('/')}/ws/companion")
            .header("X-User-Id", user)
            .apply { if (token.isNotBlank()) header("X-Aris-Token", token) }
            .build()
        client.newWebSocket(request, object : WebSocketListener() {
            // Each connect() gets a fresh flag, so lost() runs at most once per socket even when
            // both onClosing and onFailure arrive.
            private val ended = AtomicBoolean(false)

            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                onStatus(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onText(text)

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onBinary(bytes.toByteArray())

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (ended.compareAndSet(false, true)) lost(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (ended.compareAndSet(false, true)) lost(webSocket)
            }
        })
    }

    /** Reports the lost link and, unless closed, connects again after 2 s. */
    private fun lost(webSocket: WebSocket) {
        // The identity check keeps a late callback from an old socket from clearing a newer one
        // opened by a reconnect.
        if (socket === webSocket) socket = null
        onStatus(false)
        if (!closed) {
            // The wait runs on its own daemon thread so the OkHttp callback thread is not held for
            // 2 s.
            Thread {
                runCatching { Thread.sleep(RECONNECT_MS) }
                connect()
            }.apply { isDaemon = true }.start()
        }
    }

    fun sendJson(payload: JSONObject): Boolean = socket?.send(payload.toString()) ?: false

    fun sendBinary(bytes: ByteArray): Boolean = socket?.send(bytes.toByteString()) ?: false

    fun sendVoice(text: String): Boolean = sendJson(JSONObject().put("type", "voice").put("text", text))

    fun httpBase(): String = CompanionRegistrar.baseHttp(wsBase)

    fun close() {
        // Set before closing, so the loss this close causes reports false but starts no reconnect.
        closed = true
        socket?.close(1000, "bye")
        socket = null
    }

    companion object {
        private const val RECONNECT_MS = 2_000L
    }
}
