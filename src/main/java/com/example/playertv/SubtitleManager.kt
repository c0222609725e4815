/*
 * Turns external subtitle URLs into Media3 subtitle configurations and remembers the user's
 * preferred subtitle language. createSubtitle trims the URL, infers the format from its extension
 * and rejects any scheme other than http, https, file or content. toMedia3Configuration then
 * checks the scheme again and builds a MediaItem.SubtitleConfiguration, dropping entries that
 * fail. detectLanguage and detectFormat guess attributes from a name, and the preference pair
 * reads and writes one string in a private SharedPreferences file, so the object keeps no mutable
 * state of its own.
 */
package com.example.playertv

import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem

/**
 * Manager for subtitle tracks:
 *
 * - Multiple language support (Arabic, English, French, German, etc.)
 * - Multiple subtitle formats (SRT, VTT, ASS/SSA)
 * - External loading (URL, local file, content URI)
 * - Validation and error handling
 *
 * - Singleton for app-wide state
 * - SharedPreferences for persistent storage
 */
object SubtitleManager {

    /**
     * The file name and key must stay as they are, because renaming either leaves previously saved
     * preferences unreachable.
     */
    private const val PREFS_NAME = "alin_tv_subtitle_prefs"
    private const val KEY_PREFERRED_SUB_LANG = "preferred_subtitle_language"

    // Supported languages for TV app
    private val supportedLanguages = SubtitleLanguage.entries.toList()

    /**
     * Get list of supported subtitle languages
     */
    fun getSupportedLanguages(): List<SubtitleLanguage> = supportedLanguages

    /**
     * Get user's preferred subtitle language from SharedPreferences
     * Defaults to Arabic if not set
     */
    fun getPreferredLanguage(context: Context): SubtitleLanguage {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When nothing has been saved yet, "ar" comes back and resolves to ARABIC.
        val code = prefs.getString(KEY_PREFERRED_SUB_LANG, "ar")
        // A stored code that fromCode doesn't recognise also falls back to ARABIC, so callers
        // always get a non-null language.
        return SubtitleLanguage.fromCode(code) ?: SubtitleLanguage.ARABIC
    }

    /**
     * Save user's preferred subtitle language to SharedPreferences
     */
    fun savePreferredLanguage(context: Context, language: SubtitleLanguage) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The androidx edit block applies the change asynchronously by default, so the write
        // doesn't block the caller.
        prefs.edit { putString(KEY_PREFERRED_SUB_LANG, language.code) }
    }

    /**
     * Auto-detect subtitle format from URL/path extension
     */
    fun detectFormat(url: String): SubtitleFormat {
        // Remove query parameters and fragments if present (for URLs and stream paths)
        val cleanUrl = url.substringBefore("?").substringBefore("#").lowercase()

        // Only the final extension counts, and anything unrecognised, including a name with no
        // extension, is treated as SRT. For example, "subs.VTT?token=1" becomes "subs.vtt" and
        // maps to VTT.
        return when {
            cleanUrl.endsWith(".vtt") -> SubtitleFormat.VTT
            cleanUrl.endsWith(".ass") || cleanUrl.endsWith(".ssa") -> SubtitleFormat.ASS
            // Default to SRT
            else -> SubtitleFormat.SRT
        }
    }

    /**
     * Auto-detect subtitle language from common naming patterns in filename
     * Examples: subtitles.en.srt, movie_ar.vtt, film-fr.ass
     */
    fun detectLanguage(fileName: String): SubtitleLanguage? {
        // "Movie_AR.vtt" lowercases to "movie_ar.vtt", and the delimiter replacement and split
        // then give the parts ["movie", "ar", "vtt"], which match ARABIC.
        val nameLower = fileName.lowercase()

        // Split on common delimiters and check each part
        val parts = nameLower.replace('-', '.').replace('_', '.').split(Regex("[^a-z\\p{IsArabic}]+"))

        // The branches are tested in order, so a name that matches several languages, such as
        // "film.en.fr.srt", yields the first listed, ENGLISH. Matching is against whole parts
        // only, so "arrival.srt" doesn't match "ar".
        return when {
            // Arabic
            parts.any { it in listOf("ar", "ara", "arabic", "عربي") } -> SubtitleLanguage.ARABIC
            // English
            parts.any { it in listOf("en", "eng", "english") } -> SubtitleLanguage.ENGLISH
            // French
            parts.any { it in listOf("fr", "fra", "fre", "french", "francais") } -> SubtitleLanguage.FRENCH
            // German
            parts.any { it in listOf("de", "ger", "deu", "german", "deutsch") } -> SubtitleLanguage.GERMAN
            // Spanish
            parts.any { it in listOf("es", "spa", "spanish", "espanol") } -> SubtitleLanguage.SPANISH
            // Turkish
            parts.any { it in listOf("tr", "tur", "turkish", "turkce") } -> SubtitleLanguage.TURKISH
            // Italian
            parts.any { it in listOf("it", "ita", "italian", "italiano") } -> SubtitleLanguage.ITALIAN
            // Portuguese
            parts.any { it in listOf("pt", "por", "portuguese") } -> SubtitleLanguage.PORTUGUESE
            // Russian
            parts.any { it in listOf("ru", "rus", "russian") } -> SubtitleLanguage.RUSSIAN
            // Dutch
            parts.any { it in listOf("nl", "dut", "nld", "dutch") } -> SubtitleLanguage.DUTCH
            else -> null
        }
    }

    /**
     * Create external subtitle from URL with explicit parameters
     */
    fun createSubtitle(
        url: String,
        language: SubtitleLanguage,
        label: String? = null,
        isDefault: Boolean = false,
        isAutoTranslated: Boolean = false
    ): ExternalSubtitle? {
        // A blank URL returns null before any parsing is attempted.
        if (url.isBlank()) return null

        val format = detectFormat(url.trim())
        // A parse failure yields null instead of throwing, so callers only need to handle null.
        val uri = runCatching { url.trim().toUri() }.getOrNull() ?: return null
        // A path with no scheme, such as "/sdcard/a.srt", has a null scheme and is rejected.
        if (!isSupportedUri(uri)) return null

        // When the label is null or blank, it is built as "nativeName (displayName)", the same
        // format getLanguageName uses.
        return ExternalSubtitle(
            url = url.trim(),
            language = language.code,
            label = label?.takeIf { it.isNotBlank() } ?: "${language.nativeName} (${language.displayName})",
            format = format,
            isDefault = isDefault,
            isAutoTranslated = isAutoTranslated
        )
    }

    /**
     * Convert ExternalSubtitle to MediaItem.SubtitleConfiguration for ExoPlayer
     */
    fun toMedia3Configuration(subtitle: ExternalSubtitle): MediaItem.SubtitleConfiguration? {
        // Parse URI - supports http://, https://, file://, content://
        val uri = runCatching { subtitle.url.toUri() }.getOrNull() ?: return null
        // The scheme is checked again here to cover ExternalSubtitle instances that weren't built
        // through createSubtitle.
        if (!isSupportedUri(uri)) return null

        // Fall back to Arabic for unknown language codes
        val language = (SubtitleLanguage.fromCode(subtitle.language) ?: SubtitleLanguage.ARABIC).code

        // Determine selection flags (SELECTION_FLAG_DEFAULT)
        val selectionFlags = if (subtitle.isDefault) C.SELECTION_FLAG_DEFAULT else 0

        // Any exception from the builder becomes null, so one bad entry is skipped rather than
        // aborting the whole list.
        return runCatching {
            MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(subtitle.format.mimeType)
                .setLanguage(language)
                .setLabel(subtitle.label)
                .setSelectionFlags(selectionFlags)
                .setRoleFlags(C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_SUBTITLE)
                .build()
        }.getOrNull()
    }

    /**
     * Convert list of ExternalSubtitles to Media3 configurations
     */
    fun toMedia3Configurations(subtitles: List<ExternalSubtitle>): List<MediaItem.SubtitleConfiguration> {
        // The result keeps the input order but may be shorter than the input, since failed
        // conversions are dropped.
        return subtitles.mapNotNull { toMedia3Configuration(it) }
    }

    /**
     * Validate URL scheme
     * Only allow http, https, file, content schemes
     */
    private fun isSupportedUri(uri: Uri): Boolean {
        // The scheme is compared in lowercase, so "HTTPS" passes, and a null scheme falls through
        // to false.
        return when (uri.scheme?.lowercase()) {
            "http", "https", "file", "content" -> true
            else -> false
        }
    }

    /**
     * Get human-readable language name for display
     */
    fun getLanguageName(code: String): String {
        val language = SubtitleLanguage.fromCode(code)
        // An unrecognised code is kept visible, so "xx" is shown as "Unknown (xx)".
        return if (language != null) {
            "${language.nativeName} (${language.displayName})"
        } else {
            "Unknown ($code)"
        }
    }
}
