/*
 * Detects the wake word, or an accepted mishearing of it, as a whole word in recognized text and
 * extracts the command after it. Both methods lowercase the text and strip Spanish acute accents
 * before comparing.
 */
package com.obredor.companion

object WakeWordMatcher {
    private val VARIANTS = listOf(
        "aris", "nariz", "paris", "parís", "arizo", "ariza", "arís",
        "alice", "haris", "arisu", "coda", "codaris", "kodaris",
        "codari", "colaris", "codita"
    )

    private fun normalize(text: String): String = text
        .lowercase()
        .replace('á', 'a')
        .replace('é', 'e')
        .replace('í', 'i')
        .replace('ó', 'o')
        .replace('ú', 'u')

    fun containsWake(text: String): Boolean {
        // Splitting on runs of non-letters and non-digits makes matches whole-word only, so
        // "arisco" does not trigger.
        val words = Regex("[^\\p{L}\\p{N}]+").split(normalize(text))
        return VARIANTS.any { words.contains(it) }
    }

    fun commandAfterWake(text: String): String {
        val normalized = normalize(text)
        val hit = Regex("[\\p{L}\\p{N}]+").findAll(normalized).firstOrNull { it.value in VARIANTS }
            ?: return ""
        // The match is found in the normalized text but the slice is taken from the original. For
        // example, "Oye Aris, enciende la luz" gives "enciende la luz".
        return text.substring(hit.range.last + 1).trimStart(' ', ',', ':', '-', '.')
    }
}
