/*
 * Renders a full-screen status panel for the series screen, with a spinner or a TV emoji above a
 * bold title and a grey message, all in one centred column. The private colours are read only by
 * this composable.
 */
package com.example.playertv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Palette colours and the SeriesMessage composable that shows a centred title, message and optional progress.

private val SeriesRed = Color(0xFF1B60F5)
private val SeriesElevated = Color(0xFF13233D)
private val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)

/**
 * A caller who passes a modifier loses the default fillMaxSize, so the Box then sizes to its
 * content.
 */
@Composable
private fun SeriesMessage(
    title: String,
    message: String,
    showProgress: Boolean = false,
    modifier: Modifier = Modifier
        .fillMaxSize()
) {
    // The padding is chained after the caller's modifier, so it always insets the content within
    // whatever size the caller gives.
    Box(
        modifier = modifier
            .padding(25.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only one icon is drawn in the top slot: the progress ring when showProgress is true,
            // otherwise the emoji.
            if (showProgress) {
                CircularProgressIndicator(
                    color = SeriesRed,
                    trackColor = SeriesElevated
                )
            } else {
                Text(
                    text = "📺",
                    fontSize = 42.sp
                )
            }

            // Arrangement.Top adds no spacing of its own, so these spacers alone set the 12 dp and
            // 7 dp gaps.
            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = title,
                color = SeriesWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(7.dp))

            Text(
                text = message,
                color = SeriesGray,
                fontSize = 13.sp
            )
        }
    }
}
