/*
 * The HOME page. HomePage, MainActivity's glue, loads the live channels, movies and series of
 * every enabled source into MainActivity's state on each visit (loadCatalogue) and shows
 * HomeDashboard with them, the active profile and its panels. HomeDashboard shows, top to bottom:
 * the profile shortcuts, the featured hero cards over alin_hero_cinema, a tile per page with its
 * count, continue watching from the active profile's watch history, the live TV row and the rows
 * of AlinPageSections that the movies and series fill; an empty row is left out. Choosing a
 * channel plays it, a movie opens its details and a series its episodes; an entry of continue
 * watching plays its movie or opens its series (an episode's, its series). While the history is
 * managed, each entry has a remove icon that takes it off.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.playertv.ComposableSingletonsHomeDashboardKt.alinHeroCinemaBanner
import com.example.playertv.ComposableSingletonsHomeDashboardKt.cardContinueIcon
import com.example.playertv.ComposableSingletonsHomeDashboardKt.liveTvHeader
import com.example.playertv.ComposableSingletonsHomeDashboardKt.removeIcon
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.ProfileContentRepository
import com.example.playertv.ui.theme.DeepOceanCard
import com.example.playertv.ui.theme.ElectricBlueAccent
import com.example.playertv.ui.theme.ElectricBlueDark
import com.example.playertv.util.dpadClickable
import kotlinx.coroutines.launch

@Composable
internal fun HomePage(main: MainActivity) {
    LaunchedEffect(Unit) { loadCatalogue(main) }
    val managingHistory = remember { mutableStateOf(false) }
    val loading = main.isLoadingChannels.value || main.isLoadingMovies.value || main.isLoadingSeries.value
    HomeDashboard(
        main.channels.value.size,
        main.movies.value.size,
        main.series.value.size,
        main.activeProfile.value.name,
        listOf(main.channelError.value, main.moviesError.value, main.seriesError.value).firstOrNull { it.isNotBlank() }
            ?: if (loading) "Loading…" else "",
        managingHistory.value,
        isShortcutsOn = true,
        showEnhancement = true,
        liveTvItems = main.channels.value.map { SourcedIptvItem(it.sourceId.toLongOrNull() ?: 0L, IptvItem(it.itemId, it.name, it.url, it.logo)) },
        tmdbItems = main.movies.value + main.series.value,
        onProfileShortcutClick = { main.profilePanel.value = PROFILE_PICKER },
        onManageHistoryClick = { managingHistory.value = !managingHistory.value },
        onSwitchClick = { main.profilePanel.value = PROFILE_SWITCHER },
        // The switcher's create button makes the new profile and switches to it.
        onNewProfileClick = { main.profilePanel.value = PROFILE_SWITCHER },
        onScrollToTop = { }
    )
}

/**
 * The dashboard: the counts of live channels, movies and series label the page tiles, the profile
 * name its shortcut; [message] is a load error or the loading notice, shown when not blank. The
 * remove icons show while [isManagingHistory]. "Back to top" scrolls the page up, then calls
 * [onScrollToTop].
 */
@Composable
fun HomeDashboard(
    liveCount: Int,
    movieCount: Int,
    seriesCount: Int,
    profileName: String,
    message: String,
    isManagingHistory: Boolean,
    isShortcutsOn: Boolean,
    showEnhancement: Boolean,
    liveTvItems: List<SourcedIptvItem>,
    tmdbItems: List<SourcedIptvItem>,
    onProfileShortcutClick: () -> Unit,
    onManageHistoryClick: () -> Unit,
    onSwitchClick: () -> Unit,
    onNewProfileClick: () -> Unit,
    onScrollToTop: () -> Unit
) {
    val main = LocalContext.current as MainActivity
    val profileId = main.activeProfile.value.id
    val repository = remember { ProfileContentRepository.getInstance(main) }
    val history by remember(profileId) { repository.observeWatchHistory(profileId) }.collectAsState(emptyList())
    val sections = remember(tmdbItems) { homeSections(tmdbItems) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val tiles = listOf(
        AlinTileData("Live TV · $liveCount", Brush.horizontalGradient(listOf(Color(0xFF8B1E3F), Color(0xFFD7263D)))) { main.currentPage.value = AppPage.LIVE },
        AlinTileData("Movies · $movieCount", Brush.horizontalGradient(listOf(ElectricBlueDark, ElectricBlueAccent))) { main.currentPage.value = AppPage.MOVIES },
        AlinTileData("Series · $seriesCount", Brush.horizontalGradient(listOf(Color(0xFF4A1E8B), Color(0xFF7B2FF7)))) { main.currentPage.value = AppPage.SERIES }
    )
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (isShortcutsOn) item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onProfileShortcutClick) { Text(profileName) }
                OutlinedButton(onClick = onSwitchClick) { Text("Switch profile") }
                OutlinedButton(onClick = onNewProfileClick) { Text("New profile") }
            }
        }
        if (message.isNotBlank()) item { Text(message, color = MaterialTheme.colorScheme.onBackground) }
        if (showEnhancement && sections.featuredHeroItems.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(sections.featuredHeroItems) { featured ->
                    Card(Modifier.size(280.dp, 120.dp).dpadClickable { main.choose(featured) }) {
                        Text(featured.item.name, Modifier.padding(8.dp), style = MaterialTheme.typography.titleMedium)
                        alinHeroCinemaBanner(this)
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                tiles.forEach { tile ->
                    Box(Modifier.size(180.dp, 48.dp).background(tile.gradient, RoundedCornerShape(8.dp)).dpadClickable(onClick = tile.onClick), contentAlignment = Alignment.Center) {
                        Text(tile.title, color = Color.White)
                    }
                }
            }
        }
        if (history.isNotEmpty()) item {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RowTitle("Continue watching")
                    TextButton(onClick = onManageHistoryClick) { Text(if (isManagingHistory) "Done" else "Manage history") }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(history, key = { it.id }) { entry ->
                        Column(Modifier.width(160.dp).dpadClickable {
                            (watchedItem(main.movies.value, entry, main.series.value) ?: episodeSeries(main, entry, main.series.value))?.let { if (it.item.contentType == IptvContentType.MOVIE) main.playItem(it) else main.choose(it) }
                        }) {
                            Box(Modifier.fillMaxWidth().size(160.dp, 72.dp).background(DeepOceanCard)) {
                                AsyncImage(model = entry.logo, contentDescription = null, modifier = Modifier.fillMaxSize())
                                Box(Modifier.align(Alignment.Center)) { cardContinueIcon.invoke(currentComposer, 0) }
                                if (isManagingHistory) IconButton(
                                    onClick = {
                                        scope.launch {
                                            // An episode is no loaded item: its entry is taken off as it stands.
                                            if (watchedItem(main.movies.value, entry, main.series.value) != null) {
                                                removeWatchedItemFromHistory(repository, profileId, main.movies, entry, main.series)
                                            } else {
                                                removeSourcedItemFromHistory(repository, profileId, SourcedIptvItem(entry.sourceId, IptvItem(entry.itemId, entry.title, "", contentType = IptvContentType.valueOf(entry.contentType))))
                                            }
                                        }
                                    },
                                    modifier = Modifier.align(Alignment.TopEnd)
                                ) { removeIcon.invoke(currentComposer, 0) }
                            }
                            if (entry.durationMs > 0) LinearProgressIndicator({ entry.positionMs.toFloat() / entry.durationMs }, Modifier.fillMaxWidth())
                            Text(entry.title, color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
                        }
                    }
                }
            }
        }
        if (liveTvItems.isNotEmpty()) item {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp)) { liveTvHeader.invoke(currentComposer, 0) }
                    RowTitle("Live TV")
                }
                ItemRow(liveTvItems, main)
            }
        }
        sections.rows().filter { it.second.isNotEmpty() }.forEach { (title, rowItems) ->
            item { Column { RowTitle(title); ItemRow(rowItems, main) } }
        }
        item { TextButton(onClick = { scope.launch { listState.scrollToItem(0); onScrollToTop() } }) { Text("Back to top") } }
    }
}

@Composable
private fun RowTitle(title: String) {
    Text(title, Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
}

/** A row of items, each with its poster or logo and its name. */
@Composable
private fun ItemRow(rowItems: List<SourcedIptvItem>, main: MainActivity) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(rowItems) { item ->
            Column(Modifier.width(120.dp).dpadClickable { main.choose(item) }) {
                AsyncImage(model = item.item.posterUrl ?: item.item.logo, contentDescription = null, modifier = Modifier.size(120.dp, 68.dp).background(DeepOceanCard))
                Text(item.item.name, color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
            }
        }
    }
}

/** Plays a live channel, opens a movie's details or a series' episodes. */
private fun MainActivity.choose(item: SourcedIptvItem) {
    when (item.item.contentType) {
        IptvContentType.LIVE -> channels.value.firstOrNull { it.url == item.item.streamUrl }?.let { playChannel(it, channels.value) }
        IptvContentType.MOVIE -> openMovie(item)
        IptvContentType.SERIES -> openSeries(item)
    }
}

/** The rows under the hero, with their titles. */
private fun AlinPageSections.rows() = listOf(
    "Trending now" to trendingNow, "Latest movies" to latestMovies2026, "Latest series" to latestSeries2026,
    "Most watched" to mostWatched, "Recommended for you" to recommendedForYou, "Action movies" to actionMovies,
    "Comedy movies" to comedyMovies, "Arabic movies" to arabicMovies, "English movies" to englishMovies,
    "Arabic series" to arabicSeries, "English series" to englishSeries
)

/**
 * The dashboard's sections from the loaded movies and series. Featured are the five best rated;
 * trending the most recently released; latest those of 2026 (the year the MOVIES page's "Recently
 * added" puts first); most watched those with the most ratings; recommended those rated 7 or more,
 * as "Top rated"; the genre rows match the genres or the category; the language rows the item's
 * language.
 */
internal fun homeSections(items: List<SourcedIptvItem>): AlinPageSections {
    val movies = items.filter { it.item.contentType == IptvContentType.MOVIE }
    val series = items.filter { it.item.contentType == IptvContentType.SERIES }
    val bestRated = items.filter { it.item.rating != null }.sortedByDescending { it.item.rating }
    fun List<SourcedIptvItem>.inGenre(genre: String) = filter { item -> (item.item.genres + listOfNotNull(item.item.categoryName)).any { it.contains(genre, ignoreCase = true) } }
    fun List<SourcedIptvItem>.inLanguage(code: String) = filter { normalizeLanguage(it.item.language.orEmpty()) == code }
    return AlinPageSections(
        featuredHeroItems = bestRated.take(5),
        trendingNow = items.filter { it.item.releaseYear != null }.sortedByDescending { it.item.releaseYear }.take(20),
        latestMovies2026 = movies.filter { it.item.releaseYear == 2026 },
        latestSeries2026 = series.filter { it.item.releaseYear == 2026 },
        mostWatched = items.filter { it.item.ratingCount != null }.sortedByDescending { it.item.ratingCount },
        recommendedForYou = bestRated.filter { (it.item.rating ?: 0.0) >= 7.0 },
        actionMovies = movies.inGenre("action"),
        comedyMovies = movies.inGenre("comedy"),
        arabicMovies = movies.inLanguage("ar"),
        englishMovies = movies.inLanguage("en"),
        arabicSeries = series.inLanguage("ar"),
        englishSeries = series.inLanguage("en")
    )
}
