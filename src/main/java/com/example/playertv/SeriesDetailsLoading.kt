/*
 * Loads the full details for a chosen series, passing the item's source id so the lookup goes to
 * the source it came from.
 */
package com.example.playertv

import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.IptvContentRepository

internal suspend fun loadSelectedSeriesDetails(
    contentRepository: IptvContentRepository,
    selected: SourcedIptvItem
): IptvSeriesDetails {
    return contentRepository.loadSeriesDetails(selected.sourceId, selected.item)
}
