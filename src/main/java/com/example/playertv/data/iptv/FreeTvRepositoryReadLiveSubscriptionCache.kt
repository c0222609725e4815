/*
 * Loads live subscription channels from a single bundled playlist. It reuses the in-memory list
 * when that list is non-empty. Otherwise it parses the asset, deduplicates the channels, drops
 * disabled URLs and stores the result.
 */
package com.example.playertv.data.iptv

import android.content.Context

internal suspend fun Context.loadLiveSubscriptionCache(): List<TVChannel> {
    FreeTvRepository.cachedLiveSubscriptionMemory?.let { if (it.isNotEmpty()) return it }

    val channels = mutableListOf<TVChannel>()
    val livePlaylist = FreeTvPlaylist(
        id = "live_subscription_tv",
        name = "Live TV Subscription",
        icon = "📺",
        url = "local://live_channels.m3u",
        section = "live"
    )

    try {
        val content = assets.open("live_channels.m3u").use { it.bufferedReader().readText() }
        channels.addAll(FreeTvRepository.parseChannels(content, livePlaylist, true))
    } catch (e: Exception) {
        // Skip if the asset is missing or unreadable
    }

    val disabledUrls = FreeTvRepository.getDisabledChannelUrls(this)
    val finalList = FreeTvRepository.deduplicateChannels(channels).filter { it.url !in disabledUrls }
    // An empty result is stored too, but the check at the top ignores it, so a later call reads
    // the asset again.
    FreeTvRepository.cachedLiveSubscriptionMemory = finalList
    return finalList
}
