package com.example.playertv

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Highlight colour for the currently chosen option in the speed, aspect ratio and sleep timer
 * groups; it takes its value from PlayerBlueLight.
 */
private val PlayerRedLight = PlayerBlueLight

/**
 * Default text colour for every menu label that is not highlighted.
 */
private val PlayerWhite = Color.White

// audio group of settings menu
private inline fun autoAudioOnClick(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Hands track choice back to automatic selection for audio; setAutomaticTrack receives the
    // audio language state and the revision counter along with the track type.
    setAutomaticTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        tracksRevision,
        C.TRACK_TYPE_AUDIO
    )
}

@Composable
private inline fun autoAudioLabel(t: (String) -> String) {
    // The key is looked up through the caller's t lookup function, so the visible text depends on
    // whatever t returns for it.
    Text(
        text = t("auto_audio"),
        color = PlayerWhite
    )
}

private inline fun audioTrackOnClick(
    option: PlayerTrackOption,
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Picks one specific audio option; both language states go to selectTrack together with the
    // TRACK_TYPE_AUDIO constant.
    selectTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        preferredSubtitleLanguage,
        tracksRevision,
        C.TRACK_TYPE_AUDIO,
        option
    )
}

@Composable
private inline fun audioTrackLabel(option: PlayerTrackOption) {
    // Title and subtitle are joined with a single space, so a title "English" and subtitle "5.1"
    // show as "English 5.1".
    Text(
        text = "${option.title} ${option.subtitle}",
        color = PlayerWhite
    )
}

// subtitle group of settings menu
private inline fun subtitlesOffOnClick(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Turns text tracks off through disableSubtitles, which needs only the subtitle language
    // state, not the audio one.
    disableSubtitles(
        exoPlayer,
        playerPreferences,
        preferredSubtitleLanguage,
        tracksRevision
    )
}

@Composable
private inline fun subtitlesOffLabel(t: (String) -> String) {
    Text(
        text = t("subtitles_off"),
        color = PlayerWhite
    )
}

private inline fun subtitleTrackOnClick(
    option: PlayerTrackOption,
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Same call as the audio handler except for TRACK_TYPE_TEXT, which tells selectTrack which
    // group the option belongs to.
    selectTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        preferredSubtitleLanguage,
        tracksRevision,
        C.TRACK_TYPE_TEXT,
        option
    )
}

@Composable
private inline fun subtitleTrackLabel(option: PlayerTrackOption) {
    Text(
        text = "${option.title} ${option.subtitle}",
        color = PlayerWhite
    )
}

private inline fun subtitleTextSizeChanged(
    subtitleTextSize: MutableFloatState,
    playerPreferences: SharedPreferences,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState,
    value: Float
) {
    // The new size must be written to the state before saving, because saveSubtitleAppearance
    // reads all three states and would otherwise store the old size.
    subtitleTextSize.floatValue = value
    // All three appearance values are saved together on every change, so changing one slider
    // rewrites the stored size, background alpha and position as a set.
    saveSubtitleAppearance(
        playerPreferences,
        subtitleTextSize,
        subtitleBackgroundAlpha,
        subtitlePosition
    )
}

private inline fun subtitleBackgroundAlphaChanged(
    subtitleBackgroundAlpha: MutableFloatState,
    playerPreferences: SharedPreferences,
    subtitleTextSize: MutableFloatState,
    subtitlePosition: MutableFloatState,
    value: Float
) {
    // Assigned first for the same reason as the size handler: the save call reads this state.
    subtitleBackgroundAlpha.floatValue = value
    saveSubtitleAppearance(
        playerPreferences,
        subtitleTextSize,
        subtitleBackgroundAlpha,
        subtitlePosition
    )
}

private inline fun subtitlePositionChanged(
    subtitlePosition: MutableFloatState,
    playerPreferences: SharedPreferences,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    value: Float
) {
    // Assigned before the save so the persisted position is the new one.
    subtitlePosition.floatValue = value
    saveSubtitleAppearance(
        playerPreferences,
        subtitleTextSize,
        subtitleBackgroundAlpha,
        subtitlePosition
    )
}

// quality group of settings menu
private inline fun autoQualityOnClick(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Calls setAutomaticTrack with TRACK_TYPE_VIDEO; the audio language state is passed through as
    // the language parameter.
    setAutomaticTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        tracksRevision,
        C.TRACK_TYPE_VIDEO
    )
}

@Composable
private inline fun autoQualityLabel(t: (String) -> String) {
    Text(
        text = t("auto_quality"),
        color = PlayerWhite
    )
}

private inline fun qualityTrackOnClick(
    option: PlayerTrackOption,
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    // Chooses a fixed video option through the shared selectTrack path, using TRACK_TYPE_VIDEO.
    selectTrack(
        exoPlayer,
        playerPreferences,
        preferredAudioLanguage,
        preferredSubtitleLanguage,
        tracksRevision,
        C.TRACK_TYPE_VIDEO,
        option
    )
}

@Composable
private inline fun qualityTrackLabel(option: PlayerTrackOption) {
    Text(
        text = "${option.title} ${option.subtitle}",
        color = PlayerWhite
    )
}

// playback speed group of settings menu
private inline fun playbackSpeedOnClick(
    speed: Float,
    exoPlayer: ExoPlayer,
    playbackSpeed: MutableFloatState
) {
    // The state is set first so the speed label recomposes with the new highlight, and then the
    // player itself is told the new rate; both are needed to keep the menu and playback in step.
    playbackSpeed.floatValue = speed
    exoPlayer.setPlaybackSpeed(speed)
}

@Composable
private inline fun playbackSpeedLabel(
    speed: Float,
    playbackSpeed: MutableFloatState
) {
    // The Float is printed as is, so 1f shows as "1.0x" and 1.25f as "1.25x". The exact equality
    // check works because the click handler stores the same Float value the label compares
    // against.
    Text(
        text = "${speed}x",
        color = if (playbackSpeed.floatValue == speed) PlayerRedLight else PlayerWhite
    )
}

// aspect ratio group of settings menu
private inline fun aspectRatioOnClick(
    mode: Int,
    aspectRatioMode: MutableIntState
) {
    // Only the state changes here; the player is not called, so whatever reads aspectRatioMode
    // must apply the mode.
    aspectRatioMode.intValue = mode
}

@Composable
private inline fun aspectRatioLabel(
    label: String,
    mode: Int,
    aspectRatioMode: MutableIntState
) {
    Text(
        text = label,
        color = if (aspectRatioMode.intValue == mode) PlayerRedLight else PlayerWhite
    )
}

// sleep timer group of settings menu
private inline fun sleepTimerOnClick(
    minutes: Int,
    sleepTimerMinutes: MutableIntState
) {
    // Only stores the chosen minutes; starting or cancelling a countdown is left to whatever
    // observes this state.
    sleepTimerMinutes.intValue = minutes
}

@Composable
private inline fun sleepTimerLabel(
    minutes: Int,
    t: (String) -> String,
    sleepTimerMinutes: MutableIntState
) {
    // Zero is treated as "off" and shown through t, and any other value becomes a minutes string,
    // so 30 shows as "30m" and is highlighted when the stored value is also 30.
    Text(
        text = if (minutes == 0) t("off") else "${minutes}m",
        color = if (sleepTimerMinutes.intValue == minutes) PlayerRedLight else PlayerWhite
    )
}

// settings menu
@Composable
private inline fun settingsButton(
    showSettings: MutableState<Boolean>,
    t: (String) -> String
) {
    // Clicking sets showSettings to false, so this button hides the settings menu rather than
    // opening it.
    TextButton(
        onClick = {
            showSettings.value = false
        }
    ) {
        settingsButtonLabel(t)
    }
}

@Composable
private inline fun settingsButtonLabel(t: (String) -> String) {
    Text(
        text = t("settings"),
        color = PlayerWhite
    )
}
