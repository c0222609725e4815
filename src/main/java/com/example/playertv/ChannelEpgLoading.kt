/*
 * Fetches the short guide of a live channel of an Xtream source into EpgRepository, whose cache the
 * player's "now" line and the EPG overlay read. Channels of other sources, or without an EPG id,
 * are left alone; a failed fetch leaves the cache as it was.
 */
package com.example.playertv

import com.example.playertv.data.epg.EpgRepository
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.repository.IptvSourceRepository

suspend fun loadChannelEpg(sourceRepository: IptvSourceRepository, channel: TVChannel) {
    val tvgId = channel.tvgId?.takeIf { it.isNotBlank() } ?: return
    val source = channel.sourceId.toLongOrNull()?.let { sourceRepository.getSource(it) } ?: return
    if (source.type != IptvSourceRepository.TYPE_XTREAM) return
    EpgRepository.fetchShortEpgForXtream(source.url, source.username.orEmpty(), source.password.orEmpty(), channel.itemId, tvgId, channel.name)
}
