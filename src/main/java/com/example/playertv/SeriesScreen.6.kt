/*
 * Builds parts of a TV series browsing screen in Compose: a horizontal chip row for choosing all
 * series, favorites or one genre, full-width grid items for loading, error and empty states, and a
 * key builder for series groups. The caller owns the selected category and receives changes
 * through a callback, where null means all, "FAVORITES" means favorites, and any other value is a
 * genre key.
 */
package com.example.playertv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.example.playertv.data.iptv.SourcedIptvItem

/**
 * Each chip is selected by comparing selectedCategory with the value it sends back, so exactly one
 * chip highlights as long as no genre key equals "FAVORITES".
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun SeriesGenreSelector(
    modifier: Modifier,
    groupedSeries: List<SeriesGroup>,
    genres: List<SeriesGenreItem>,
    favoriteKeys: Set<String>,
    selectedCategory: String?,
    languageCode: String,
    onCategorySelected: (String?) -> Unit
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            SeriesFilterChip(
                text = seriesText("all", languageCode),
                icon = Icons.Default.Tv,
                selected = selectedCategory == null,
                onClick = { onCategorySelected(null) }
            )
        }

        item {
            // Number of series with at least one favorite episode
            val favCount = remember(groupedSeries, favoriteKeys) {
                groupedSeries.count { series -> series.episodes.any { favoriteKeys.contains(it.uniqueKey) } }
            }
            SeriesFilterChip(
                text = "${seriesText("favorites", languageCode)} ($favCount)",
                icon = Icons.Default.Favorite,
                selected = selectedCategory == "FAVORITES",
                onClick = { onCategorySelected("FAVORITES") }
            )
        }

        // Genre keys serve as lazy item keys, so they must be unique within the row.
        items(items = genres, key = { it.key }) { genre ->
            SeriesFilterChip(
                text = genre.label,
                icon = Icons.Default.Tv,
                selected = selectedCategory == genre.key,
                onClick = { onCategorySelected(genre.key) }
            )
        }
    }
}

private fun LazyGridScope.seriesLoadingItem(languageCode: String) {
    // maxLineSpan stretches the message across every column, whatever the grid's column count.
    item(span = { GridItemSpan(maxLineSpan) }) {
        SeriesMessage(
            title = seriesText("loading", languageCode),
            message = seriesText("loading_message", languageCode),
            showProgress = true
        )
    }
}

private fun LazyGridScope.seriesErrorItem(languageCode: String, error: String) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        SeriesMessage(
            title = seriesText("load_error", languageCode),
            message = error
        )
    }
}

private fun LazyGridScope.seriesEmptyItem(languageCode: String, series: List<SourcedIptvItem>) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        SeriesMessage(
            title = seriesText("empty", languageCode),
            message = if (series.isEmpty()) seriesText("add_source", languageCode)
            else seriesText("try_search", languageCode)
        )
    }
}

private fun groupKey(index: Int, series: SeriesGroup): String {
    // The index keeps keys distinct when two groups share source and title, e.g. sourceId 5, title
    // "Lost", index 2 gives "5_Lost_2".
    return "${series.sourceId}_${series.title}_$index"
}
