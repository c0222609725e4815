/*
 * Draws two focus-aware series tiles for a D-pad driven Compose screen: a wide featured banner and
 * a poster card for grids. Each remembers a MutableInteractionSource and hands it to
 * dpadClickable, then reads focus back through collectIsFocusedAsState to scale the tile and
 * change its border width and color. Visible labels come from seriesText and seriesCountText,
 * keyed by the languageCode passed in. The poster card sanitizes its image URL, loads a
 * downsampled Coil request, and switches to SeriesPosterFallback when the URL is blank or the load
 * fails.
 */
package com.example.playertv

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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.playertv.util.ImageUrlSanitizer
import com.example.playertv.util.dpadClickable
import java.util.Locale

/**
 * Palette shared only by the two composables in this file, so both tiles keep the same card,
 * accent and border colors.
 */
private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesElevated = Color(0xFF13233D)
private val SeriesRed = Color(0xFF1B60F5)
private val SeriesRedLight = Color(0xFF00A8FF)
private val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)
private val SeriesBorder = Color(0x3300A8FF)

@Composable
private fun SeriesFeaturedBanner(
    item: XtreamSearchItem,
    languageCode: String,
    onClick: () -> Unit
) {
    // Remembered so the same source survives recomposition; dpadClickable reports focus into it,
    // and a fresh instance each pass would drop the focused state.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(178.dp)
            .graphicsLayer {
                scaleX = if (isFocused) 1.02f else 1f
                scaleY = if (isFocused) 1.02f else 1f
            }
            .dpadClickable(
                interactionSource = interactionSource,
                onClick = onClick
            ),
        shape = RoundedCornerShape(22.dp),
        elevation = CardDefaults.cardElevation(4.dp),
        border = BorderStroke(if (isFocused) 2.5.dp else 1.dp, if (isFocused) SeriesRedLight else SeriesBorder)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The cover string goes to AsyncImage as given; a failed load is only logged, and the
            // gradient placeholder appears only when cover is null or blank.
            if (!item.cover.isNullOrBlank()) {
                AsyncImage(
                    model = item.cover,
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { state ->
                        android.util.Log.e("CoilDebug", "Failed to load image: ${item.cover} - ${state.result.throwable?.message}")
                    }
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(listOf(Color(0xFF542017), Color(0xFF18305C)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Theaters, contentDescription = null, tint = Color.White.copy(alpha = .6f), modifier = Modifier.size(48.dp))
                }
            }

            // Dark-to-transparent scrim from the left edge keeps the text column readable over any
            // cover art.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = .82f), Color.Black.copy(alpha = .28f), Color.Transparent)))
            )
            // Capping the column at 620dp keeps the title and actions on the left, and maxLines 1
            // with ellipsis keeps a long title from wrapping.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .widthIn(max = 620.dp)
                    .padding(horizontal = 28.dp, vertical = 25.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = seriesText("featured", languageCode),
                    color = SeriesRedLight,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.height(7.dp))
                Text(
                    text = item.title,
                    color = SeriesWhite,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(13.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shares onClick with the card itself, so choosing the button or the banner
                    // starts the same action.
                    Button(
                        onClick = onClick,
                        modifier = Modifier.height(38.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SeriesRed),
                        shape = RoundedCornerShape(999.dp)
                    ) {
                        Text(
                            text = seriesText("view_series", languageCode),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Rating appears only when non-null; Locale.US forces a dot separator and one
                    // decimal, e.g. 8.27 becomes "★ 8.3" rather than "8,3" in comma locales.
                    item.rating?.let {
                        Text(
                            text = "★ ${String.format(Locale.US, "%.1f", it)}",
                            color = Color(0xFFFFC857),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // This spacer stays when rating is null, so the count then sits 24dp after the
                    // button instead of 12dp.
                    Spacer(Modifier.width(12.dp))
                    // Passes totalItems together with the "tab" key to seriesCountText.
                    Text(
                        text = seriesCountText(item.totalItems, languageCode, "tab"),
                        color = SeriesRedLight,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Poster tile for a grid; the card and the heart badge are separate click targets, and the image
 * state resets whenever the URL changes.
 */
@Composable
private fun SeriesPosterCard(
    title: String,
    imageUrl: String?,
    category: String,
    year: Int?,
    rating: Double?,
    episodeCount: Int,
    isFavorite: Boolean,
    languageCode: String,
    onFavorite: () -> Unit,
    onClick: () -> Unit
) {
    // Keyed on imageUrl, so sanitizing runs again only when the incoming URL changes.
    val sanitizedImageUrl = remember(imageUrl) {
        com.example.playertv.util.ImageUrlSanitizer.sanitize(imageUrl)
    }
    // Keyed on the sanitized URL, so a new URL clears an earlier failure and gets a fresh load
    // attempt; onError below sets it to true.
    var isImageError by remember(sanitizedImageUrl) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Modifier order matters: clip comes before background so the fill follows the 14dp corners,
    // the border is drawn on the same shape, and the scale applies to everything, including the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                scaleX = if (isFocused) 1.031f else 1f
                scaleY = if (isFocused) 1.031f else 1f
            }
            .clip(RoundedCornerShape(14.dp))
            .background(SeriesCard)
            .border(if (isFocused) 2.5.dp else 1.dp, if (isFocused) SeriesRedLight else SeriesBorder, RoundedCornerShape(14.dp))
            .dpadClickable(
                interactionSource = interactionSource,
                onClick = onClick
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.68f)
                .background(Brush.verticalGradient(listOf(SeriesElevated, SeriesCard)))
        ) {
            // Either a blank URL or a failed load shows the fallback, so the tile never stays as
            // an empty image box.
            if (sanitizedImageUrl.isNullOrBlank() || isImageError) {
                SeriesPosterFallback(title, category, Modifier.fillMaxSize())
            } else {
                val context = LocalContext.current
                // Built once per URL. The 300x450 target (ratio about 0.67) lines up with the 0.68
                // box, so Coil decodes roughly at display size instead of full resolution.
                val imageRequest = remember(sanitizedImageUrl) {
                    ImageRequest.Builder(context)
                        .data(sanitizedImageUrl)
                        .size(300, 450) // Downsample target size
                        .crossfade(true)
                        .build()
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { 
                        android.util.Log.e("CoilDebug", "Failed to load poster: $sanitizedImageUrl - ${it.result.throwable.message}")
                        isImageError = true
                    }
                )
            }
            // The heart has its own dpadClickable with no shared interaction source, so it is a
            // separate focus target and its focus does not scale the card.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .dpadClickable(onClick = onFavorite),
                shape = RoundedCornerShape(20.dp),
                color = Color.Black.copy(alpha = .78f)
            ) {
                Icon(
                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    tint = if (isFavorite) Color(0xFFFFC857) else Color.White,
                    modifier = Modifier.padding(5.dp).size(14.dp)
                )
            }
            Surface(
                modifier = Modifier.align(Alignment.BottomStart),
                color = SeriesRed.copy(alpha = 0.95f),
                shape = RoundedCornerShape(topEnd = 8.dp)
            ) {
                // Shows the language code uppercased, e.g. "en" becomes "EN"; Kotlin's uppercase()
                // ignores the device locale.
                Text(
                    text = languageCode.uppercase(),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp)
                )
            }
        }
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            // minLines = 2 reserves two lines even for short titles, so cards in a row stay the
            // same height.
            Text(title, color = SeriesWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(5.dp))
            // Joins whichever parts exist: year 2019 and rating 8.27 give "2019  •  ★ 8.3", year
            // alone gives "2019", and both null give "", which the check below skips.
            val meta = listOfNotNull(
                year?.toString(),
                rating?.let { "★ ${String.format(Locale.US, "%.1f", it)}" }
            ).joinToString("  •  ")
            if (meta.isNotBlank()) {
                Text(meta, color = SeriesRedLight, fontSize = 10.sp, maxLines = 1)
                Spacer(Modifier.height(4.dp))
            }
            // A blank category is skipped together with its spacer, so no empty gap is left.
            if (category.isNotBlank()) {
                Text(category, color = SeriesGray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
            }
            // The count line is always drawn, even when episodeCount is 0, using the "entries"
            // key.
            Text(
                seriesCountText(episodeCount, languageCode, "entries"),
                color = SeriesRedLight,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
