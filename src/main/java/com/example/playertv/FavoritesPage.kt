/*
 * The active profile's favourites ("My List"), kept by ProfileContentRepository under the keys of
 * SourcedIptvItem.uniqueKey, and MainActivity's FAVORITES page, which shows the saved movies and
 * series in WatchlistScreen. The catalogue is loaded on each visit so that an entry opens as the
 * loaded item (with its stream); until then it shows as saved. Opening an entry goes to its
 * details page, removing it takes it off the list.
 */
package com.example.playertv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.example.playertv.data.database.ProfileFavoriteEntity
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.ProfileContentRepository
import com.example.playertv.ui.watchlist.WatchlistScreen
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A favourite's key: the SourcedIptvItem.uniqueKey of the item it was saved from. */
internal val ProfileFavoriteEntity.uniqueKey get() = "$sourceId:$contentType:$itemId"

/** The active profile's favourites, as they change. */
@Composable
internal fun favoriteRows(main: MainActivity): List<ProfileFavoriteEntity> {
    val profileId = main.activeProfile.value.id
    val repository = ProfileContentRepository.getInstance(LocalContext.current)
    return remember(profileId) { repository.observeFavorites(profileId) }.collectAsState(emptyList()).value
}

/** Runs [edit] on the active profile's favourites, e.g. `toggleFavorite(profileId, item)`. */
internal fun MainActivity.editFavorites(edit: suspend ProfileContentRepository.(profileId: Long) -> Unit) {
    val profileId = activeProfile.value.id
    lifecycleScope.launch(Dispatchers.IO) { ProfileContentRepository.getInstance(this@editFavorites).edit(profileId) }
}

/** Opens MOVIE_DETAILS for [movie]. */
internal fun MainActivity.openMovie(movie: SourcedIptvItem) {
    selectedMovie.value = movie
    currentPage.value = AppPage.MOVIE_DETAILS
}

@Composable
internal fun FavoritesPage(main: MainActivity) {
    LaunchedEffect(Unit) { loadCatalogue(main) }
    val loaded = (main.movies.value + main.series.value).associateBy { it.uniqueKey }
    val saved = favoriteRows(main).map { row ->
        loaded[row.uniqueKey] ?: SourcedIptvItem(
            row.sourceId,
            IptvItem(row.itemId, row.title, "", row.logo, categoryName = row.categoryName, contentType = IptvContentType.valueOf(row.contentType))
        )
    }
    val remove: (SourcedIptvItem) -> Unit = { item -> main.editFavorites { removeFavorite(it, item) } }
    WatchlistScreen(
        savedMovies = saved.filter { it.item.contentType == IptvContentType.MOVIE },
        savedSeries = saved.filter { it.item.contentType == IptvContentType.SERIES },
        onSelectMovie = main::openMovie,
        onSelectSeries = main::openSeries,
        onRemoveMovie = remove,
        onRemoveSeries = remove,
        onExploreMovies = { main.currentPage.value = AppPage.MOVIES },
        onExploreSeries = { main.currentPage.value = AppPage.SERIES },
        onBack = { main.currentPage.value = AppPage.HOME },
        languageCode = Locale.getDefault().language
    )
}
