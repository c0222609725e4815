/*
 * Describes one series: display metadata, optional poster, year, rating and plot, its episode
 * items, and the source id.
 */
package com.example.playertv

import com.example.playertv.data.iptv.SourcedIptvItem

data class SeriesGroup(
    val title: String,
    val poster: String?,
    val backdrop: String?,
    val category: String,
    val genres: List<String>,
    val year: Int?,
    val rating: Double?,
    val country: String?,
    val plot: String?,
    val episodes: List<SourcedIptvItem>,
    val sourceId: Long,
)
