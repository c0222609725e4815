/*
 * Helpers for a player screen: composable button labels whose text comes from the lookup function
 * t, a retry handler that resets reconnection state, a track lister for an ExoPlayer, a playback
 * time formatter and an activity lookup. The track lister reads the player's current track groups
 * and builds PlayerTrackOption entries with a display label and a detail string.
 */
package com.example.playertv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

private val PlayerRedLight = PlayerBlueLight
private fun hideSettings(showSettings: MutableState<Boolean>) { showSettings.value = false }

@Composable
private fun RowScope.doneButtonLabel(t: (String) -> String) {
    Text(text = t("done"), color = PlayerRedLight)
}

private fun onRetryPressed(
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState
) {
    // Clears the attempt count and message before incrementing retryCount, so every press changes
    // retryCount even when it is already nonzero.
    reconnectAttempts.intValue = 0
    reconnectMessage.value = null
    retryCount.intValue++
}

@Composable
private fun RowScope.retryButtonLabel(t: (String) -> String) {
    Text(t("retry"))
}

@Composable
private fun RowScope.goBackButtonLabel(t: (String) -> String) {
    Text(text = t("go_back"), color = PlayerRedLight)
}

@OptIn(UnstableApi::class)
private fun collectPlayerTracks(
    player: ExoPlayer,
    trackType: Int
): List<PlayerTrackOption> {
    val result = mutableListOf<PlayerTrackOption>()

    for (group in player.currentTracks.groups) {
        // Skips groups of another type and unsupported groups; tracks inside a supported group are
        // still checked one by one below.
        if (group.type != trackType || !group.isSupported) continue

        for (trackIndex in 0 until group.length) {
            if (!group.isTrackSupported(trackIndex)) continue

            val format = group.getTrackFormat(trackIndex)
            // Falls back from the format label to the language and then to a numbered name; the
            // number is 1-based within its group, so index 0 of an audio group gives "Audio track
            // 1".
            val label = format.label
                ?: format.language
                ?: when (trackType) {
                    C.TRACK_TYPE_AUDIO -> "Audio track ${trackIndex + 1}"
                    C.TRACK_TYPE_VIDEO -> "Video track ${trackIndex + 1}"
                    C.TRACK_TYPE_TEXT -> "Subtitle ${trackIndex + 1}"
                    else -> "Track ${trackIndex + 1}"
                }

            // Video tracks show their resolution; other tracks show the language unless it is already the label
            val detail = when {
                // A track 1080 pixels high gives "1080p"; an unknown height of zero or less gives
                // an empty detail.
                trackType == C.TRACK_TYPE_VIDEO -> if (format.height > 0) "${format.height}p" else ""
                !format.language.isNullOrBlank() && format.language != label -> format.language
                else -> ""
            }

            result += PlayerTrackOption(
                group = group,
                trackIndex = trackIndex,
                label = label,
                detail = detail
            )
        }
    }

    return result
}

private fun formatPlayerTime(timeMs: Long): String {
    // Negative times clamp to zero and integer division drops the milliseconds: 3725000 ms gives
    // 3725 s, shown as "1:02:05", while 65000 ms gives "01:05".
    val totalSeconds = (timeMs.coerceAtLeast(0L)) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

private fun Context.findActivity(): Activity? {
    var current: Context = this
    // Walks down the baseContext chain until it finds an Activity; returns null once it reaches a
    // context that is not a ContextWrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
