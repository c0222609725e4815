/*
 * Compose pieces for a TV player screen: a row that shows a small spinner beside the current
 * reconnect message, and a rounded dark card that wraps ResumePromptContent. The caller owns the
 * state holders, which are passed down by reference, so writes made here or in the content are
 * seen by every composable that reads them.
 */
package com.example.playertv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

private val PlayerRed = PlayerBlue
val PlayerWhite = Color.White

@Composable
fun ReconnectingContent(reconnectMessage: MutableState<String?>) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = PlayerRed,
            strokeWidth = 2.dp
        )
        Text(
            text = reconnectMessage.value.orEmpty(),
            color = PlayerWhite
        )
    }
}

/**
 * The accessors below only read or write the holder's value; they keep no state of their own.
 */
private fun resumePromptShown(state: MutableState<Boolean>) = state.value

private fun setResumePromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAutoPlayCancelled(state: MutableState<Boolean>) = state.value

private fun setAutoPlayCancelled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Setting false in the shared holder is how any caller hides the prompt; readers of that state
 * recompose on the change.
 */
fun dismissResumePrompt(showResumePrompt: MutableState<Boolean>) {
    setResumePromptShown(showResumePrompt, false)
}

@Composable
fun ResumePromptSurface(
    languageCode: String,
    initialPositionMs: Long,
    exoPlayer: ExoPlayer,
    showResumePrompt: MutableState<Boolean>,
    currentPosition: MutableLongState
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF141414),
        border = BorderStroke(1.5.dp, PlayerRed)
    ) {
        // The player, start position and both holders are handed through unchanged.
        ResumePromptContent(
            languageCode = languageCode,
            initialPositionMs = initialPositionMs,
            exoPlayer = exoPlayer,
            showResumePrompt = showResumePrompt,
            currentPosition = currentPosition
        )
    }
}
