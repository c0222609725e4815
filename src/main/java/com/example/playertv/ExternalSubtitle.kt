/*
 * Describes a subtitle track found at a URL, with its language, label and SubtitleFormat; both
 * flags default to false when they are left out.
 */
package com.example.playertv

data class ExternalSubtitle(
    val url: String,
    val language: String,
    val label: String,
    val format: SubtitleFormat,
    val isDefault: Boolean = false,
    /** true when the subtitle text was auto-translated */
    val isAutoTranslated: Boolean = false
)
