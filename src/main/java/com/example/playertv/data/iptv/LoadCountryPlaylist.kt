/*
 * Loads a country's bundled M3U asset into channels, passing parseChannels a synthetic local
 * playlist that also records the country; a missing or unreadable asset yields an empty list.
 */
package com.example.playertv.data.iptv

import android.content.Context

suspend fun loadCountryChannels(
    countryName: String,
    context: Context
): List<TVChannel> {
    val assetPath = "TVPlaylists/countries/$countryName.m3u"
    val playlist = FreeTvPlaylist(
        id = "country_$countryName",
        name = countryName,
        icon = "🌐",
        url = "local://$assetPath",
        country = countryName,
        section = "country"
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
    // The disabled set is read even when parsing produced nothing, and filtering matches each
    // channel's exact url string.
    val disabledChannels = FreeTvRepository.getDisabledChannelUrls(context)

    return FreeTvRepository.deduplicateChannels(channels)
        .filter { it.url !in disabledChannels }
}
