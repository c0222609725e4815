/*
 * Builds parts of a series detail screen: a focus-driven scale for the play button, that button's
 * label, and a row of genre chips. The scale is applied inside graphicsLayer, so a change in focus
 * state reaches only the layer and not the caller's composition.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.iptv.IptvSeriesDetails

private fun isPlayFocused(state: State<Boolean>) = state.value

// Slightly enlarges the play button while it has focus.
internal fun Modifier.seriesPlayButton(
    isPlayFocusedState: State<Boolean>
): Modifier {
    return this
        .graphicsLayer {
            // Both axes become 1.03 when focused and 1.0 otherwise; the reversed test on the next
            // line gives the same result.
            scaleX = if (isPlayFocused(isPlayFocusedState)) 1.03f else 1.0f
            scaleY = if (!isPlayFocused(isPlayFocusedState)) 1.0f else 1.03f
        }
}

@Composable
internal fun RowScope.seriesPlayButtonContent(
    languageCode: String
): Unit {
    // The label is a play triangle and two spaces, followed by the text seriesText returns for
    // "play_first" in the given language.
    Text(
        text = "\u25b6  " + seriesText("play_first", languageCode),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

internal fun LazyListScope.seriesGenreItems(details: IptvSeriesDetails): Unit {
    // For example, ["Drama", " ", "Drama", "Crime"] becomes ["Drama", "Crime"]. The exact,
    // case-sensitive match keeps first-seen order.
    val genres = details.genres.filter { it.isNotBlank() }.distinct()
    // The count comes from the filtered list, so every index stays in range.
    items(
        count = genres.size,
        itemContent = { index ->
            val genre = genres[index]
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .background(
                        Color.White.copy(alpha = 0.05f),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = genre,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
            }
        }
    )
}
