/*
 * Shows a series catalog as a grid, or switches to a details view when details are present,
 * loading or failed. A background effect turns the raw items into grouped series and genres, then
 * filters them by category and search text and sorts them. The results are kept in state holders.
 * These holders, the query, category, sort and display limit are all handed to buildSeriesGrid, which
 * reads them and can change them. The grid shows only the first displayLimit groups, and the first
 * filtered group is featured.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.SourcedIptvItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    languageCode: String = "en",
    selectedSeries: SourcedIptvItem? = null
) {
    // The search, category and sort survive configuration changes. The sort is saved as the
    // stored value of a CatalogSort, and a null category means all series.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val selectedCategory = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedSort = rememberSaveable { mutableStateOf(CatalogSort.Default.name) }
    // These lists start empty and are not saved, so the grid has no groups until the effect
    // finishes its first run.
    val groupedSeries = remember { mutableStateOf<List<SeriesGroup>>(emptyList()) }
    val availableGenres = remember { mutableStateOf<List<SeriesGenreItem>>(emptyList()) }
    val filteredSeries = remember { mutableStateOf<List<SeriesGroup>>(emptyList()) }
    // Rebuilds the catalog and the filtered list off the main thread whenever the inputs change;
    // the results are handed to the screen's lists on the main thread, between compositions.
    LaunchedEffect(series, searchQuery.value, selectedCategory.value, selectedSort.value, favoriteKeys, languageCode) {
        val grouped = mutableStateOf<List<SeriesGroup>>(emptyList())
        val genres = mutableStateOf<List<SeriesGenreItem>>(emptyList())
        val filtered = mutableStateOf<List<SeriesGroup>>(emptyList())
        withContext(Dispatchers.Default) {
            groupSeries(
                series, languageCode, searchQuery, selectedCategory, favoriteKeys, selectedSort,
                grouped, genres, filtered
            )
        }
        withContext(Dispatchers.Main) {
            groupedSeries.value = grouped.value
            availableGenres.value = genres.value
            filteredSeries.value = filtered.value
        }
    }
    val filtered = filteredSeries.value
    // This is keyed on filtered, so any change to the filtered list, such as a new search, resets
    // the limit to 60.
    val displayLimit = remember(filtered) { mutableIntStateOf(SeriesPageSize) }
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
            // The state holders are passed unwrapped so buildSeriesGrid can write to them.
            buildSeriesGrid(
                featured, isLoading, series, error, visibleSeries, languageCode, groupedSeries,
                searchQuery, selectedCategory, onSelectSeries, onOpenSeries, selectedSort,
                availableGenres, favoriteKeys, filteredSeries, displayLimit, onToggleFavorite
            )
        }
    } else {
        SeriesDetailsContent(
            details, isLoadingDetails, detailsError, onCloseDetails, onPlayEpisode,
            favoriteKeys, onToggleFavorite, languageCode, selectedSeries
        )
    }
}

/*
 * Builds two header controls for the series screen in Compose: a row of sort chips and a
 * horizontally scrolling row of category and genre chips. Neither keeps state of its own. The
 * caller passes in MutableState holders, and a tap writes the chip's option or genre key into
 * them. Each chip compares that value with its own string, so a change triggers recomposition and
 * moves the highlight colours to the chosen chip.
 */
@Composable
private fun SeriesSortHeader(languageCode: String, selectedSort: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = seriesText("discover", languageCode),
            color = SeriesWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 10.dp)
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(seriesText("sort", languageCode), color = SeriesGray, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(8.dp))
            // These English strings are the values stored in selectedSort, and seriesSortLabel
            // turns each into its displayed text for languageCode. Renaming an entry changes the
            // stored value, not just the label.
            val options = listOf("Default", "A-Z", "Z-A", "Newest", "Rating")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(options) { option ->
                    val selected = selectedSort.value == option
                    // The selected and unselected colour pairs are repeated in CategoryRowItem, so
                    // change both places together to keep the chips consistent.
                    val chipBg = if (selected) Color(0xFFE7ECFF) else Color(0x1FFFFFFF)
                    val chipFg = if (selected) Color(0xFF0F1422) else SeriesWhite
                    Box(
                        modifier = Modifier.background(chipBg, RoundedCornerShape(14.dp))
                            .clickable { selectedSort.value = option }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text(seriesSortLabel(option, languageCode), color = chipFg, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * maxLineSpan is the number of cells in the current grid line, so in a 4-column grid this returns
 * a span of 4 and the item fills the full width.
 */
private fun LazyGridItemSpanScope.seriesItemSpan() = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.CategoryRowItem(
    languageCode: String,
    selectedCategory: MutableState<String?>,
    favoriteKeys: Set<String>,
    groupedSeries: MutableState<List<SeriesGroup>>,
    availableGenres: MutableState<List<SeriesGenreItem>>
) {
    // Everything sits in one LazyRow, in a fixed order: the All chip, then the block from
    // favoritesCategoryChip, then one chip per genre.
    LazyRow(
        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)
    ) {
        item { allCategoryChip(languageCode, selectedCategory) }
        // groupedSeries is passed to favoritesCategoryChip unchanged and not read here.
        item {
            favoritesCategoryChip(
                favoriteKeys = favoriteKeys,
                languageCode = languageCode,
                selectedCategory = selectedCategory,
                groupedSeries = groupedSeries
            )
        }
        // Each genre's key is its LazyRow item key, so keys must be unique. A repeated key makes
        // the lazy list throw at layout time.
        items(availableGenres.value, key = { it.key }) { genre ->
            val selected = selectedCategory.value == genre.key
            val chipBg = if (selected) Color(0xFFE7ECFF) else Color(0x1FFFFFFF)
            val chipFg = if (selected) Color(0xFF0F1422) else SeriesWhite
            Box(
                modifier = Modifier
                    .background(chipBg, RoundedCornerShape(14.dp))
                    .clickable { selectedCategory.value = genre.key }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(
                    genre.key,
                    color = chipFg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** The "All" chip of the category row; it clears the category, which null stands for. */
@Composable
private fun allCategoryChip(languageCode: String, selectedCategory: MutableState<String?>) {
    SeriesFilterChip(
        text = seriesText("all", languageCode),
        selected = selectedCategory.value == null,
        onClick = { selectedCategory.value = null }
    )
}

/** The "My List" chip of the category row, with the number of series that have a favourite episode. */
@Composable
private fun favoritesCategoryChip(
    favoriteKeys: Set<String>,
    languageCode: String,
    selectedCategory: MutableState<String?>,
    groupedSeries: MutableState<List<SeriesGroup>>
) {
    val count = groupedSeries.value.count { group -> group.episodes.any { it.uniqueKey in favoriteKeys } }
    SeriesFilterChip(
        text = "${seriesText("favorites", languageCode)} ($count)",
        selected = selectedCategory.value == "FAVORITES",
        onClick = { selectedCategory.value = "FAVORITES" }
    )
}

/**
 * The sort options of the series grid: the value kept in the sort state, which groupSeries
 * matches, and the seriesText key of its label.
 */
enum class CatalogSort(val value: String, val labelKey: String) {
    Default("Default", "default"), AZ("A-Z", "name_az"), ZA("Z-A", "name_za"),
    Newest("Newest", "newest"), Rating("Rating", "top_rated");

    companion object {
        fun fromName(name: String): CatalogSort = entries.firstOrNull { it.value == name } ?: Default
    }
}

private fun seriesSortLabel(option: String, languageCode: String): String =
    seriesText(CatalogSort.fromName(option).labelKey, languageCode)
