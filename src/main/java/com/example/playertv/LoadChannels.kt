/*
 * Fetches channels from every enabled IPTV source in parallel on the IO dispatcher, merges and
 * deduplicates them, then publishes the list, an error message and the loading flag through
 * Compose MutableState holders. Each source's failure is caught inside its own async task and
 * recorded as a message in a shared list, so one bad source yields an empty list instead of
 * cancelling the others. A separate helper loads one source's movies using the same pattern of
 * collecting error messages.
 */
package com.example.playertv

import androidx.compose.runtime.MutableState
import com.example.playertv.data.iptv.NetworkEngine
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.repository.IptvContentRepository
import com.example.playertv.data.repository.SavedIptvSource
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.loadChannels(
    enabledSources: List<SavedIptvSource>,
    contentRepository: IptvContentRepository,
    channels: MutableState<List<TVChannel>>,
    channelError: MutableState<String>,
    isLoadingChannels: MutableState<Boolean>
) {
    try {
        val errors = mutableListOf<String>()
        val allChannels = enabledSources
            .map { source ->
                async(Dispatchers.IO) {
                    // Cancellation is rethrown so the coroutine actually stops, while any other
                    // exception becomes an error message and an empty result for this source.
                    try {
                        loadSourceChannels(contentRepository, source, errors)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        val message = e.message?.takeIf { it.isNotBlank() } ?: "Error loading ${source.name}"
                        // The async tasks can run at the same time on IO threads, so writes to the
                        // shared list are serialized.
                        synchronized(errors) { errors.add(message) }
                        emptyList()
                    }
                }
            }.awaitAll().flatten()

        // Deduplicate by tvg-id, then by sanitized stream URL, then by normalized name; the first occurrence wins.
        channels.value = allChannels
            .groupBy { item ->
                val cleanUrl = NetworkEngine.sanitizeStreamUrl(item.url)
                // A blank tvg-id counts as missing, so the key falls back to the sanitized URL, or
                // to a normalized name such as "BBC_One  HD" giving "bbc one hd".
                val playlistId = item.tvgId?.takeIf { it.isNotBlank() }
                val fallbackKey = cleanUrl.ifBlank {
                    item.name.trim().lowercase(java.util.Locale.ROOT)
                        .replace(Regex("[\\s._-]+"), " ")
                }
                playlistId ?: fallbackKey
            }
            .map { (_, duplicates) -> duplicates.first() }
        // The message is shown only when nothing loaded and at least one source failed, so a
        // partial success clears it.
        channelError.value = if (channels.value.isEmpty() && errors.isNotEmpty()) errors.first() else ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An already populated channel list is kept and no error is shown over it.
        if (channels.value.isEmpty()) {
            channelError.value = e.message ?: "Unable to load channels."
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the loading indicator always ends.
        isLoadingChannels.value = false
    }
}

// Loads the movies of one source, tagging each with the source id; failures are collected in errors.
suspend fun loadSourceMovies(
    contentRepository: IptvContentRepository,
    source: SavedIptvSource,
    errors: MutableList<String>
): List<SourcedIptvItem> =
    try {
        contentRepository.loadMovies(source.id)
            .map { sourceMovie -> SourcedIptvItem(source.id, sourceMovie) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = e.message?.takeIf { it.isNotBlank() } ?: "Error loading ${source.name}"
        // Callers may run this for several sources concurrently with one shared list, hence the
        // lock.
        synchronized(errors) { errors.add(message) }
        emptyList()
    }
