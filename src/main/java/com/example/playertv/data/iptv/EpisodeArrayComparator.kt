/*
 * Sorts IptvEpisode values ascending by episodeNumber using the standard compareValues helper.
 */
package com.example.playertv.data.iptv

class EpisodeArrayComparator : Comparator<IptvEpisode> {
    override fun compare(a: IptvEpisode, b: IptvEpisode): Int {
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
