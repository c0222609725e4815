/*
 * Builds the channel list by merging cached channels with every enabled remote playlist, fetched
 * in parallel, then deduplicating and removing channels whose URLs the user disabled. It shares
 * state through FreeTvRepository: the in-memory channel cache, the isRefreshing flag and the
 * health-check record, which are read before any network work and updated only after a complete
 * refresh.
 */
package com.example.playertv.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun refreshPlaylistChannels(context: Context, playlist: FreeTvPlaylist): List<TVChannel> {
    // The memory cache is reused only while no health check is due; an empty cached list falls
    // through to a full refresh.
    if (!FreeTvRepository.shouldRunHealthCheck(context) && FreeTvRepository.cachedChannelsMemory != null) {
        if (FreeTvRepository.cachedChannelsMemory!!.isNotEmpty()) {
            return FreeTvRepository.cachedChannelsMemory!!
        }
    }

    // Another refresh is already running: serve whatever is cached instead of starting a second one.
    if (FreeTvRepository.isRefreshing) {
        return FreeTvRepository.cachedChannelsMemory ?: FreeTvRepository.readCache(context, playlist)
    }

    // Set before any fetching so that other callers take the early return above and do not start a
    // second refresh.
    FreeTvRepository.isRefreshing = true
    try {
        val resultList = mutableListOf<TVChannel>()
        resultList.addAll(FreeTvRepository.readCache(context, playlist))

        // Fetch every enabled remote playlist in parallel.
        val remoteChannelsLists = coroutineScope {
            FreeTvRepository.FREE_PLAYLISTS
                .filter { FreeTvRepository.isSourceEnabled(context, it.id) }
                .map { p ->
                    async(Dispatchers.IO) {
                        fetchPlaylistChannels(p)
                    }
                }
                .awaitAll()
        }

        remoteChannelsLists.forEach { chList ->
            resultList.addAll(chList)
        }

        val disabledUrls = FreeTvRepository.getDisabledChannelUrls(context)
        // Deduplication runs on cached and remote channels together, before disabled URLs are
        // removed.
        val finalChannels = FreeTvRepository.deduplicateChannels(resultList)
            .filter { it.url !in disabledUrls }

        FreeTvRepository.updateMemoryIndices(finalChannels)
        FreeTvRepository.markHealthCheckCompleted(context)
        return finalChannels
    } finally {
        // Runs even when a fetch throws, so a failed refresh never leaves later calls stuck
        // serving the cache.
        FreeTvRepository.isRefreshing = false
    }
}
