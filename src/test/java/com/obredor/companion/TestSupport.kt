package com.obredor.companion

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import kotlin.math.sin
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** Waits in real time for work on other threads, running the main looper as it goes. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    repeat((timeoutMs / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

/**
 * Runs the main looper task by task, in real time, collecting each script the page in [web]
 * receives, until [condition] holds for them.
 */
fun pageScripts(web: WebView, what: String, timeoutMs: Long = 20_000, condition: (List<String>) -> Boolean): List<String> {
    val looper = shadowOf(Looper.getMainLooper())
    val seen = mutableListOf<String>()
    var last = shadowOf(web).lastEvaluatedJavascript
    repeat((timeoutMs / 50).toInt()) {
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            if (js != null && js !== last) seen.add(js)
            last = js
        }
        if (condition(seen)) return seen
        Thread.sleep(50)
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    }
    fail("timed out waiting for $what; the page got $seen")
    return seen
}

/**
 * A microphone that paces reads like a real one (16 samples a millisecond): [silentFrames] reads
 * of silence, [loudFrames] reads of a loud tone, then silence.
 */
class SpokenTurn(private val silentFrames: Int, private val loudFrames: Int) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var reads = 0

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInShorts / 16L)
        val loud = reads++ in silentFrames until silentFrames + loudFrames
        for (i in 0 until sizeInShorts) {
            audioData[offsetInShorts + i] = if (loud) (8000 * sin(i * 0.17)).toInt().toShort() else 0
        }
        return sizeInShorts
    }
}
