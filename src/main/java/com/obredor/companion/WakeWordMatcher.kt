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
        val words = Regex("[^\\p{L}\\p{N}]+").split(normalize(text))
        return VARIANTS.any { words.contains(it) }
    }

    fun commandAfterWake(text: String): String {
        val normalized = normalize(text)
        val hit = VARIANTS.sortedByDescending { it.length }.firstOrNull { variant ->
            normalized.contains(variant)
        } ?: return ""
        val idx = normalized.indexOf(hit)
        return text.substring(idx + hit.length).trimStart(' ', ',', ':', '-', '.')
    }
}
