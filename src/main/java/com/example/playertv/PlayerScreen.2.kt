/*
 * Drives an ExoPlayer playback screen through Compose state holders that the caller passes in. It
 * covers lifecycle pause and resume, back navigation that closes one overlay at a time, and audio
 * and subtitle track choice with language preferences stored in SharedPreferences. It also handles
 * subtitle styling, picture-in-picture entry, play/pause and ten-second seeks. Each helper writes
 * the MutableState objects it receives, so the UI sees the changes. The tracksRevision and
 * interactionKey counters are incremented after each change.
 */
package com.example.playertv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Rational
import android.util.TypedValue
import android.view.ViewGroup
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import java.util.Locale

/**
 * Saves progress and pauses on ON_PAUSE and ON_STOP, except in picture-in-picture, where the
 * paused activity stays visible and playback continues. On ON_RESUME it restarts only if the
 * earlier pause recorded that playback was active. Any exception thrown by the player is
 * swallowed, so a lifecycle event never crashes the screen.
 */
@Suppress("DEPRECATION")
private fun onLifecycleEvent(
    activity: Activity?,
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    resumeAfterLifecycle: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playerError: MutableState<String?>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // The picture-in-picture flag exists only on API 26 and up, so older devices always count as
    // not in picture-in-picture.
    val isInPipMode =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity?.isInPictureInPictureMode == true
    when (event) {
        Lifecycle.Event.ON_PAUSE -> {
            try {
                if (!isInPipMode && exoPlayer.playbackState != Player.STATE_IDLE) {
                    // Only ON_PAUSE records this flag, and ENDED counts as not playing, so
                    // finished media is not restarted on return. A pause followed by a stop keeps
                    // the value set here.
                    resumeAfterLifecycle.value =
                        exoPlayer.playWhenReady && exoPlayer.playbackState != Player.STATE_ENDED
                    saveProgress()
                    exoPlayer.pause()
                    isPlaying.value = false
                }
            } catch (e: Exception) {
            }
        }

        Lifecycle.Event.ON_STOP -> {
            try {
                // This is the same save and pause as ON_PAUSE, but it leaves resumeAfterLifecycle
                // unchanged.
                if (!isInPipMode && exoPlayer.playbackState != Player.STATE_IDLE) {
                    saveProgress()
                    exoPlayer.pause()
                    isPlaying.value = false
                }
            } catch (e: Exception) {
            }
        }

        Lifecycle.Event.ON_RESUME -> {
            try {
                // All three must hold: playback was active at pause, media is still loaded, and no
                // error is shown.
                if (
                    resumeAfterLifecycle.value &&
                    exoPlayer.mediaItemCount > 0 &&
                    playerError.value == null
                ) {
                    exoPlayer.play()
                }
            } catch (e: Exception) {
            }
            // The flag is cleared outside the try, so it resets even if play() throws. A later
            // resume with no pause before it will not restart playback.
            resumeAfterLifecycle.value = false
        }

        else -> Unit
    }
}

/**
 * Each press undoes one layer, in a fixed order: fullscreen, side menu, EPG overlay, settings
 * dialog, then the controls lock. Only when none is active does it save progress and call the
 * latest back callback. For example, with the side menu and EPG both open, the first press closes
 * the menu, the second closes the EPG and the third leaves.
 */
private fun handleBackPress(
    activity: Activity?,
    saveProgress: () -> Unit,
    isFullscreenMode: MutableState<Boolean>,
    showSideMenu: MutableState<Boolean>,
    showEpgOverlay: MutableState<Boolean>,
    showVideoSettingsDialog: MutableState<Boolean>,
    isControlsLocked: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    when {
        isFullscreenMode.value -> {
            isFullscreenMode.value = false
            // Leaving fullscreen also drops any forced orientation and returns the choice to the
            // system.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        showSideMenu.value -> {
            showSideMenu.value = false
        }

        showEpgOverlay.value -> {
            showEpgOverlay.value = false
        }

        showVideoSettingsDialog.value -> {
            showVideoSettingsDialog.value = false
        }

        isControlsLocked.value -> {
            isControlsLocked.value = false
        }

        else -> {
            saveProgress()
            // Reading the callback through a State calls whichever lambda is current at press
            // time.
            latestOnBack.value()
        }
    }

}

private fun onBackPressed(handleBack: () -> Unit) {
    handleBack()
}

/**
 * Updates the in-memory value first, then writes "audio_language" asynchronously through apply().
 */
private fun saveAudioPreference(
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    value: String
) {
    preferredAudioLanguage.value = value
    playerPreferences.edit().putString("audio_language", value).apply()
}

private fun saveSubtitlePreference(
    playerPreferences: SharedPreferences,
    preferredSubtitleLanguage: MutableState<String>,
    value: String
) {
    preferredSubtitleLanguage.value = value
    playerPreferences.edit().putString("subtitle_language", value).apply()
}

/**
 * Forces one specific track. It re-enables the track type, removes any earlier override of that
 * type and adds an override for option.trackIndex in the option's group. It then stores the
 * option's subtitle, or its title when the subtitle is blank, as the language preference. An
 * option with subtitle "fr" stores "fr"; one with a blank subtitle and title "French" stores
 * "French".
 */
private fun selectTrack(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState,
    trackType: Int,
    option: PlayerTrackOption
) {
    val selectedParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(trackType, false)
        .clearOverridesOfType(trackType)
        .setOverrideForType(
            TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex)
        )
        .build()

    exoPlayer.trackSelectionParameters = selectedParameters
    when (trackType) {
        C.TRACK_TYPE_AUDIO -> saveAudioPreference(
            playerPreferences,
            preferredAudioLanguage,
            option.subtitle.ifBlank { option.title }
        )
        C.TRACK_TYPE_TEXT -> saveSubtitlePreference(
            playerPreferences,
            preferredSubtitleLanguage,
            option.subtitle.ifBlank { option.title }
        )
    }
    tracksRevision.intValue += 1
}

/**
 * Clears overrides so the track selector chooses by its own defaults. Only audio stores "Auto";
 * for text the stored subtitle preference stays as it was, which may still be "Off".
 */
private fun setAutomaticTrack(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    tracksRevision: MutableIntState,
    trackType: Int
) {
    val automaticParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(trackType)
        .setTrackTypeDisabled(trackType, false)
        .build()

    exoPlayer.trackSelectionParameters = automaticParameters
    if (trackType == C.TRACK_TYPE_AUDIO) {
        saveAudioPreference(playerPreferences, preferredAudioLanguage, "Auto")
    }
    tracksRevision.intValue += 1
}

/**
 * Turns the text type off entirely and stores "Off", which findPreferredTrack treats as no
 * preference.
 */
private fun disableSubtitles(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    val disabledParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()

    exoPlayer.trackSelectionParameters = disabledParameters
    saveSubtitlePreference(playerPreferences, preferredSubtitleLanguage, "Off")
    tracksRevision.intValue += 1
}

/**
 * Trims the value, lowercases it with the root locale and turns underscores into hyphens. It then
 * maps English, French, Arabic and Spanish names and their three-letter codes to two-letter codes.
 * Any other value is cut at the first hyphen. For example, "en_US" becomes "en-us" and then "en",
 * "French Canadian" becomes "fr", and "Portuguese" stays "portuguese".
 */
private fun normalizeLanguage(value: String): String {
    val normalized = value.trim().lowercase(Locale.ROOT).replace('_', '-')

    return when {
        normalized == "auto" -> "auto"
        normalized == "off" -> "off"
        normalized in setOf("english", "anglais", "eng") -> "en"
        normalized in setOf("french", "français", "francais", "fra", "fre") -> "fr"
        normalized in setOf("arabic", "arabe", "ara") -> "ar"
        normalized in setOf("spanish", "español", "espanol", "spa") -> "es"
        // These prefix checks include the trailing space, so names with a qualifier, such as
        // "english (us)", still map, while a word that only begins with the same letters does not.
        normalized.startsWith("english ") || normalized.startsWith("anglais ") -> "en"
        normalized.startsWith("french ") ||
            normalized.startsWith("français ") ||
            normalized.startsWith("francais ") -> "fr"
        normalized.startsWith("arabic ") || normalized.startsWith("arabe ") -> "ar"
        normalized.startsWith("spanish ") ||
            normalized.startsWith("español ") ||
            normalized.startsWith("espanol ") -> "es"
        else -> normalized.substringBefore('-')
    }
}

/**
 * Returns the first option whose title or subtitle normalizes to the same code as the preference.
 * It returns null for a blank, "auto" or "off" preference. For example, the preference "eng"
 * becomes "en" and matches an option titled "English". An empty title never matches, because the
 * preference is never blank here.
 */
private fun findPreferredTrack(
    options: List<PlayerTrackOption>,
    preferredLanguage: String
): PlayerTrackOption? {
    val preferred = normalizeLanguage(preferredLanguage)
    if (preferred.isBlank() || preferred == "auto" || preferred == "off") return null

    return options.firstOrNull { option ->
        normalizeLanguage(option.title) == preferred || normalizeLanguage(option.subtitle) == preferred
    }
}

/**
 * Writes all three subtitle settings in one edit, so they are committed together.
 */
private fun saveSubtitleAppearance(
    playerPreferences: SharedPreferences,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState
) {
    playerPreferences.edit()
        .putFloat("subtitle_size", subtitleTextSize.floatValue)
        .putFloat("subtitle_background", subtitleBackgroundAlpha.floatValue)
        .putFloat("subtitle_position", subtitlePosition.floatValue)
        .apply()
}

/**
 * Asks for a fixed 16:9 window. It does nothing below API 26 and ignores a refused request.
 */
private fun enterPipMode(activity: Activity?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            activity?.enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
            )
        } catch (e: Exception) {
        }
    }
}

/**
 * Checks in order. With an error showing, it clears the reconnect state and bumps retryCount. If
 * playing, it saves and pauses. If media is loaded, it plays. With nothing loaded, it also bumps
 * retryCount. In every case the controls are shown and interactionKey is incremented.
 */
private fun togglePlayback(
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    playerError: MutableState<String?>,
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState
) {
    when {
        playerError.value != null -> {
            reconnectAttempts.intValue = 0
            reconnectMessage.value = null
            retryCount.intValue += 1
        }

        exoPlayer.isPlaying -> {
            saveProgress()
            exoPlayer.pause()
        }

        exoPlayer.mediaItemCount > 0 -> exoPlayer.play()
        else -> retryCount.intValue += 1
    }

    showControls.value = true
    interactionKey.intValue += 1
}

private fun seekBackward(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState
) {
    // Live streams and unknown durations (zero or less) are ignored. Otherwise it steps back 10 s
    // and clamps at 0, so position 4000 becomes 0.
    if (!isLive && videoDuration.longValue > 0) {
        exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
        showControls.value = true
        interactionKey.intValue += 1
    }
}

private fun seekForward(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState
) {
    if (!isLive && videoDuration.longValue > 0) {
        // The forward step is clamped to the known duration, so position 55000 in a 60000 ms item
        // seeks to 60000.
        exoPlayer.seekTo((exoPlayer.currentPosition + 10_000L).coerceAtMost(videoDuration.longValue))
        showControls.value = true
        interactionKey.intValue += 1
    }
}

/**
 * Builds the view with the built-in controller and buffering spinner off, and keeps the screen on.
 * The subtitle settings are read only once, here. Later changes reach the view through
 * updatePlayerView, and the resize mode starts at FIT until that call applies the chosen aspect
 * option.
 */
private fun createPlayerView(
    exoPlayer: ExoPlayer,
    subtitleTextSize: MutableFloatState,
    subtitlePosition: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    context: Context
): PlayerView {
    return PlayerView(context).apply {
        player = exoPlayer
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShutterBackgroundColor(android.graphics.Color.BLACK)
        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        keepScreenOn = true
        subtitleView?.apply {
            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize.floatValue)
            // The padding is a fraction of the view height, so a larger value raises the
            // subtitles.
            setBottomPaddingFraction(subtitlePosition.floatValue)
            setStyle(
                CaptionStyleCompat(
                    android.graphics.Color.WHITE,
                    android.graphics.Color.argb((subtitleBackgroundAlpha.floatValue * 255).toInt(), 0, 0, 0),
                    android.graphics.Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    android.graphics.Color.BLACK,
                    null
                )
            )
        }
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}

/**
 * Reapplies the player, the resize mode of the chosen aspect ratio option and the full subtitle
 * style on each call. Changes to those states then take effect on the existing view without
 * rebuilding it.
 */
private fun updatePlayerView(
    exoPlayer: ExoPlayer,
    currentAspectRatioOption: MutableState<AspectRatioOption>,
    subtitleTextSize: MutableFloatState,
    subtitlePosition: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    playerView: PlayerView
) {
    playerView.player = exoPlayer
    playerView.useController = false
    playerView.resizeMode = currentAspectRatioOption.value.resizeMode
    playerView.subtitleView?.apply {
        setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize.floatValue)
        setBottomPaddingFraction(subtitlePosition.floatValue)
        setStyle(
            CaptionStyleCompat(
                android.graphics.Color.WHITE,
                android.graphics.Color.argb((subtitleBackgroundAlpha.floatValue * 255).toInt(), 0, 0, 0),
                android.graphics.Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                android.graphics.Color.BLACK,
                null
            )
        )
    }
}
