/*
 * Defines a white color constant and a private composable button that jumps playback past an
 * intro. Clicking the button seeks the given ExoPlayer to the intro's end time and writes that
 * time into the shared position state. The same seek handler is wired to both ordinary clicks and
 * the d-pad helper. The button's label is picked from the language code.
 */
package com.example.playertv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.util.dpadClickable

val PlayerWhite = Color.White

// Skip-intro button: clicking it seeks the player to the end of the intro.
@Composable
private fun SkipIntroButton(
    exoPlayer: ExoPlayer,
    introEndMs: Long,
    currentPosition: MutableLongState,
    languageCode: String
) {
    // Keyed on the player and the end time, so one lambda instance is reused across recompositions
    // and shared by both click modifiers.
    val handleSeek = remember(exoPlayer, introEndMs) {
        {
            // If seekTo throws, the exception is swallowed and the position state keeps its old
            // value, because the assignment comes after the seek.
            try { 
                exoPlayer.seekTo(introEndMs)
                // Updates the shared position right away, e.g. introEndMs 90000 sets it to 90000
                // without waiting for the player to report.
                currentPosition.longValue = introEndMs
            }
            catch (_: Exception) {} 
        }
    }
    
    Row(
        modifier = Modifier
            .clickable(onClick = handleSeek)
            .dpadClickable(onClick = handleSeek)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.FastForward, "Skip Intro", modifier = Modifier.size(20.dp), tint = PlayerWhite)
        Spacer(Modifier.width(8.dp))
        // Only the exact code "ar" selects the Arabic label; any other value, including empty,
        // shows the English text.
        Text(if (languageCode == "ar") "تخطي المقدمة ⏩" else "SKIP INTRO ⏩", color = PlayerWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
