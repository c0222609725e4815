/*
 * Lists the video settings dialog's tabs, each with an English label and a Material icon to draw
 * beside it.
 */
package com.example.playertv.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The entries keep their declaration order, so iterating over them yields quality first and stream
 * info last. Each icon is a single shared ImageVector taken from Icons.Default when the enum
 * loads.
 */
enum class SettingsTab(val labelEn: String, val icon: ImageVector) {
    QUALITY("Quality", Icons.Default.HighQuality),
    AUDIO("Audio Tracks", Icons.Default.VolumeUp),
    SUBTITLES("Subtitles", Icons.Default.Subtitles),
    ASPECT_RATIO("Aspect Ratio", Icons.Default.AspectRatio),
    SPEED("Playback Speed", Icons.Default.Speed),
    STREAM_INFO("Stream Info", Icons.Default.Info)
}
