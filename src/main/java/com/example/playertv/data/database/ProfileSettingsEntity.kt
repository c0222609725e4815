/*
 * Room row holding one profile's language, playback and subtitle preferences as plain strings,
 * numbers and flags.
 */
package com.example.playertv.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * profileId is the primary key and is not generated, so each profile has at most one settings row.
 * preferredSubtitleLanguages packs the languages into one comma-separated string.
 */
@Entity(tableName = "profile_settings")
data class ProfileSettingsEntity(
    @PrimaryKey
    val profileId: Long,
    val language: String = "en",
    val theme: String = "purple",
    val autoplay: Boolean = true,
    val showAdultContent: Boolean = false,
    val subtitlesEnabled: Boolean = true,
    val subtitleLanguage: String = "ar",
    val preferredSubtitleLanguages: String = "ar,en,fr",
    val automaticSubtitleSearch: Boolean = true,
    val subtitleFontSize: Float = 1.0f,
    val subtitleTextColor: String = "#FFFFFF",
    val subtitleBackgroundColor: String = "#99000000",
    val subtitleDelayMs: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
)
