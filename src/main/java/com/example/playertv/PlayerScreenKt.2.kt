/*
 * Shows a prompt that asks whether to restart playback or continue from a saved position, with
 * text in Arabic or English. Either button seeks the ExoPlayer, writes the same position into the
 * shared currentPosition state, and then sets the shared showResumePrompt flag to false.
 */
package com.example.playertv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

/**
 * Container color of the Resume button.
 */
private val PlayerRed = PlayerBlue

/**
 * Color of the explanatory message under the title.
 */
private val PlayerGray = Color(0xFFB3B3B3)

@Composable
private fun ResumePromptContent(
    languageCode: String,
    initialPositionMs: Long,
    exoPlayer: ExoPlayer,
    showResumePrompt: MutableState<Boolean>,
    currentPosition: MutableLongState
) {
    // The width of 360dp includes the 20dp padding on each side, so the content is 320dp wide.
    Column(
        modifier = Modifier.width(360.dp).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the code "ar" selects Arabic. Any other code, including an empty one, shows
        // English.
        Text(
            text = if (languageCode == "ar") "استكمال المشاهدة" else "Resume Playback",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Both languages show the saved position as formatted by formatPlayerTime.
        Text(
            text = if (languageCode == "ar")
                "هل ترغب في استكمال المشاهدة عند (${formatPlayerTime(initialPositionMs)})؟"
            else "Would you like to resume watching at ${formatPlayerTime(initialPositionMs)}?",
            color = PlayerGray, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // Both buttons have a weight of 1, so they share the row equally: (320 - 10) / 2 = 155dp
        // each.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Seeks to 0 and mirrors it in currentPosition, so the shown position matches at once.
            // If the seek throws, the exception is swallowed and the prompt still closes.
            Button(
                onClick = {
                    try { exoPlayer.seekTo(0L); currentPosition.longValue = 0L } catch (e: Exception) {}
                    showResumePrompt.value = false
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF222222), contentColor = Color.White)
            ) {
                Text(if (languageCode == "ar") "من البداية" else "From Beginning", fontSize = 12.sp)
            }
            // Same as the button above, but jumps to initialPositionMs.
            Button(
                onClick = {
                    try { exoPlayer.seekTo(initialPositionMs); currentPosition.longValue = initialPositionMs } catch (e: Exception) {}
                    showResumePrompt.value = false
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PlayerRed, contentColor = Color.White)
            ) {
                Text(if (languageCode == "ar") "استكمال" else "Resume",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
