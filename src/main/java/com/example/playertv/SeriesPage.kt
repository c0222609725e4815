/*
 * MainActivity's SERIES and SERIES_DETAILS pages: on each visit loadSeries gathers the series of
 * every enabled source into MainActivity's series state, shown by SeriesScreen; choosing one opens
 * SERIES_DETAILS and loads its details (loadSelectedSeriesDetails). The cards' hearts and the
 * details' star add the series to the active profile's favourites or take it off. An episode
 * chosen there plays on the PLAYER page, and the progress the player saves for it is also kept
 * where the episode row's resume chip reads it, with the name of its series, by which HOME's
 * continue watching opens the series of an episode's entry (episodeSeries).
 */
package com.example.playertv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.lifecycleScope
import com.example.playertv.data.database.WatchHistoryEntity
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun SeriesPage(main: MainActivity) {
    val onDetails = main.currentPage.value == AppPage.SERIES_DETAILS
    LaunchedEffect(Unit) {
        main.isLoadingSeries.value = true
        val enabledSources = main.sourceRepository.observeSources().first().filter { it.enabled }
        loadSeries(enabledSources, main.contentRepository, main.series, main.seriesError, main.isLoadingSeries)
    }
    SeriesScreen(
        series = main.series.value,
        isLoading = main.isLoadingSeries.value,
        error = main.seriesError.value,
        onPlay = { _, _ -> },
        details = main.seriesDetails.value.takeIf { onDetails },
        isLoadingDetails = onDetails && main.isLoadingSeriesDetails.value,
        detailsError = if (onDetails) main.seriesDetailsError.value else "",
        onSelectSeries = main::openSeries,
        onPlayEpisode = { episode -> main.selectedSeries.value?.let { main.playItem(episodeItem(it, episode)) } },
        onCloseDetails = { main.currentPage.value = AppPage.SERIES },
        favoriteKeys = favoriteRows(main).map { it.uniqueKey }.toSet(),
        onToggleFavorite = { item -> main.editFavorites { toggleFavorite(it, item) } },
        languageCode = Locale.getDefault().language,
        selectedSeries = main.selectedSeries.value
    )
}

/** Opens SERIES_DETAILS for [selected] (from the grid, a search or My List) and loads its details. */
internal fun MainActivity.openSeries(selected: SourcedIptvItem) {
    selectedSeries.value = selected
    seriesDetails.value = null
    seriesDetailsError.value = ""
    isLoadingSeriesDetails.value = true
    currentPage.value = AppPage.SERIES_DETAILS
    lifecycleScope.launch {
        try {
            seriesDetails.value = loadSelectedSeriesDetails(contentRepository, selected)
        } catch (error: Exception) {
            seriesDetailsError.value = error.message ?: "Unable to load episodes."
        } finally {
            isLoadingSeriesDetails.value = false
        }
    }
}

/** The episode as the player and the watch history take it: an item of the series' source. */
internal fun episodeItem(series: SourcedIptvItem, episode: IptvEpisode) = SourcedIptvItem(
    series.sourceId,
    IptvItem(
        id = episode.id, name = episode.title, streamUrl = episode.streamUrl, logo = episode.logo,
        contentType = IptvContentType.SERIES, seriesName = series.item.name, seasonNumber = episode.seasonNumber,
        episodeNumber = episode.episodeNumber, containerExtension = episode.containerExtension,
        plot = episode.plot, duration = episode.duration, posterUrl = episode.posterUrl
    )
)

/** Keeps an episode's saved position where SeriesEpisodeRow's resume chip reads it, and its series' name. */
internal fun saveEpisodeProgress(context: Context, played: SourcedIptvItem, positionMs: Long) {
    if (played.item.contentType != IptvContentType.SERIES) return
    context.getSharedPreferences("ALIN_TV_PREFS", Context.MODE_PRIVATE).edit()
        .putLong("watch_progress_${played.item.seasonNumber}_${played.item.id}", positionMs)
        .putString("episode_series_${played.sourceId}_${played.item.id}", played.item.seriesName).apply()
}

/** The loaded series of the episode that a watch-history entry names, as saveEpisodeProgress kept it. */
internal fun episodeSeries(context: Context, entry: WatchHistoryEntity, series: List<SourcedIptvItem>): SourcedIptvItem? {
    val name = context.getSharedPreferences("ALIN_TV_PREFS", Context.MODE_PRIVATE)
        .getString("episode_series_${entry.sourceId}_${entry.itemId}", null) ?: return null
    return series.firstOrNull { it.sourceId == entry.sourceId && it.item.name == name }
}
