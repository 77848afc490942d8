/*
 * Downloads a zipped speech model once, unpacks it into app-private storage and reports the
 * outcome through a callback. isReady judges completeness by two files inside the model directory,
 * and ensure starts a background download only when that check fails. The downloading flag is set
 * while the object lock is held and cleared by the worker thread, so a second ensure call cannot
 * start another download while one is running.
 */
package com.obredor.companion

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/** Descarga y mantiene el modelo español offline usado por Vosk Android. */
object VoskModelManager {
    private const val MODEL_URL =
        "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip"
    private const val MODEL_DIR = "vosk-model-small-es"

    /**
     * Volatile so that the worker thread's reset in finally is visible to later ensure calls made
     * on other threads.
     */
    @Volatile private var downloading = false

    fun modelDir(context: Context): File = File(context.filesDir, MODEL_DIR)

    /**
     * The model counts as present only when both the model file and its config exist, so a partly
     * extracted directory fails this check.
     */
    fun isReady(context: Context): Boolean {
        val dir = modelDir(context)
        return File(dir, "am/final.mdl").isFile &&
            File(dir, "conf/model.conf").isFile
    }

    @Synchronized
    fun ensure(context: Context, callback: (Boolean, String) -> Unit) {
        if (isReady(context)) {
            callback(true, "Modelo de voz local listo"); return
        }
        // A call that arrives during a running download returns without invoking its own callback;
        // only the first caller hears the result.
        if (downloading) return
        downloading = true
        // A non-blank "model_url" preference overrides the built-in address, and an empty or
        // missing value falls back to MODEL_URL.
        val url = context.getSharedPreferences("aris", Context.MODE_PRIVATE)
            .getString("model_url", "").orEmpty().ifBlank { MODEL_URL }
        Thread {
            val tmp = File(context.cacheDir, "$MODEL_DIR.zip")
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(240, TimeUnit.SECONDS)
                    .build()
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IllegalStateException("respuesta vacía")
                    tmp.outputStream().use { output -> body.byteStream().copyTo(output) }
                }

                val target = modelDir(context)
                // Clears any earlier, possibly partial extraction so that its files cannot mix
                // with the new model.
                if (target.exists()) target.deleteRecursively()
                target.mkdirs()
                ZipInputStream(tmp.inputStream().buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // Drops the archive's first path segment. For example, "root/am/final.mdl"
                        // becomes "am/final.mdl", while the single-segment entry "root/" yields ""
                        // and is skipped.
                        val safeName = entry.name.replace('\\', '/')
                        // El ZIP suele contener una carpeta raíz. Vosk necesita
                        // los archivos internos directamente en MODEL_DIR.
                        val relative = safeName.split('/').filter { it.isNotBlank() }
                            .takeIf { it.size > 1 }
                            ?.drop(1)
                            ?.joinToString("/")
                            ?: ""
                        // Entries with an absolute path or a "../" segment are skipped, as are
                        // entries with nothing below the root folder.
                        if (!safeName.startsWith("/") && !safeName.contains("../") && relative.isNotBlank()) {
                            val out = File(target, relative)
                            if (entry.isDirectory) out.mkdirs() else {
                                out.parentFile?.mkdirs()
                                out.outputStream().use { zip.copyTo(it) }
                            }
                        }
                        zip.closeEntry(); entry = zip.nextEntry
                    }
                }
                tmp.delete()
                // Success is judged by rechecking readiness, not by the extraction loop finishing,
                // so an archive that lacks either required file reports an incomplete model.
                val ok = isReady(context)
                callback(ok, if (ok) "Modelo de voz local listo" else "Modelo de voz incompleto")
            } catch (exc: Exception) {
                tmp.delete()
                callback(false, "No se pudo descargar el modelo local: ${exc.message ?: exc.javaClass.simpleName}")
            } finally { downloading = false }
        }.start()
    }
}
