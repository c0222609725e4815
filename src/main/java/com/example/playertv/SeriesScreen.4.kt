/*
 * Builds the lazy grid for the series screen and wraps each piece of its Compose state in small
 * create, get and set helpers. The state holders are made by the create functions and passed into
 * buildSeriesGrid. It reads them as it emits items and writes them when the user edits the search,
 * taps a sort or genre chip, or scrolls near the end of the cards. Every item except the series
 * cards spans the full grid width, so headers and chip rows sit on their own lines. Paging needs
 * no button: a card near the end of the visible list raises the display limit, but never above the
 * filtered count.
 */
package com.example.playertv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.SourcedIptvItem

/**
 * Takes an item, ignores it and returns Unit; the same shape repeats for the other parameter types
 * below.
 */
private fun ignoreSourcedItem(it: SourcedIptvItem) = Unit
private fun ignoreEpisode(it: IptvEpisode) = Unit
private fun ignoreUnit() = Unit

private fun ignoreStringAndList(s: String, list: List<Any?>) = Unit
private fun ignoreSelectedItem(it: SourcedIptvItem) = Unit

/**
 * The query starts empty, so the featured row can show on first composition.
 */
private fun createSearchQueryState(): MutableState<String> =
    mutableStateOf("")

private fun getSearchQuery(searchQueryState: MutableState<String>): String {
    return searchQueryState.value
}

private fun setSearchQuery(searchQueryState: MutableState<String>, value: String) {
    searchQueryState.value = value
}

/**
 * Null means no genre filter; the "All Series" chip both checks for and restores this null.
 */
private fun createSelectedCategoryState(): MutableState<String?> =
    mutableStateOf(null as String?)

private fun getSelectedCategory(selectedCategoryState: MutableState<String?>): String? {
    return selectedCategoryState.value
}

private fun setSelectedCategory(selectedCategoryState: MutableState<String?>, value: String?) {
    selectedCategoryState.value = value
}

/**
 * The initial value must match a chip label exactly, because chip selection is decided by string
 * equality.
 */
private fun createSelectedSortState(): MutableState<String> =
    mutableStateOf("Default")

private fun getSelectedSort(selectedSortState: MutableState<String>): String {
    return selectedSortState.value
}

private fun setSelectedSort(selectedSortState: MutableState<String>, value: String) {
    selectedSortState.value = value
}

private fun getGroupedSeries(groupedSeriesState: MutableState<List<SeriesGroup>>): List<SeriesGroup> {
    return groupedSeriesState.value
}

private fun setGroupedSeries(groupedSeriesState: MutableState<List<SeriesGroup>>, value: List<SeriesGroup>) {
    groupedSeriesState.value = value
}

private fun getAvailableGenres(availableGenresState: MutableState<List<SeriesGenreItem>>): List<SeriesGenreItem> {
    return availableGenresState.value
}

private fun setAvailableGenres(availableGenresState: MutableState<List<SeriesGenreItem>>, value: List<SeriesGenreItem>) {
    availableGenresState.value = value
}

private fun getFilteredSeries(filteredSeriesState: MutableState<List<SeriesGroup>>): List<SeriesGroup> {
    return filteredSeriesState.value
}

private fun setFilteredSeries(filteredSeriesState: MutableState<List<SeriesGroup>>, value: List<SeriesGroup>) {
    filteredSeriesState.value = value
}

/**
 * Reads intValue directly, so the limit is never boxed.
 */
private fun getDisplayLimit(displayLimitState: MutableIntState): Int {
    return displayLimitState.intValue
}

private fun setDisplayLimit(displayLimitState: MutableIntState, value: Int) {
    displayLimitState.intValue = value
}

// Lays out the series grid: header, search, optional featured row, sort and genre chips,
// then either a status message or the paged series cards.
private fun LazyGridScope.buildSeriesGrid(
    featured: SeriesGroup?,
    isLoading: Boolean,
    series: List<SeriesGroup>,
    error: String,
    visibleSeries: List<SeriesGroup>,
    languageCode: String,
    groupedSeriesState: MutableState<List<SeriesGroup>>,
    searchQueryState: MutableState<String>,
    selectedCategoryState: MutableState<String?>,
    onSelectSeries: (SourcedIptvItem) -> Unit,
    onOpenSeries: (String, List<SourcedIptvItem>) -> Unit,
    selectedSortState: MutableState<String>,
    availableGenresState: MutableState<List<SeriesGenreItem>>,
    favoriteKeys: Set<String>,
    filteredSeriesState: MutableState<List<SeriesGroup>>,
    displayLimitState: MutableIntState,
    onToggleFavorite: (SourcedIptvItem) -> Unit,
) {
    // The count shows the grouped list, so it stays the same while search or genre filters narrow
    // the cards.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Column {
            Text("Series", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Polished TV grid with richer posters and quick playback preview.", color = Color.LightGray)
            Text("${getGroupedSeries(groupedSeriesState).size} unique series", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the search box all the row width left over, and the 999.dp corner
            // radius is larger than half the box height, so the ends come out fully rounded.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .focusCard(shape = RoundedCornerShape(999.dp))
                    .fillMaxWidth()
            ) {
                // Each keystroke writes the query state, which recomposes the grid and can hide
                // the featured row on the next pass.
                NetflixTvSearchBox(
                    query = getSearchQuery(searchQueryState),
                    onQueryChange = { setSearchQuery(searchQueryState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = searchText(languageCode, SearchScope.SERIES),
                    placeholderLabel = searchScopeLabel(languageCode, SearchScope.SERIES),
                )
            }
        }
    }
    // The featured row needs a featured group, a blank query and no genre; a query of only spaces
    // counts as blank, so the row stays.
    if (featured != null && getSearchQuery(searchQueryState).isBlank() && getSelectedCategory(selectedCategoryState) == null) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            FeaturedSeriesRow(
                item = featured,
                languageMode = languageCode,
                onClick = onSelectSeries,
                onSeasonClick = { onSelectSeries(it) },
                onOpenSeasonsClick = { title, seasonItems -> onOpenSeries(title, seasonItems) },
            )
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each label is also the value stored in the sort state, so renaming a label changes
            // what the sort state must match.
            listOf("Default", "Rating", "A–Z").forEach { sort ->
                TvChip(
                    text = sort,
                    selected = getSelectedSort(selectedSortState) == sort,
                    onClick = { setSelectedSort(selectedSortState, sort) },
                )
            }
        }
    }
    // With no genres the whole chip row is left out, including "All Series".
    if (getAvailableGenres(availableGenresState).isNotEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Clears the genre filter by setting null, which also lets the featured row return
                // if the query is blank.
                TvChip(
                    text = "All Series",
                    selected = getSelectedCategory(selectedCategoryState) == null,
                    onClick = { setSelectedCategory(selectedCategoryState, null) },
                )
                // The chip shows a localized label but stores and compares the raw displayTitle,
                // so the selection keeps working whatever the language.
                getAvailableGenres(availableGenresState).forEach { genre ->
                    TvChip(
                        text = displayCategoryLabel(genre.displayTitle, languageCode),
                        selected = getSelectedCategory(selectedCategoryState) == genre.displayTitle,
                        onClick = { setSelectedCategory(selectedCategoryState, genre.displayTitle) },
                    )
                }
            }
        }
    }
    // The order of these checks matters: the loading and error messages appear only while no
    // series have loaded. Once any series exist, an empty filtered list means "no results" and not
    // an ongoing load or a failure.
    if (isLoading && series.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(UiStrings.loadingSeries(languageCode), color = Color.LightGray)
        }
    } else if (error.isNotBlank() && series.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(error, color = Color.Red)
        }
    } else if (getFilteredSeries(filteredSeriesState).isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(UiStrings.noSearchResultsFound(languageCode), color = Color.Gray)
        }
    } else {
        // Cards are drawn from visibleSeries, but "no results" is decided by the filtered list, so
        // the two lists must agree for this branch to make sense.
        itemsIndexed(visibleSeries, key = { index, group -> seriesItemKey(index, group) }) { index, group ->
            SeriesCard(
                group = group,
                isFavorite = isFavoriteCollectionEntry(group.displayTitle, iptvSeriesKey(group), favoriteKeys),
                languageMode = languageCode,
                onToggleFavorite = onToggleFavorite,
                onSeasonClick = { onSelectSeries(it) },
                onOpenSeasonsClick = { title, items -> onOpenSeries(title, items) },
            )
            // Raise the display limit by one page once the grid nears the end of the shown items.
            LaunchedEffect(index, getFilteredSeries(filteredSeriesState).size, visibleSeries.size) {
                // The effect runs again when this card's index or either list size changes, so a
                // card that is already composed re-checks the limit after a filter change.
                val currentDisplayLimit = getDisplayLimit(displayLimitState)
                // Triggers once the index is within 8 of the limit, and only while more filtered
                // series remain. For example, with a limit of 40 and 45 filtered series, the card
                // at index 32 meets both conditions.
                if (index >= currentDisplayLimit - 8 && currentDisplayLimit < getFilteredSeries(filteredSeriesState).size) {
                    // coerceAtMost caps the limit at the filtered count. In the example above, the
                    // limit becomes min(40 + SeriesPageSize, 45). After that the limit equals the
                    // size, so the second condition fails and no further raise happens.
                    setDisplayLimit(displayLimitState, (currentDisplayLimit + SeriesPageSize).coerceAtMost(getFilteredSeries(filteredSeriesState).size))
                }
            }
        }
    }
}
