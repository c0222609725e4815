/*
 * Groups episodes under a season number; the episode list defaults to empty, never null.
 */
package com.example.playertv.data.iptv

data class IptvSeason(
    val id: String,
    val name: String,
    val seasonNumber: Int,
    val episodes: List<IptvEpisode> = emptyList(),
)
