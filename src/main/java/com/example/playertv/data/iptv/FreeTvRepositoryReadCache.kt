/*
 * Builds the free TV channel list from bundled files and returns the in-memory list instead when
 * that list is non-empty. It reads a baseline playlist, falling back to a raw resource if that
 * fails. It then reads every country playlist and every category playlist found in the asset
 * folders. Each source is parsed against its own playlist descriptor. The combined channels are
 * deduplicated, channels whose URL is disabled are removed, and the final list is handed to
 * FreeTvRepository.updateMemoryIndices.
 */
package com.example.playertv.data.iptv

import android.content.Context
import com.example.playertv.R

internal suspend fun Context.loadCachedPlaylist(playlist: FreeTvPlaylist): List<TVChannel> {
    // Check memory cache first
    FreeTvRepository.cachedChannelsMemory?.let { if (it.isNotEmpty()) return it }
    
    val channels = mutableListOf<TVChannel>()

    // 1. Try local baseline (free_channels.m3u)
    try {
        val content = assets.open("free_channels.m3u").use { it.bufferedReader().readText() }
        // Baseline channels are tagged with this local descriptor; the caller's playlist only tags
        // channels from the raw-resource fallback.
        val baseline = FreeTvPlaylist("baseline", "Streambox Baseline", "📺", "local://free_channels.m3u", section = "baseline")
        channels.addAll(FreeTvRepository.parseChannels(content, baseline))
    } catch (e: Exception) {
        try {
            // Runs only when opening, reading or parsing the baseline asset throws.
            val content = resources.openRawResource(R.raw.free_worldwide_tv).use { it.bufferedReader().readText() }
            channels.addAll(FreeTvRepository.parseChannels(content, playlist))
        } catch (e2: Exception) {
            // Skip if both fail
        }
    }

    // 2. Try local country playlists
    try {
        // A failed or null listing becomes an empty array, so the loop below does nothing.
        val assetFiles = try { assets.list("TVPlaylists/countries") ?: emptyArray() } catch (e: Exception) { emptyArray() }
        assetFiles.forEach { fileName ->
            if (fileName.endsWith(".m3u", ignoreCase = true)) {
                // For example, "news.M3U" passes the case-insensitive check, the first
                // removeSuffix leaves it unchanged, and the second yields "news".
                val countryName = fileName.removeSuffix(".m3u").removeSuffix(".M3U")
                val path = "TVPlaylists/countries/$fileName"
                // Each file has its own try, so one unreadable playlist is skipped without losing
                // the others.
                try {
                    val content = assets.open(path).use { it.bufferedReader().readText() }
                    val countryPlaylist = FreeTvPlaylist(
                        id = "country_$countryName",
                        name = "Country: $countryName",
                        icon = "🌐",
                        url = "local://$path",
                        country = countryName,
                        section = "country"
                    )
                    channels.addAll(FreeTvRepository.parseChannels(content, countryPlaylist))
                } catch (e: Exception) { }
            }
        }
    } catch (e: Exception) { }

    // 3. Try local category playlists
    try {
        val assetFiles = try { assets.list("TVPlaylists/categories") ?: emptyArray() } catch (e: Exception) { emptyArray() }
        assetFiles.forEach { fileName ->
            if (fileName.endsWith(".m3u", ignoreCase = true)) {
                val categoryName = fileName.removeSuffix(".m3u").removeSuffix(".M3U")
                val path = "TVPlaylists/categories/$fileName"
                try {
                    val content = assets.open(path).use { it.bufferedReader().readText() }
                    // Unlike country playlists, no country is set on category descriptors.
                    val categoryPlaylist = FreeTvPlaylist(
                        id = "category_$categoryName",
                        name = "Category: $categoryName",
                        icon = "📺",
                        url = "local://$path",
                        section = "category"
                    )
                    channels.addAll(FreeTvRepository.parseChannels(content, categoryPlaylist))
                } catch (e: Exception) { }
            }
        }
    } catch (e: Exception) { }

    val disabledUrls = FreeTvRepository.getDisabledChannelUrls(this)
    // Deduplication runs on the full merged list before disabled channels are dropped by exact URL
    // match.
    val finalList = FreeTvRepository.deduplicateChannels(channels).filter { it.url !in disabledUrls }
    FreeTvRepository.updateMemoryIndices(finalList)
    return finalList
}
