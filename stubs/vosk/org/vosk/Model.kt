/*
 * Stand-in for the Vosk library's Model (the Android Vosk package is not served here, and no Spanish
 * model can be had). It only checks that the folder holds a model's files; it loads nothing.
 */
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    init {
        val dir = File(path)
        if (!File(dir, "am/final.mdl").isFile || !File(dir, "conf/model.conf").isFile) {
            throw IOException("Failed to create a model object: no model in $path")
        }
    }

    override fun close() {}
}
