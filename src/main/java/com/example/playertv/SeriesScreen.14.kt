/*
 * Draws a focusable featured banner for one series group: a card that grows slightly and gets a
 * thicker border when D-pad focus lands on it. It shows the group's backdrop, or its poster, or a
 * title-based fallback when neither exists. A gradient sits over the image, with a text column on
 * the left for labels, year, rating, episode count and a play button. The whole card and the
 * button both call the same onClick.
 */
package com.example.playertv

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.playertv.util.dpadClickable
import java.util.Locale

/* ================== UI COLORS ================== */
private val SeriesBackground = Color(0xFF070E1B)
private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesRed = Color(0xFF1B60F5)
private val SeriesRedLight = Color(0xFF00A8FF)
private val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)
private val SeriesBorder = Color(0x3300A8FF)

@Composable
private fun SeriesFeaturedBanner(group: SeriesGroup, languageCode: String, onClick: () -> Unit) {
    // Prefer the backdrop; the poster is only a fallback.
    val backdrop = group.backdrop ?: group.poster
    // Remembered so the same source survives recomposition; dpadClickable reports focus into it,
    // and the focused state read from it drives the scale and border below, so both must share
    // this instance.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(205.dp)
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .graphicsLayer {
                // Scaling happens in the graphics layer, so neighbours are not laid out again; it
                // comes after padding, so the 189dp inner height (205 minus 2×8) draws at about
                // 192.8dp when focused.
                scaleX = if (focused) 1.02f else 1f
                scaleY = if (focused) 1.02f else 1f
            }
            .clip(RoundedCornerShape(20.dp))
            .background(SeriesCard)
            .border(
                width = if (focused) 2.5.dp else 1.dp,
                color = if (focused) SeriesRed else SeriesBorder,
                shape = RoundedCornerShape(20.dp)
            )
            .dpadClickable(interactionSource = source, onClick = onClick)
    ) {
        // A null here means both backdrop and poster were missing, so the title-based fallback
        // fills the card instead.
        if (backdrop != null) {
            AsyncImage(
                model = backdrop,
                contentDescription = group.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else SeriesPosterFallback(group.title, modifier = Modifier.fillMaxSize())
        // Drawn after the image so it sits on top. It fades from nearly opaque at the left to
        // transparent at the right, which keeps the text column readable over any picture.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(SeriesBackground.copy(alpha = 0.98f), SeriesBackground.copy(alpha = 0.76f), Color.Transparent))))
        // Capping the width at 270dp makes long titles wrap and then ellipsize after two lines
        // instead of covering the picture.
        Column(modifier = Modifier.align(Alignment.CenterStart).padding(18.dp).widthIn(max = 270.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(seriesText("featured", languageCode), color = SeriesRedLight, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            Text(group.title, color = SeriesWhite, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Year and rating each appear only when non-null; if both are missing the row is
                // empty but the spacers still keep their gaps.
                group.year?.let { Text(it.toString(), color = SeriesGray, fontSize = 11.sp) }
                // Locale.US forces a dot as decimal separator whatever the device locale; one
                // decimal place, so 7.86 shows as "★ 7.9".
                group.rating?.let { Text("★ " + String.format(Locale.US, "%.1f", it), color = SeriesGray, fontSize = 11.sp) }
            }
            Spacer(Modifier.height(5.dp))
            // Counts the group's episode list as is, so an empty list shows 0.
            Text(group.episodes.size.toString() + " " + seriesText("available_entries", languageCode), color = SeriesGray, fontSize = 11.sp)
            Spacer(Modifier.height(9.dp))
            // Gives the same action as clicking the card itself.
            Button(onClick = onClick, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = SeriesRed)) {
                Text(seriesText("play", languageCode), fontWeight = FontWeight.Bold)
            }
        }
    }
}
