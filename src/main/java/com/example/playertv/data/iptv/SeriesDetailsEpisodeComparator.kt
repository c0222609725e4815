/*
 * Orders IptvEpisode values ascending by episodeNumber; episodes with equal numbers compare as
 * equal.
 */
package com.example.playertv.data.iptv

class SeriesDetailsEpisodeComparator : Comparator<IptvEpisode> {
    override fun compare(a: IptvEpisode, b: IptvEpisode): Int {
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
