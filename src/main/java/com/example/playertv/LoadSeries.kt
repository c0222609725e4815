/*
 * Loads series from every enabled source in parallel, merges them into one deduplicated list and
 * publishes the list, an error message and the loading flag through Compose state holders. Each
 * source is fetched in its own async child on Dispatchers.IO. All children share one error list.
 * The flattened results then pass through a keyed map that merges duplicates. The loading flag is
 * cleared on every exit path.
 */
package com.example.playertv

import androidx.compose.runtime.MutableState
import com.example.playertv.data.iptv.NetworkEngine
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.IptvContentRepository
import com.example.playertv.data.repository.SavedIptvSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * The CoroutineScope receiver makes each async fetch a child of the caller's scope.
 */
internal suspend fun CoroutineScope.loadSeries(
    enabledSources: List<SavedIptvSource>,
    contentRepository: IptvContentRepository,
    series: MutableState<List<SourcedIptvItem>>,
    seriesError: MutableState<String>,
    isLoadingSeries: MutableState<Boolean>,
) {
    try {
        // The list is handed to every loadSourceSeries call and is read only after awaitAll
        // returns.
        val errors = mutableListOf<String>()
        try {
            val allSeries = enabledSources.map { source ->
                async(Dispatchers.IO) { contentRepository.loadSourceSeries(source, errors) }
            }.awaitAll().flatten()
            // An insertion-ordered map keeps the first-seen position of each key, so the output
            // follows source order.
            val uniqueSeries = linkedMapOf<String, SourcedIptvItem>()
            allSeries.forEach { sourced ->
                val item = sourced.item
                // The sanitized URL is only a key, and the stored item keeps its own streamUrl.
                // Ids beginning with "m3u-" are never used as keys. For example, "The.Office_US"
                // with year 2005 falls back to "the office us_2005_" followed by the content type.
                val streamUrl = NetworkEngine.sanitizeStreamUrl(item.streamUrl)
                // Dedupe by provider id, then by stream URL, then by normalized name, year and type.
                val key = item.id?.takeIf { it.isNotBlank() && !it.startsWith("m3u-") }
                    ?: streamUrl.takeIf { it.isNotBlank() }
                    ?: "${item.name.trim().lowercase().replace(Regex("[\\s._-]+"), " ")}_${item.releaseYear ?: ""}_${item.contentType}"
                val existing = uniqueSeries[key]
                if (existing == null) {
                    uniqueSeries[key] = sourced
                } else {
                    // The first-seen item wins each field. Blank strings, nulls and empty genres
                    // count as missing, so a duplicate fills them.
                    val merged = existing.item.copy(
                        logo = existing.item.logo?.takeIf { it.isNotBlank() } ?: item.logo,
                        posterUrl = existing.item.posterUrl?.takeIf { it.isNotBlank() } ?: item.posterUrl,
                        backdropUrl = existing.item.backdropUrl?.takeIf { it.isNotBlank() } ?: item.backdropUrl,
                        plot = existing.item.plot?.takeIf { it.isNotBlank() } ?: item.plot,
                        rating = existing.item.rating ?: item.rating,
                        releaseYear = existing.item.releaseYear ?: item.releaseYear,
                        genres = existing.item.genres.ifEmpty { item.genres }
                    )
                    uniqueSeries[key] = existing.copy(item = merged)
                }
            }
            series.value = uniqueSeries.values.toList()
            // A source error shows only when nothing loaded; otherwise any old message is cleared.
            if (series.value.isEmpty() && errors.isNotEmpty()) seriesError.value = errors.first() else seriesError.value = ""
        } catch (error: CancellationException) {
            // This rethrows cancellation so it propagates instead of being shown as a load error.
            throw error
        } catch (error: Exception) {
            // Series already shown are kept, and the message is only set when the list is empty.
            if (series.value.isEmpty()) seriesError.value = error.message ?: "Unable to load series."
        }
    } finally {
        isLoadingSeries.value = false
    }
}
