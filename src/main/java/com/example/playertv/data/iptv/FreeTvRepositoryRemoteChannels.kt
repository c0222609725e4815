/*
 * Downloads the playlist at its URL and parses it only if the content passes the M3U check; any
 * download, validation or parse failure returns an empty list.
 */
package com.example.playertv.data.iptv

internal suspend fun fetchPlaylistChannels(
    pl: FreeTvPlaylist,
): List<TVChannel> {
    val content = try { FreeTvRepository.downloadPlaylist(pl.url) } catch (e: Exception) { return emptyList() }
    return try {
        if (FreeTvRepository.isValidM3U(content)) {
            FreeTvRepository.parseChannels(content, pl)
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }
}
