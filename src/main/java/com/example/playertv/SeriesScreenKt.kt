/*
 * Shows a series catalog as a grid, or switches to a details view when details are present,
 * loading or failed. A background effect turns the raw items into grouped series and genres, then
 * filters them by category and search text and sorts them. The results are kept in state holders.
 * These holders, the query, category, sort and display limit are all handed to gridContent, which
 * reads them and can change them. The grid shows only the first displayLimit groups, and the first
 * filtered group is featured.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.SourcedIptvItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val SeriesBackground = Color(0xFF070E1B)

@Composable
fun SeriesScreen(
    series: List<SourcedIptvItem>,
    isLoading: Boolean,
    error: String,
    onPlay: (String, String) -> Unit,
    details: IptvSeriesDetails? = null,
    isLoadingDetails: Boolean = false,
    detailsError: String = "",
    onSelectSeries: (SourcedIptvItem) -> Unit = {},
    onPlayEpisode: (IptvEpisode) -> Unit = {},
    onCloseDetails: () -> Unit = {},
    onOpenSeries: (String, List<SourcedIptvItem>) -> Unit = { _, _ -> },
    favoriteKeys: Set<String> = emptySet(),
    onToggleFavorite: (SourcedIptvItem) -> Unit = {},
    languageCode: String = "en"
) {
    // The search, category and sort survive configuration changes. The sort is saved as the enum
    // name string and turned back into a value with CatalogSort.fromName.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val selectedCategory = rememberSaveable { mutableStateOf("All") }
    val selectedSort = rememberSaveable { mutableStateOf(CatalogSort.Default.name) }
    // These lists start empty and are not saved, so the grid has no groups until the effect
    // finishes its first run.
    val groupedSeries = remember { mutableStateOf<List<SeriesGroup>>(emptyList()) }
    val availableGenres = remember { mutableStateOf<List<SeriesGenreItem>>(emptyList()) }
    val filteredSeries = remember { mutableStateOf<List<SeriesGroup>>(emptyList()) }
    // Rebuilds the catalog and the filtered list off the main thread whenever the inputs change.
    LaunchedEffect(series, searchQuery.value, selectedCategory.value, selectedSort.value, favoriteKeys) {
        withContext(Dispatchers.Default) {
            val catalog = series.toSeriesCatalog(languageCode)
            // A query such as " Drama " becomes "drama", and a blank query matches every group.
            val search = searchQuery.value.trim().lowercase()
            // The favorite items are passed to sortBy with the full series list.
            val favorites = series.filter { it.item.itemKey() in favoriteKeys }
            // A group is kept when the category is "All" or one of its category keys equals the
            // selection, and its searchKey contains the query.
            val matching = catalog.groups.filter { group ->
                (selectedCategory.value == "All" || group.categories.any { it.categoryKey() == selectedCategory.value }) &&
                    (search.isBlank() || group.searchKey.contains(search))
            }
            val sorted = matching.sortBy(CatalogSort.fromName(selectedSort.value), series, favorites)
            groupedSeries.value = catalog.groups
            availableGenres.value = catalog.genres
            filteredSeries.value = sorted
        }
    }
    val filtered = filteredSeries.value
    // This is keyed on filtered, so any change to the filtered list, such as a new search, resets
    // the limit to 60.
    val displayLimit = remember(filtered) { mutableIntStateOf(60) }
    // With 150 filtered groups and a limit of 60, only the first 60 are shown.
    val visibleSeries = remember(filtered, displayLimit.intValue) { filtered.take(displayLimit.intValue) }
    // This is null when nothing matches.
    val featured = filtered.firstOrNull()

    // The grid appears only when there are no details, no loading and no error;
    // SeriesDetailsContent handles each of those three states.
    if (details == null && !isLoadingDetails && detailsError.isBlank()) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 135.dp),
            modifier = Modifier
                .fillMaxSize()
                .background(SeriesBackground),
            contentPadding = PaddingValues(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The state holders are passed unwrapped so gridContent can write to them, and this is
            // the grid scope.
            gridContent(
                featured, isLoading, series, error, visibleSeries, languageCode, groupedSeries,
                searchQuery, selectedCategory, onSelectSeries, onOpenSeries, selectedSort,
                availableGenres, favoriteKeys, filteredSeries, displayLimit, onToggleFavorite, this
            )
        }
    } else {
        SeriesDetailsContent(
            details, isLoadingDetails, detailsError, onCloseDetails, onPlayEpisode,
            favoriteKeys, onToggleFavorite, languageCode
        )
    }
}
