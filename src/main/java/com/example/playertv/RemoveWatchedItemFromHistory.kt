/*
 * Finds the loaded movie or series matching a watch-history entry and removes it from the
 * profile's history. If no loaded item matches, nothing is removed.
 */
package com.example.playertv

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.WatchHistoryEntity
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.ProfileContentRepository

internal suspend fun removeWatchedItemFromHistory(
    profileContentRepository: ProfileContentRepository,
    currentProfileId: Long,
    movies: MutableState<List<SourcedIptvItem>>,
    watchItem: WatchHistoryEntity,
    series: MutableState<List<SourcedIptvItem>>
) {
    watchedItem(movies.value, watchItem, series.value)?.let { profileContentRepository.removeFromHistory(currentProfileId, it) }
}

/** The loaded movie or series that a watch-history entry names, if any. */
internal fun watchedItem(movies: List<SourcedIptvItem>, watchItem: WatchHistoryEntity, series: List<SourcedIptvItem>): SourcedIptvItem? =
    // Movies are searched before series. A match needs the same sourceId and either equal id text
    // or a case-insensitive name match.
    movies.firstOrNull { it.sourceId == watchItem.sourceId && (it.item.id.toString() == watchItem.itemId || it.item.name.equals(watchItem.title, true)) }
        ?: series.firstOrNull { it.sourceId == watchItem.sourceId && (it.item.id.toString() == watchItem.itemId || it.item.name.equals(watchItem.title, true)) }
