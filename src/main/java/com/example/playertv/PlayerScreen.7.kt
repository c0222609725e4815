/*
 * Builds the player's settings panel as one scrolling column of labelled sections, where each
 * button or slider writes straight into state holders and preferences passed in by the caller.
 * Track choices go through clearTrackOverrides or the select helpers with the ExoPlayer, and every
 * track change bumps tracksRevision so that readers of that counter see the change. Subtitle
 * appearance values are saved to SharedPreferences on every slider move, while speed, aspect ratio
 * and sleep timer go to their own helpers. Live playback hides the audio, subtitle and appearance
 * sections.
 */
package com.example.playertv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * The panel's accent colors resolve to PlayerBlue and PlayerBlueLight under these names;
 * PlayerRedLight and PlayerWhite are internal, so other files of the module can use them too.
 */
private val PlayerRed = PlayerBlue
internal val PlayerRedLight = PlayerBlueLight
internal val PlayerWhite = Color.White
/**
 * Here it is used only for secondary text: empty-list notes, the save hint and the sleep timer
 * notice.
 */
private val PlayerGray = Color(0xFFB3B3B3)

/**
 * Holds no state of its own beyond the scroll position, so the caller must remember every
 * MutableState and supply the option lists. The lists are only read here, so new track options
 * appear after the caller recomposes with new lists.
 */
@Composable
private fun PlayerSettingsContent(
    isLive: Boolean,
    localize: (String) -> String,
    exoPlayer: ExoPlayer,
    preferredAudioLanguage: MutableState<String?>,
    playerPreferences: SharedPreferences,
    audioOptions: List<PlayerTrackOption>,
    preferredSubtitleLanguage: MutableState<String?>,
    subtitleOptions: List<PlayerTrackOption>,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState,
    videoOptions: List<PlayerTrackOption>,
    tracksRevision: MutableIntState,
    playbackSpeed: MutableFloatState,
    aspectRatioMode: MutableIntState,
    sleepTimerMinutes: MutableIntState
) {
    // The 520 dp cap with vertical scrolling keeps the panel bounded; with all sections shown the
    // content can be taller and then scrolls.
    Column(
        modifier = Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Audio, subtitle and appearance sections exist only for non-live playback; video quality,
        // speed, screen size and sleep timer are always shown.
        if (!isLive) {
            Text(
                text = localize("audio_track"),
                color = PlayerRedLight,
                style = MaterialTheme.typography.labelLarge
            )
            // Auto resets the language in state and in preferences and drops audio overrides on
            // the player; the revision bump comes last, after the player has been changed.
            TextButton(
                onClick = {
                    preferredAudioLanguage.value = null
                    playerPreferences.edit { remove(PREF_AUDIO_LANGUAGE) }
                    clearTrackOverrides(exoPlayer, C.TRACK_TYPE_AUDIO)
                    tracksRevision.intValue += 1
                }
            ) {
                AudioAutoContent(localize)
            }
            // With no audio tracks, a note replaces the option buttons, but the Auto button above
            // stays usable.
            if (audioOptions.isEmpty()) {
                Text(localize("no_audio"), color = PlayerGray)
            } else {
                // Each button forwards its option plus both language states and the revision
                // counter; what gets stored is decided inside selectAudioOption, not here.
                audioOptions.forEach { option ->
                    TextButton(
                        onClick = {
                            selectAudioOption(
                                option = option,
                                exoPlayer = exoPlayer,
                                playerPreferences = playerPreferences,
                                preferredAudioLanguage = preferredAudioLanguage,
                                preferredSubtitleLanguage = preferredSubtitleLanguage,
                                tracksRevision = tracksRevision
                            )
                        }
                    ) {
                        AudioOptionContent(option)
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF303030))
            Text(
                text = localize("subtitle_language"),
                color = PlayerRedLight,
                style = MaterialTheme.typography.labelLarge
            )
            // Same reset as for audio, applied to the subtitle preference key and the text track
            // type.
            TextButton(
                onClick = {
                    preferredSubtitleLanguage.value = null
                    playerPreferences.edit { remove(PREF_SUBTITLE_LANGUAGE) }
                    clearTrackOverrides(exoPlayer, C.TRACK_TYPE_TEXT)
                    tracksRevision.intValue += 1
                }
            ) {
                SubtitleAutoContent(localize)
            }
            if (subtitleOptions.isEmpty()) {
                Text(localize("no_subtitles"), color = PlayerGray)
            } else {
                // Subtitle buttons pass the same set of states as the audio ones, so both helpers
                // can update either language and the revision.
                subtitleOptions.forEach { option ->
                    TextButton(
                        onClick = {
                            selectSubtitleOption(
                                option = option,
                                exoPlayer = exoPlayer,
                                playerPreferences = playerPreferences,
                                preferredAudioLanguage = preferredAudioLanguage,
                                preferredSubtitleLanguage = preferredSubtitleLanguage,
                                tracksRevision = tracksRevision
                            )
                        }
                    ) {
                        SubtitleOptionContent(option)
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF303030))
            Text(
                text = localize("subtitle_appearance"),
                color = PlayerRedLight,
                style = MaterialTheme.typography.labelLarge
            )
            // The label shows the size as a whole number by truncating the float.
            Text("${localize("text_size")}: ${subtitleTextSize.floatValue.toInt()}", color = PlayerWhite)
            // With steps = 9 the range 14 to 34 has 11 stops, two apart: 14, 16, and so on up to
            // 34. Each move writes the state and the preference at once, so the saved value tracks
            // the last position with no confirm step.
            Slider(
                value = subtitleTextSize.floatValue,
                onValueChange = {
                    subtitleTextSize.floatValue = it
                    playerPreferences.edit { putFloat(PREF_SUBTITLE_SIZE, it) }
                },
                valueRange = 14f..34f,
                steps = 9,
                colors = SliderDefaults.colors(
                    thumbColor = PlayerRedLight,
                    activeTrackColor = PlayerRed
                )
            )
            // The fraction is scaled and truncated, so an alpha of 0.456 reads as 45%.
            Text(
                "${localize("background_opacity")}: ${(subtitleBackgroundAlpha.floatValue * 100).toInt()}%",
                color = PlayerWhite
            )
            // No steps are set, so any alpha from 0 to 1 can be stored.
            Slider(
                value = subtitleBackgroundAlpha.floatValue,
                onValueChange = {
                    subtitleBackgroundAlpha.floatValue = it
                    playerPreferences.edit { putFloat(PREF_SUBTITLE_BG_ALPHA, it) }
                },
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = PlayerRedLight,
                    activeTrackColor = PlayerRed
                )
            )
            Text(localize("subtitle_position"), color = PlayerWhite)
            // Also continuous: any value from 0.02 to 0.18 can be saved, and unlike the other
            // sliders no number is shown next to it.
            Slider(
                value = subtitlePosition.floatValue,
                onValueChange = {
                    subtitlePosition.floatValue = it
                    playerPreferences.edit { putFloat(PREF_SUBTITLE_POSITION, it) }
                },
                valueRange = 0.02f..0.18f,
                colors = SliderDefaults.colors(
                    thumbColor = PlayerRedLight,
                    activeTrackColor = PlayerRed
                )
            )
            // The hint matches the sliders above, each of which writes its preference on every
            // change.
            Text(localize("saved_automatically"), color = PlayerGray, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(color = Color(0xFF303030))
        }

        Text(
            text = localize("video_quality"),
            color = PlayerRedLight,
            style = MaterialTheme.typography.labelLarge
        )
        // Video Auto only clears video overrides and bumps the revision; unlike audio and
        // subtitles it touches no saved preference or language state.
        TextButton(
            onClick = {
                clearTrackOverrides(exoPlayer, C.TRACK_TYPE_VIDEO)
                tracksRevision.intValue += 1
            }
        ) {
            VideoAutoContent(localize)
        }
        // Here an empty list shows the automatic-quality note instead of buttons, while Auto above
        // still clears overrides.
        if (videoOptions.isEmpty()) {
            Text(localize("automatic_quality"), color = PlayerGray)
        } else {
            // Video buttons forward the same language states and revision counter as the audio and
            // subtitle buttons, leaving the choice of what to store to selectVideoOption.
            videoOptions.forEach { option ->
                TextButton(
                    onClick = {
                        selectVideoOption(
                            option = option,
                            exoPlayer = exoPlayer,
                            playerPreferences = playerPreferences,
                            preferredAudioLanguage = preferredAudioLanguage,
                            preferredSubtitleLanguage = preferredSubtitleLanguage,
                            tracksRevision = tracksRevision
                        )
                    }
                ) {
                    VideoOptionContent(option)
                }
            }
        }

        HorizontalDivider(color = Color(0xFF303030))
        Text(
            text = localize("playback_speed"),
            color = PlayerRedLight,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Fixed speed presets. applyPlaybackSpeed gets the player and the speed state, and
            // PlaybackSpeedContent reads that same state, so each button's look can follow the
            // current speed.
            listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                TextButton(onClick = { applyPlaybackSpeed(speed, exoPlayer, playbackSpeed) }) {
                    PlaybackSpeedContent(speed, playbackSpeed)
                }
            }
        }

        HorizontalDivider(color = Color(0xFF303030))
        Text(
            text = localize("screen_size"),
            color = PlayerRedLight,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Aspect ratio modes: 0 = fit, 1 = fill, 2 = zoom
            listOf(
                Pair(0, localize("fit")),
                Pair(1, localize("fill")),
                Pair(2, localize("zoom"))
            ).forEach { (mode, label) ->
                TextButton(onClick = { selectAspectRatio(mode, aspectRatioMode) }) {
                    // The label, the mode number and the shared state all go to
                    // AspectRatioContent, so a button can reflect whether its mode is the current
                    // one.
                    AspectRatioContent(label, mode, aspectRatioMode)
                }
            }
        }

        HorizontalDivider(color = Color(0xFF303030))
        Text(
            text = localize("sleep_timer"),
            color = PlayerRedLight,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 0 is one of the presets, and the notice below appears only for values above 0, so
            // choosing 0 hides it.
            listOf(0, 15, 30, 45, 60).forEach { minutes ->
                TextButton(onClick = { selectSleepTimer(minutes, sleepTimerMinutes) }) {
                    SleepTimerContent(minutes, localize, sleepTimerMinutes)
                }
            }
        }
        // For 30 the notice reads the localized playback_will_stop text, then 30, then the
        // localized minutes text, joined by single spaces.
        if (sleepTimerMinutes.value > 0) {
            Text(
                "${localize("playback_will_stop")} ${sleepTimerMinutes.value} ${localize("minutes")}",
                color = PlayerGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
