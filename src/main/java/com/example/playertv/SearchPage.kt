/*
 * MainActivity's SEARCH page: on each visit the channels, movies and series of every enabled source
 * are loaded into MainActivity's lists, which SearchScreen searches as the user types, picks a
 * suggestion or speaks. A movie opens MOVIE_DETAILS, a series SERIES_DETAILS, and a channel plays on
 * the PLAYER page.
 */
package com.example.playertv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.example.playertv.ui.search.SearchScreen
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun SearchPage(main: MainActivity) {
    LaunchedEffect(Unit) { loadCatalogue(main) }
    SearchScreen(
        channels = main.channels.value,
        movies = main.movies.value,
        series = main.series.value,
        isLoading = main.isLoadingChannels.value || main.isLoadingMovies.value || main.isLoadingSeries.value,
        languageCode = Locale.getDefault().language,
        onSelectMovie = main::openMovie,
        onSelectSeries = main::openSeries,
        onSelectChannel = { main.playChannel(it, main.channels.value) },
        onBack = { main.currentPage.value = AppPage.HOME }
    )
}

/** Loads the live channels, movies and series of every enabled source into MainActivity's lists. */
internal suspend fun loadCatalogue(main: MainActivity) = coroutineScope {
    listOf(main.isLoadingChannels, main.isLoadingMovies, main.isLoadingSeries).forEach { it.value = true }
    val enabledSources = main.sourceRepository.observeSources().first().filter { it.enabled }
    launch { loadChannels(enabledSources, main.contentRepository, main.channels, main.channelError, main.isLoadingChannels) }
    launch { loadAllMovies(enabledSources, main.contentRepository, main.movies, main.moviesError, main.isLoadingMovies) }
    loadSeries(enabledSources, main.contentRepository, main.series, main.seriesError, main.isLoadingSeries)
}
