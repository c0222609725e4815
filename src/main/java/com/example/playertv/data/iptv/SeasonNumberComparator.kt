/*
 * Orders IptvSeason values ascending by seasonNumber, using the standard compareValues helper.
 */
package com.example.playertv.data.iptv

class SeasonNumberComparator : Comparator<IptvSeason> {
    override fun compare(a: IptvSeason, b: IptvSeason): Int {
        return compareValues(a.seasonNumber, b.seasonNumber)
    }
}
