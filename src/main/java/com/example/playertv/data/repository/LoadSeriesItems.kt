/*
 * Builds the series catalogue from all M3U items loaded for the source.
 */
package com.example.playertv.data.repository

import com.example.playertv.data.iptv.IptvItem

private suspend fun IptvContentRepository.loadSeriesItems(sourceId: Long): List<IptvItem> =
    buildM3uSeriesCatalogue(loadM3uItems(sourceId))
