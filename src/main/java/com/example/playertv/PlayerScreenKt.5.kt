/*
 * Builds the small pieces of the TV player's controls: a banner that unlocks locked controls, back
 * and play/pause icons with translated descriptions, and a channels label. The click handlers own
 * no state; they take Compose state holders from the caller and write into them. The previous and
 * next handlers show the controls and bump an interaction counter before acting. Scrubbing takes
 * two calls: onScrubChange records the slider value, and onScrubFinished later seeks the ExoPlayer
 * to it.
 */
package com.example.playertv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

/**
 * Tint for the channels menu icon in ChannelsLabel.
 */
private val PlayerRedLight = PlayerBlueLight
private val PlayerWhite = Color.White

@Composable
private fun ControlsLockedBanner(isControlsLocked: MutableState<Boolean>) {
    // Clicking the banner unlocks the controls
    Row(
        modifier =
            Modifier
                .clickable { isControlsLocked.value = false }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside it already says what the banner does.
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PlayerWhite,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Controls Locked - Click to unlock",
            color = PlayerWhite,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun BackButton(
    handleBack: () -> Unit,
    t: (String) -> String,
) {
    // The screen's back handler runs directly on click, with no other steps first.
    IconButton(onClick = handleBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = t("back"),
            tint = PlayerWhite,
        )
    }
}

@Composable
private fun PlayPauseIcon(
    t: (String) -> String,
    isPlaying: MutableState<Boolean>,
) {
    // The icon shows the action a tap would take: Pause while playing, PlayArrow otherwise.
    val vector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow
    // The translation key follows the same choice as the icon, so the spoken description matches
    // what is drawn.
    val s = if (isPlaying.value) "pause" else "play"
    Icon(
        imageVector = vector,
        contentDescription = t(s),
        modifier = Modifier.size(42.dp),
    )
}

@Composable
private fun RowScope.ChannelsLabel(languageCode: String) {
    Icon(
        imageVector = Icons.Filled.Menu,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = PlayerRedLight,
    )
    Spacer(modifier = Modifier.width(4.dp))
    // Only the exact code "ar" gives the Arabic label; any other code gives "Channels".
    Text(
        text = if (languageCode == "ar") "القنوات" else "Channels",
        color = PlayerWhite,
        fontSize = 12.sp,
    )
}

/**
 * Each of these helpers only sets its flag to true and never clears it, so calling one on a flag
 * that is already true changes nothing.
 */
private fun MutableState<Boolean>.openSideMenuFromMenu() {
    value = true
}

private fun MutableState<Boolean>.openEpgOverlayFromMenu() {
    value = true
}

private fun MutableState<Boolean>.openVideoSettingsFromMenu() {
    value = true
}

private fun MutableState<Boolean>.openSideMenu() {
    value = true
}

private fun MutableState<Boolean>.openEpgOverlay() {
    value = true
}

private fun MutableState<Boolean>.openVideoSettings() {
    value = true
}

private fun MutableState<Boolean>.lockControls() {
    value = true
}

private fun onPreviousClicked(
    saveProgress: () -> Unit,
    onPrevious: () -> Unit,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    // Showing the controls before switching keeps them visible through the change of item.
    showControls.value = true
    // Incrementing always yields a new value, so anything keyed on it sees a change even when
    // showControls was already true.
    interactionKey.intValue++
    saveProgress()
    // Progress is saved first, so it is recorded while the current item is still the one loaded.
    onPrevious()
}

private fun onNextClicked(
    saveProgress: () -> Unit,
    onNext: () -> Unit,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    showControls.value = true
    interactionKey.intValue++
    saveProgress()
    onNext()
}

private fun seekBackwardClicked(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    // Passes every argument through unchanged and in the same order.
    seekBackward(isLive, exoPlayer, videoDuration, showControls, interactionKey)
}

private fun seekForwardClicked(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    seekForward(isLive, exoPlayer, videoDuration, showControls, interactionKey)
}

private fun togglePlaybackClicked(
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    playerError: MutableState<String?>,
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
) {
    // Passes all eight arguments through unchanged and in the same order.
    togglePlayback(
        exoPlayer,
        saveProgress,
        playerError,
        reconnectAttempts,
        reconnectMessage,
        retryCount,
        showControls,
        interactionKey,
    )
}

private fun onScrubChange(
    scrubPosition: MutableFloatState,
    isScrubbing: MutableState<Boolean>,
    it: Float,
) {
    // The raw float is kept; it is only turned into a position when the user releases the slider.
    scrubPosition.floatValue = it
    isScrubbing.value = true
}

// Seeks to the scrubbed position once the user releases the slider
private fun onScrubFinished(
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    scrubPosition: MutableFloatState,
    currentPosition: MutableLongState,
    isScrubbing: MutableState<Boolean>,
) {
    // toLong truncates toward zero, so a scrub value of 90500.7 seeks to 90500 milliseconds.
    exoPlayer.seekTo(scrubPosition.floatValue.toLong())
    // Sets the shown position at once instead of waiting for the player to report it after the
    // seek.
    currentPosition.longValue = scrubPosition.floatValue.toLong()
    // Cleared only after the new position is stored, so the slider never shows the old position
    // while scrubbing ends.
    isScrubbing.value = false
    // Saving after the seek records the new position.
    saveProgress()
}
