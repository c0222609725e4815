/*
 * Lists the subtitle languages and resolves a language tag to one of them by its two-letter code.
 */
package com.example.playertv

/**
 * Supported subtitle languages with their native names and ISO 639-1 codes
 */
enum class SubtitleLanguage(
    val code: String,
    val nativeName: String,
    val displayName: String
) {
    ARABIC("ar", "العربية", "Arabic"),
    ENGLISH("en", "English", "English"),
    FRENCH("fr", "Français", "French"),
    GERMAN("de", "Deutsch", "German"),
    SPANISH("es", "Español", "Spanish"),
    TURKISH("tr", "Türkçe", "Turkish"),
    ITALIAN("it", "Italiano", "Italian"),
    PORTUGUESE("pt", "Português", "Portuguese"),
    RUSSIAN("ru", "Русский", "Russian"),
    DUTCH("nl", "Nederlands", "Dutch");

    companion object {
        fun fromCode(code: String?): SubtitleLanguage? {
            if (code.isNullOrBlank()) return null
            // Trims and keeps only the primary subtag, so " PT-br " and "pt_BR" both become "pt".
            val normalized = code.trim().lowercase().substringBefore("-").substringBefore("_")
            // A code with no entry, such as "zh", gives null.
            return entries.find { it.code == normalized }
        }
    }
}
