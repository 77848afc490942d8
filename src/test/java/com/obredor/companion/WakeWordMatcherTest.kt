/*
 * Checks that the wake word is found regardless of case and accents, and that commandAfterWake
 * returns the text after it, or an empty string.
 */
package com.obredor.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WakeWordMatcherTest {
    @Test
    fun findsTheWakeWordAndTheCommandAfterIt() {
        assertTrue(WakeWordMatcher.containsWake("Oye París, ¿qué hora es?"))
        assertTrue(WakeWordMatcher.containsWake("ARIS"))
        // Letters inside a longer word do not count as the wake word.
        assertFalse(WakeWordMatcher.containsWake("un perro arisco"))
        assertEquals("enciende la luz", WakeWordMatcher.commandAfterWake("Aris, enciende la luz"))
        assertEquals("apaga todo", WakeWordMatcher.commandAfterWake("oye codaris: apaga todo"))
        assertEquals("", WakeWordMatcher.commandAfterWake("enciende la luz"))
    }
}
