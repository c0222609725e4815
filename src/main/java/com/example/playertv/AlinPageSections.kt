/*
 * Groups the item lists for one page into a single immutable value, holding one list of
 * SourcedIptvItem per section, such as the featured hero, trending, latest, genre and language
 * rows.
 */
package com.example.playertv

import com.example.playertv.data.iptv.SourcedIptvItem

/**
 * Nothing here stops any section list from being empty.
 */
internal data class AlinPageSections(
    val featuredHeroItems: List<SourcedIptvItem>,
    val trendingNow: List<SourcedIptvItem>,
    val latestMovies2026: List<SourcedIptvItem>,
    val latestSeries2026: List<SourcedIptvItem>,
    val mostWatched: List<SourcedIptvItem>,
    val recommendedForYou: List<SourcedIptvItem>,
    val actionMovies: List<SourcedIptvItem>,
    val comedyMovies: List<SourcedIptvItem>,
    val arabicMovies: List<SourcedIptvItem>,
    val englishMovies: List<SourcedIptvItem>,
    val arabicSeries: List<SourcedIptvItem>,
    val englishSeries: List<SourcedIptvItem>
)
