/*
 * Loads all M3U items for a source and keeps only those whose content type is MOVIE.
 */
package com.example.playertv.data.repository

import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem

private suspend fun IptvContentRepository.loadMovieItems(sourceId: Long): List<IptvItem> =
    loadM3uItems(sourceId)
        .filter { it.contentType == IptvContentType.MOVIE }
