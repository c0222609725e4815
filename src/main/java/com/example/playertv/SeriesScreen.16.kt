/*
 * Defines a shared color palette and small Compose pieces for series poster cards: a focus zoom,
 * handling for failed poster loads, a favorite heart, a language badge, a gradient fallback poster
 * and a bordered info tag. The two plain helpers take a GraphicsLayerScope and an
 * AsyncImagePainter error state, so they fit a graphics-layer block and an image error callback.
 * The error helper sets a MutableState flag owned by its caller, and reading that flag is what
 * lets a card swap to the fallback.
 */
package com.example.playertv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import com.example.playertv.util.ImageUrlSanitizer

/**
 * These colors are private to this file, except SeriesWhite, which other code in the package can
 * also use.
 */
private val SeriesBackground = Color(0xFF070E1B)

private val SeriesCard = Color(0xFF0E1A2E)

private val SeriesElevated = Color(0xFF13233D)

private val SeriesRed = Color(0xFF1B60F5)

private val SeriesRedLight = Color(0xFF00A8FF)

internal val SeriesWhite = Color(0xFFF0F4F8)

// Slightly enlarges the poster while it has focus.
private fun applyFocusScale(scope: GraphicsLayerScope, isFocused: State<Boolean>) {
    // Reading isFocused.value inside the layer block gives a 1.05 scale while focused, so a 200 dp
    // poster draws at 210 dp without changing layout size or moving its neighbours.
    scope.scaleX = if (isFocused.value) 1.05f else 1f
    scope.scaleY = if (isFocused.value) 1.05f else 1f
}

// Records the failed poster load and logs it.
private fun onImageLoadError(
    sanitizedUrl: String,
    isImageError: MutableState<Boolean>,
    error: AsyncImagePainter.State.Error
) {
    // The flag is set before logging, so the card still switches to its fallback even if logging
    // fails; setting it again to true leaves the state unchanged.
    isImageError.value = true
    ImageUrlSanitizer.logFailure("SeriesPosterCard", sanitizedUrl, error.result.throwable)
}

@Composable
private fun FavoriteHeart(isFavorite: Boolean) {
    // An empty heart in the normal color means not a favorite, and a filled heart in the light
    // accent color means a favorite.
    Text(
        text = if (isFavorite) "♥" else "♡",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (isFavorite) SeriesRedLight else SeriesWhite,
        fontSize = 18.sp
    )
}

@Composable
private fun LanguageBadge(languageCode: String) {
    // The label comes from seriesText with the given language code, so the badge shows whatever
    // text that lookup returns.
    Text(
        text = seriesText("series", languageCode),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun SeriesPosterFallback(
    title: String,
    category: String = "",
    modifier: Modifier = Modifier
) {
    // The gradient runs top to bottom from the elevated shade to the background shade, and it
    // fills whatever size the caller's modifier sets.
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                listOf(
                    SeriesElevated,
                    SeriesCard,
                    SeriesBackground
                )
            )
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "NOVA PLAY",
                color = SeriesRed,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            // The genre icon is chosen from category, which is empty by default, so callers that
            // pass no category get whatever icon the lookup returns for an empty string.
            Icon(
                imageVector = getSeriesGenreVectorIcon(category),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = SeriesRedLight
            )
            Spacer(Modifier.height(4.dp))
            // The title is limited to two centered lines and ends with an ellipsis, so a long
            // title cannot push past the poster's height.
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = SeriesWhite.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

@Composable
internal fun SeriesInfoTag(text: String) {
    // The fill and border use the same accent at 17% and 35% opacity, so the outline stands out
    // slightly from the tinted background.
    Surface(
        shape = RoundedCornerShape(7.dp),
        color = SeriesRed.copy(alpha = 0.17f),
        border = BorderStroke(1.dp, SeriesRed.copy(alpha = 0.35f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = SeriesWhite,
            fontSize = 11.sp
        )
    }
}
