/*
 * Stand-in for the Vosk library's Recognizer: it holds the model and the sample rate; the
 * recognition itself is the text that SpeechService.hear hands in.
 */
package org.vosk

class Recognizer(val model: Model, val sampleRate: Float) : AutoCloseable {
    override fun close() {}
}
