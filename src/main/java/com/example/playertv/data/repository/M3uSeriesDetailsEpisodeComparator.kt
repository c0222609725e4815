/*
 * Orders episodes by episode number; items with no number sort after every numbered item.
 */
package com.example.playertv.data.repository

import com.example.playertv.data.iptv.IptvItem

private class M3uSeriesDetailsEpisodeComparator : Comparator<IptvItem> {
    override fun compare(a: IptvItem, b: IptvItem): Int = compareValues(a.episodeNumber ?: Int.MAX_VALUE, b.episodeNumber ?: Int.MAX_VALUE)
}
