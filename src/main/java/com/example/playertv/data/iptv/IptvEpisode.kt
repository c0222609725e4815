/*
 * Describes one playable episode: its stream URL and container extension, which defaults to mp4,
 * plus optional metadata and intro start and end times in milliseconds.
 */
package com.example.playertv.data.iptv

data class IptvEpisode(
    val id: String,
    val title: String,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val streamUrl: String,
    val containerExtension: String = "mp4",
    val logo: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    val imdbId: String? = null,
    val tmdbId: String? = null,
    val releaseYear: Int? = null,
    val originalTitle: String? = null,
    val rating: Double? = null,
    val posterUrl: String? = null,
    val introStartMs: Long? = null,
    val introEndMs: Long? = null,
)
