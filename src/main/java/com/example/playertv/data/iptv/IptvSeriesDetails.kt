/*
 * Immutable record of one series' details: an id and name are required, while artwork, plot,
 * seasons, external ids, genres and rating fields default to null or empty lists.
 */
package com.example.playertv.data.iptv

/**
 * As a data class it compares equal by all fields, and copy() fills in single fields.
 */
data class IptvSeriesDetails(
    val seriesId: String,
    val name: String,
    val cover: String? = null,
    val plot: String? = null,
    val seasons: List<IptvSeason> = emptyList(),
    val imdbId: String? = null,
    val tmdbId: String? = null,
    val releaseYear: Int? = null,
    val originalTitle: String? = null,
    val genres: List<String> = emptyList(),
    val rating: Double? = null,
    val ratingSource: String? = null,
    val ratingCount: Int? = null,
    val productionCountry: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
)
