/*
 * Checks VoskModelManager against the model URL stored in the "aris" preferences. A first ensure()
 * downloads and unpacks the archive, and later calls answer from disk. A failed download and an
 * incomplete archive each answer false with a message. An entry whose path climbs upward is
 * written neither to the files directory nor above it.
 */
package com.obredor.companion

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ArisStubServer

@RunWith(RobolectricTestRunner::class)
class VoskModelManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun modelUrl(url: String) =
        context.getSharedPreferences("aris", Context.MODE_PRIVATE).edit().putString("model_url", url).commit()

    /** ensure()'s answer; a call made while the last download is still closing is made again. */
    private fun ensure(): Pair<Boolean, String> {
        // The answer may come on another thread, so it is polled for 200 ms per call, up to 100
        // calls, or about 20 s.
        val answer = LinkedBlockingQueue<Pair<Boolean, String>>()
        repeat(100) {
            VoskModelManager.ensure(context) { ok, message -> answer.add(ok to message) }
            answer.poll(200, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("ensure() never answered")
    }

    private fun zip(vararg names: String): MockResponse {
        val out = ByteArrayOutputStream()
        // Each entry holds a single byte; only the names matter.
        ZipOutputStream(out).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() } }
        return MockResponse().setBody(Buffer().write(out.toByteArray()))
    }

    @Test
    fun downloadsAndUnpacksTheModelOnce() {
        val aris = ArisStubServer("clave").start()
        modelUrl("${aris.url}/vosk/model.zip")
        assertEquals(true to "Modelo de voz local listo", ensure())
        assertTrue(VoskModelManager.isReady(context))
        assertTrue(File(VoskModelManager.modelDir(context), "conf/model.conf").isFile)
        aris.shutdown()
        // Ready: the answer comes at once, with no download from the server that is gone.
        var answer: Pair<Boolean, String>? = null
        // A plain var works because, with the model ready, the callback runs before ensure()
        // returns.
        VoskModelManager.ensure(context) { ok, message -> answer = ok to message }
        assertEquals(true to "Modelo de voz local listo", answer)
    }

    @Test
    fun refusedIncompleteAndEscapingDownloads() {
        val server = MockWebServer()
        // The three responses are taken in order by the three ensure() calls below.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(zip("modelo/conf/model.conf"))
        server.enqueue(zip("modelo/../../fuera.txt", "modelo/conf/model.conf", "modelo/am/final.mdl"))
        server.start()
        modelUrl(server.url("/model.zip").toString())
        assertEquals(false to "No se pudo descargar el modelo local: HTTP 404", ensure())
        // An archive holding only conf/model.conf is refused as incomplete, yet that file is
        // unpacked with its top folder dropped from the path.
        assertEquals(false to "Modelo de voz incompleto", ensure())
        assertTrue(File(VoskModelManager.modelDir(context), "conf/model.conf").isFile)
        // Adding am/final.mdl makes the same layout ready, while the entry that climbs two folders
        // up lands in neither of the folders checked below.
        assertEquals(true to "Modelo de voz local listo", ensure())
        assertFalse(File(context.filesDir, "fuera.txt").exists())
        assertFalse(File(context.filesDir.parentFile, "fuera.txt").exists())
        server.shutdown()
    }
}
