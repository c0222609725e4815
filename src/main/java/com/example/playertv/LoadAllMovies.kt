/*
 * Loads movies from every enabled source in parallel on the IO dispatcher, tags each item with its
 * source id, merges duplicates into one list and publishes it through the given Compose states. A
 * failing source adds a message to a shared list instead of stopping the others. An error is shown
 * only when nothing loaded, and the loading flag is cleared on every outcome.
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

internal suspend fun CoroutineScope.loadAllMovies(
    enabledSources: List<SavedIptvSource>,
    contentRepository: IptvContentRepository,
    movies: MutableState<List<SourcedIptvItem>>,
    moviesError: MutableState<String>,
    isLoadingMovies: MutableState<Boolean>
) {
    val errors = mutableListOf<String>()
    try {
        // One async job is started per source; with no enabled sources, awaitAll yields an empty
        // list, movies becomes empty and no error is set.
        val deferredResults = enabledSources.map { source ->
            async(Dispatchers.IO) {
                try {
                    contentRepository.loadMovies(source.id).map { SourcedIptvItem(sourceId = source.id, item = it) }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope is not turned into an
                    // empty result for this source.
                    throw error
                } catch (error: Exception) {
                    val message = error.message?.takeIf { it.isNotBlank() } ?: "Error loading ${source.name}"
                    // Jobs run concurrently on IO threads, so appends to the shared list are
                    // synchronized.
                    synchronized(errors) { errors.add(message) }
                    emptyList()
                }
            }
        }
        val results = deferredResults.awaitAll()
        // Duplicates across sources are merged, the first one keeping its data and gaining missing metadata
        movies.value = results
            .flatten()
            .groupBy { sourced ->
                val item = sourced.item
                val streamUrl = NetworkEngine.sanitizeStreamUrl(item.streamUrl)
                val id = item.id
                // The key is the id unless it is blank or starts with m3u-, then the sanitized
                // stream URL, then the normalized name, year and type; for example, "The.Matrix"
                // with year 1999 becomes "the matrix_1999_" followed by its content type.
                when {
                    !id.isNullOrBlank() && !id.startsWith("m3u-") -> id
                    streamUrl.isNotBlank() -> streamUrl
                    else -> "${item.name.trim().lowercase().replace(Regex("[\\s._-]+"), " ")}_${item.releaseYear ?: ""}_${item.contentType}"
                }
            }
            .map { (_, duplicates) -> duplicates.reduce { acc, item ->
                acc.copy(
                    item = acc.item.copy(
                        logo = acc.item.logo?.takeIf { it.isNotBlank() } ?: item.item.logo,
                        plot = acc.item.plot?.takeIf { it.isNotBlank() } ?: item.item.plot,
                        releaseYear = acc.item.releaseYear ?: item.item.releaseYear,
                        genres = acc.item.genres.ifEmpty { item.item.genres },
                        rating = acc.item.rating ?: item.item.rating,
                        posterUrl = acc.item.posterUrl?.takeIf { it.isNotBlank() } ?: item.item.posterUrl,
                        backdropUrl = acc.item.backdropUrl?.takeIf { it.isNotBlank() } ?: item.item.backdropUrl
                    )
                )
            }}
        // A partial failure stays silent when any movie was loaded; otherwise only the first
        // collected message is shown.
        moviesError.value = if (movies.value.isEmpty() && errors.isNotEmpty()) errors.first() else ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An error here leaves the earlier list in place and is reported only when that list is
        // empty.
        if (movies.value.isEmpty()) moviesError.value = e.message ?: "Unable to load movies."
    } finally {
        isLoadingMovies.value = false
    }
}
