/*
 * Draws one episode as a focusable TV row with a thumbnail, an episode label, an optional resume
 * chip, the title, the duration and a play marker. Focus comes from one interaction source that is
 * shared with dpadClickable, so a single focus flag drives the row's scale, background and border.
 * A row is playable only when its stream URL is not blank, and that gates the click, the "⋯"
 * button and the marker glyph. Saved watch progress is read from shared preferences under a key
 * built from season and episode id.
 */
package com.example.playertv

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.util.dpadClickable

// ── Episode row composable ────────────────────────────────────────────────────

private val SeriesCard     = Color(0xFF0E1A2E)
private val SeriesElevated = Color(0xFF13233D)
private val SeriesRed      = Color(0xFF1B60F5)
private val SeriesRedLight = Color(0xFF00A8FF)
private val SeriesWhite    = Color(0xFFF0F4F8)
private val SeriesGray     = Color(0xFF94A3B8)
private val SeriesMuted    = Color(0xFF64748B)

/**
 * The row's click goes to onPlay, and it is enabled only when canPlay is true.
 */
@Composable
private fun SeriesEpisodeRow(
    episode: IptvEpisode,
    languageCode: String,
    onPlay: () -> Unit
) {
    val canPlay = episode.streamUrl.isNotBlank()
    // Prefers a non-blank posterUrl, then a non-blank logo, else null. For example, a poster of ""
    // with logo "x" resolves to "x".
    val episodeImage = episode.posterUrl?.takeIf { it.isNotBlank() } ?: episode.logo?.takeIf { it.isNotBlank() }

    // Remembered so the same source, and its focus state, survives recomposition while
    // dpadClickable reports focus into it.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .graphicsLayer { scaleX = if (isFocused) 1.03f else 1f; scaleY = if (isFocused) 1.03f else 1f }
            .clip(RoundedCornerShape(14.dp))
            .background(if (isFocused) SeriesElevated else SeriesCard)
            .border(if (isFocused) 2.dp else 0.dp, if (isFocused) SeriesRed else Color.Transparent, RoundedCornerShape(14.dp))
            .dpadClickable(enabled = canPlay, interactionSource = interactionSource, onClick = onPlay)
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Episode thumb
        Box(
            modifier = Modifier
                .size(100.dp, 66.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(SeriesElevated),
            contentAlignment = Alignment.Center
        ) {
            // With no usable image, the thumb shows the episode number instead.
            if (episodeImage != null) {
                AsyncImage(
                    model = episodeImage,
                    contentDescription = episode.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text("${episode.episodeNumber}", color = SeriesRedLight, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            val context = LocalContext.current
            val prefs = remember(context) { context.getSharedPreferences("ALIN_TV_PREFS", Context.MODE_PRIVATE) }
            // Season and id together form the key, so season 2, id 15 reads "watch_progress_2_15".
            val safeId = "${episode.seasonNumber}_${episode.id}"
            // Read once per safeId. A later change to the stored value is not picked up while the
            // row stays composed with the same key. A missing value yields 0, which hides the
            // chip.
            val savedTime = remember(safeId) { prefs.getLong("watch_progress_$safeId", 0L) }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "${seriesText("episode", languageCode)} ${episode.episodeNumber}",
                    color = SeriesRedLight,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                // Resume chip once more than 10 seconds have been watched
                if (savedTime > 10000L) {
                    // Whole minutes, rounded down but never below 1. For example, 15000 ms gives
                    // 0, raised to 1, and 150000 ms gives 2.
                    val mins = (savedTime / 60000L).coerceAtLeast(1L)
                    Surface(
                        color = SeriesRed.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, SeriesRed.copy(alpha = 0.4f))
                    ) {
                        Text("▶ ${chipContent(languageCode, mins)}", color = SeriesRedLight, fontSize = 7.5.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.5.dp), letterSpacing = 0.5.sp)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = episode.title,
                color = SeriesWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The duration line and its spacer appear only for a non-null, non-blank duration,
            // which lets the smart cast pass a non-null String to Text.
            if (!episode.duration.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(episode.duration, color = SeriesGray, fontSize = 10.sp)
            }
        }

        Spacer(Modifier.width(8.dp))

        if (canPlay) {
            // The context read inside the Column is scoped to that block, so the row reads it
            // again here.
            val context = LocalContext.current
            // Passes the resolved image, which may still be null, along with the episode.
            IconButton(onClick = { openEpisodeImage(context, episode, episodeImage) }) {
                Text("⋯", color = SeriesGray, fontSize = 18.sp)
            }
        }

        // The trailing glyph mirrors canPlay with a play arrow or a dash in a muted colour.
        Text(
            text = if (canPlay) "▶" else "—",
            color = if (canPlay) SeriesRed else SeriesMuted,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
