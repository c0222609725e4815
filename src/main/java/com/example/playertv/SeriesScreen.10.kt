/*
 * Builds the top of a series detail screen from one IptvSeriesDetails value. A rounded hero box
 * stacks the chosen artwork, a darkening gradient and then the title, tag row and optional play
 * button. A centered poster follows, then the plot, genres and label/value info rows, each shown
 * only when its data is present. All visible labels come from seriesText or seriesCountText with
 * the caller's languageCode. The year and the range-checked rating feed both the hero tags and the
 * info rows, so they appear or disappear together.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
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
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.util.dpadClickable
import java.util.Locale

private val SeriesBackground = Color(0xFF070E1B)
private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesRed = Color(0xFF1B60F5)
/**
 * Unlike the other palette values, this one is internal, so other code in the module can use it.
 */
internal val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)
private val SeriesBorder = Color(0x3300A8FF)

/**
 * Passing no onPlayFirstEpisode (the default null) removes the play button and its spacer
 * entirely, not just disables it.
 */
@Composable
private fun SeriesDetailsHero(
    details: IptvSeriesDetails,
    languageCode: String,
    onPlayFirstEpisode: (() -> Unit)? = null,
) {
    // Backdrop first, then cover, then poster; blank URLs are skipped.
    val artwork =
        listOf(details.backdropUrl, details.cover, details.posterUrl).firstOrNull { !it.isNullOrBlank() }
    // The poster never uses the backdrop, so with no posterUrl and a cover set, the hero and
    // poster can show the same cover image.
    val poster = listOf(details.posterUrl, details.cover).firstOrNull { !it.isNullOrBlank() }
    val year = details.releaseYear
    // Out-of-range values such as 12.0 or -1.0 become null, and NaN fails the range check too,
    // which hides both the rating tag and the rating info row.
    val rating = details.rating?.takeIf { it in 0.0..10.0 }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
    ) {
        // Clipping before the background keeps the image, gradient and text inside the same 20dp
        // rounded corners.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(SeriesCard),
        ) {
            if (artwork != null) {
                AsyncImage(
                    model = artwork,
                    contentDescription = details.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Used when every artwork URL is null or blank, so the hero never stays empty.
                SeriesPosterFallback(details.name, null, Modifier.fillMaxSize())
            }
            // Box children draw in order, so this gradient must come after the image to cover it,
            // darkening toward the bottom where the text sits.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.08f),
                                SeriesBackground.copy(alpha = 0.98f),
                            ),
                        ),
                    ),
            )
            // Declared last so the title, tags and button draw above both the image and the
            // gradient.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(18.dp),
            ) {
                Text(
                    text = details.name,
                    color = SeriesWhite,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    year?.let { SeriesInfoTag(it.toString()) }
                    // Locale.US fixes the decimal separator as a dot regardless of device locale,
                    // so 7.46 renders as "★ 7.5".
                    rating?.let { SeriesInfoTag("★ ${String.format(Locale.US, "%.1f", it)}") }
                    // Always shown, even with zero seasons, unlike the year and rating tags.
                    SeriesInfoTag(seriesCountText(details.seasons.size, languageCode, "seasons"))
                }
                if (onPlayFirstEpisode != null) {
                    Spacer(Modifier.height(10.dp))
                    // Remembered so the same source survives recomposition; it is passed to
                    // dpadClickable, and its focus interactions drive playFocused.
                    val playSource = remember { MutableInteractionSource() }
                    val playFocused by playSource.collectIsFocusedAsState()
                    val playColors = ButtonDefaults.buttonColors(containerColor = SeriesRed)
                    Button(
                        onClick = onPlayFirstEpisode,
                        colors = playColors,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .graphicsLayer {
                                // Scaling in the graphics layer enlarges the focused button
                                // visually without changing layout, so neighbors do not shift.
                                val scale = if (playFocused) 1.05f else 1f
                                scaleX = scale
                                scaleY = scale
                            }
                            .border(
                                if (playFocused) 2.dp else 0.dp,
                                if (playFocused) SeriesWhite else Color.Transparent,
                                RoundedCornerShape(10.dp),
                            )
                            .dpadClickable(interactionSource = playSource, onClick = onPlayFirstEpisode),
                    ) {
                        Text(seriesText("play", languageCode), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Shown only when posterUrl or cover is non-blank; ContentScale.Fit keeps the whole image
        // inside the 140 by 205 dp box.
        if (poster != null) {
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                AsyncImage(
                    model = poster,
                    contentDescription = details.name,
                    contentScale = ContentScale.Fit,
                    modifier =
                        Modifier
                            .width(140.dp)
                            .height(205.dp)
                            .clip(RoundedCornerShape(10.dp)),
                )
            }
        }

        // A null or blank plot skips the heading and spacers as well as the text.
        details.plot?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(18.dp))
            SeriesSectionTitle(seriesText("about", languageCode))
            Spacer(Modifier.height(9.dp))
            Text(it, color = SeriesGray, fontSize = 13.sp, lineHeight = 21.sp)
        }

        if (details.genres.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            SeriesSectionTitle(seriesText("genres", languageCode))
            Spacer(Modifier.height(9.dp))
            // Horizontally scrollable, so a long genre list does not wrap or overflow the column
            // width.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                items(details.genres) { genre -> SeriesInfoTag(genre) }
            }
        }

        // Each entry is a label to value pair; listOfNotNull drops missing fields while keeping
        // the order year, country, rating, e.g. a rating of 8.0 yields "8.0 / 10".
        val info =
            listOfNotNull(
                year?.let { seriesText("year", languageCode) to it.toString() },
                details.productionCountry?.takeIf { it.isNotBlank() }?.let { seriesText("country", languageCode) to it },
                rating?.let { seriesText("rating", languageCode) to "${String.format(Locale.US, "%.1f", it)} / 10" },
            )
        // The whole block, including its top spacer, is skipped when no field is available.
        if (info.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            info.forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(label, color = SeriesGray, fontSize = 12.sp)
                    Text(value, color = SeriesWhite, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // Drawn after every row, including the last one.
                HorizontalDivider(color = SeriesBorder)
            }
        }
    }
}
