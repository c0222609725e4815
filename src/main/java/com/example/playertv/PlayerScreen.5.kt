/*
 * Draws the countdown panel shown before the next episode auto-plays. A header row holds a
 * localized "next episode in N seconds" label and a round badge repeating the count. Below it come
 * the channel name on one line and a row of Cancel and Next buttons. The panel keeps no timer of
 * its own: the caller supplies the remaining seconds and a cancel flag that both share. Labels
 * switch to Arabic only when languageCode is exactly "ar"; any other code, such as "AR" or
 * "ar-EG", gets English.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.util.dpadClickable

// The "red" accents share the blue palette.
private val PlayerRed = PlayerBlue
/**
 * Both accent aliases resolve to the blue values, so recoloring the panel means changing
 * PlayerBlue and PlayerBlueLight or repointing these two aliases.
 */
private val PlayerRedLight = PlayerBlueLight

/**
 * The panel only ever writes true into isAutoPlayCancelled and never resets it.
 * remainingCountdownSeconds is shown exactly as given, with no clamping, so zero or a negative
 * value appears unchanged.
 */
@Composable
private fun EpisodeInfoPanel(
    channelName: String,
    languageCode: String,
    remainingCountdownSeconds: Int,
    isAutoPlayCancelled: MutableState<Boolean>,
    saveProgress: () -> Unit,
    onNext: () -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With remainingCountdownSeconds = 5 and languageCode "en", this reads "Next episode
            // in 5s"; with "ar" it shows the Arabic text with 5 embedded.
            Text(
                text = if (languageCode == "ar") "الحلقة التالية بعد $remainingCountdownSeconds ث" else "Next episode in ${remainingCountdownSeconds}s",
                color = PlayerRedLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // A fixed 28dp circle holds the count at 12sp, whether the count has one digit or
            // three.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(PlayerRed),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = remainingCountdownSeconds.toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        Text(
            text = channelName,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel wires the same flag write to both onClick and dpadClickable, so touch and
            // D-pad input behave alike; a repeated write of true changes nothing.
            Button(
                onClick = { isAutoPlayCancelled.value = true },
                modifier = Modifier
                    .weight(1f)
                    .dpadClickable { isAutoPlayCancelled.value = true },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2B2B2B),
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(if (languageCode == "ar") "إلغاء" else "Cancel", maxLines = 1)
            }

            // The flag is set before saveProgress and onNext run, so anything reading it sees
            // auto-play cancelled before progress is saved and navigation starts.
            Button(
                onClick = {
                    isAutoPlayCancelled.value = true
                    saveProgress()
                    onNext()
                },
                modifier = Modifier
                    .weight(1f)
                    .dpadClickable {
                        // This D-pad lambda repeats the onClick body step for step; edits to one
                        // must be copied to the other to keep both inputs in step.
                        isAutoPlayCancelled.value = true
                        saveProgress()
                        onNext()
                    },
                colors = ButtonDefaults.buttonColors(
                    containerColor = PlayerRed,
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                // Ellipsis keeps a long translated label on a single line inside the half-width,
                // weight 1f button.
                Text(
                    text = if (languageCode == "ar") "التالي" else "Next",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
