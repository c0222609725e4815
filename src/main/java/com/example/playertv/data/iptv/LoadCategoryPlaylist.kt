/*
 * Reads a category's bundled M3U asset and parses it into channels tagged with a synthetic local
 * playlist. It then deduplicates the channels and hides the user's disabled URLs, rereading both
 * the asset and the disabled set on every call.
 */
package com.example.playertv.data.iptv

import android.content.Context

suspend fun loadCategoryChannels(
    categoryName: String,
    context: Context
): List<TVChannel> {
    // For "News" this opens TVPlaylists/categories/News.m3u, and the name is inserted unescaped.
    val assetPath = "TVPlaylists/categories/$categoryName.m3u"
    val playlist = FreeTvPlaylist(
        id = "category_$categoryName",
        name = categoryName,
        icon = "📺",
        url = "local://$assetPath",
        section = "category"
    )
    val channels = mutableListOf<TVChannel>()
    try {
        context.assets.open(assetPath).use { stream ->
            val content = stream.bufferedReader().use { it.readText() }
            channels.addAll(FreeTvRepository.parseChannels(content, playlist))
        }
    } catch (e: Exception) {
        // A missing or unreadable asset leaves the list empty.
    }
    val disabledChannels = FreeTvRepository.getDisabledChannelUrls(context)

    return FreeTvRepository.deduplicateChannels(channels)
        .filter { it.url !in disabledChannels }
}
