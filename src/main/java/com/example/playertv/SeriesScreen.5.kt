/*
 * Builds parts of the series screen: a header with title, tagline and a series-count badge, a
 * search field tied to shared query state, and a featured banner that opens a series. The header
 * reads groupedSeries.value.size, so the badge updates when the grouped list changes, while the
 * search item writes each edit into searchQuery. All visible text comes from seriesText, keyed by
 * the given language code.
 */
package com.example.playertv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.iptv.SourcedIptvItem

/**
 * Accent for the count badge, used at 15% alpha for its fill and 35% alpha for its border, so the
 * background stays faint behind the text.
 */
private val SeriesRed = Color(0xFF1B60F5)

/**
 * Full-strength text color of the count badge, brighter than the faint accent fill behind it.
 */
private val SeriesRedLight = Color(0xFF00A8FF)

/**
 * Color of the screen title text.
 */
private val SeriesWhite = Color(0xFFF0F4F8)

/**
 * Muted color for the tagline under the title.
 */
private val SeriesGray = Color(0xFF94A3B8)

@Composable
private fun SeriesHeader(languageCode: String, groupedSeries: MutableState<List<SeriesGroup>>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1 lets the title column take all width left over after the badge, which
        // pushes the badge to the right end of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = seriesText("title", languageCode),
                color = SeriesWhite,
                fontSize = 27.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )
            Text(
                text = seriesText("tagline", languageCode),
                color = SeriesGray,
                fontSize = 12.sp
            )
        }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = SeriesRed.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, SeriesRed.copy(alpha = 0.35f))
        ) {
            // Counts groups, not episodes: with three grouped series this shows "3" followed by
            // the localized series_count label.
            Text(
                text = "${groupedSeries.value.size} ${seriesText("series_count", languageCode)}",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                color = SeriesRedLight,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Lets a grid item take up the whole row.
private fun LazyGridItemSpanScope.seriesFullLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

@Composable
private fun SeriesSearchItem(searchQuery: MutableState<String>, languageCode: String) {
    // Every edit replaces searchQuery.value, so any composable reading that state recomposes with
    // the new query.
    SeriesSearchField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        placeholder = seriesText("search", languageCode),
        modifier = Modifier.padding(horizontal = 4.dp)
    )
}

@Composable
private fun SeriesFeaturedItem(
    featured: SeriesGroup,
    languageCode: String,
    onSelectSeries: (SourcedIptvItem) -> Unit,
    onOpenSeries: (String, List<SourcedIptvItem>) -> Unit
) {
    SeriesFeaturedBanner(
        group = featured,
        languageCode = languageCode,
        onClick = {
            // Only open a series that has at least one episode
            val first = featured.episodes.firstOrNull()
            if (first != null) {
                // The selection callback gets the first episode before onOpenSeries receives the
                // title and the full episode list.
                onSelectSeries(first)
                onOpenSeries(featured.title, featured.episodes)
            }
        }
    )
}
