/*
 * Wraps a movie, series or live channel as one search result type, so a list can key, label and
 * show a picture for each without checking its kind.
 */
package com.example.playertv.ui.search

import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel

sealed class SearchResultItem {
    data class MovieItem(val sourced: SourcedIptvItem) : SearchResultItem()
    data class SeriesItem(val sourced: SourcedIptvItem) : SearchResultItem()
    data class ChannelItem(val channel: TVChannel) : SearchResultItem()

    /**
     * Channels are keyed by URL rather than an id, and the source id keeps equal ids from
     * different sources apart.
     */
    val uniqueKey: String
        get() = when (this) {
            is MovieItem -> "movie_${sourced.sourceId}_${sourced.item.id}"
            is SeriesItem -> "series_${sourced.sourceId}_${sourced.item.id}"
            is ChannelItem -> "channel_${channel.sourceId}_${channel.url}"
        }

    val title: String
        get() = when (this) {
            is MovieItem -> sourced.item.name
            is SeriesItem -> sourced.item.name
            is ChannelItem -> channel.name
        }

    /**
     * Movies and series fall back from poster to logo to backdrop, giving null when none is set.
     */
    val imageUrl: String?
        get() = when (this) {
            is MovieItem -> sourced.item.posterUrl ?: sourced.item.logo ?: sourced.item.backdropUrl
            is SeriesItem -> sourced.item.posterUrl ?: sourced.item.logo ?: sourced.item.backdropUrl
            is ChannelItem -> channel.logo
        }
}
