/*
 * Follows one ArisWsClient through its life against the server. Sends fail before connect, and
 * opening reports true. A binary frame arrives, and a server-side close reports false, then true
 * on a second socket. close() ends reconnecting.
 */
package com.obredor.companion

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ArisStubServer

@RunWith(RobolectricTestRunner::class)
class ArisWsClientTest {
    @Test
    fun sendsOnlyWhenOpenAndReconnectsUntilClosed() {
        val aris = ArisStubServer("clave").start()
        aris.tokens["t-ana"] = "ana"
        val status = LinkedBlockingQueue<Boolean>()
        val client = ArisWsClient(aris.url.replace("http://", "ws://"), "ana", "t-ana", {}, {}, { status.add(it) })
        assertEquals(aris.url, client.httpBase())
        assertFalse(client.sendJson(JSONObject().put("type", "vision_state")))
        assertFalse(client.sendBinary(ByteArray(3)))

        client.connect()
        assertEquals(true, status.poll(5, TimeUnit.SECONDS))
        assertTrue(client.sendBinary(ByteArray(3)))
        waitUntil("the server's side of the socket") { aris.socketFrames == listOf(3) }
        aris.closeSockets()
        assertEquals(false, status.poll(5, TimeUnit.SECONDS))
        assertEquals(true, status.poll(5, TimeUnit.SECONDS))
        waitUntil("the server's side of the new socket") { aris.socketsOpened == 2 }

        client.close()
        // Waits past the 2 s reconnect delay, so a reconnect started after close() would show up
        // as a third socket.
        Thread.sleep(2_500)
        assertEquals(2, aris.socketsOpened)
        aris.shutdown()
    }
}
