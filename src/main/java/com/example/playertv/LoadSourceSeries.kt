/*
 * Loads one source's series and tags each item with the source id. Any failure other than
 * cancellation adds a message to the shared errors list under a lock and returns an empty list, so
 * one source's failure never propagates to the caller.
 */
package com.example.playertv

import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.IptvContentRepository
import com.example.playertv.data.repository.SavedIptvSource
import java.util.concurrent.CancellationException

internal suspend fun IptvContentRepository.loadSourceSeries(
    source: SavedIptvSource,
    errors: MutableList<String>
): List<SourcedIptvItem> {
    return try {
        loadSeries(source.id).map { SourcedIptvItem(sourceId = source.id, item = it) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val message = error.message?.takeIf { it.isNotBlank() } ?: "Error loading ${source.name}"
        synchronized(errors) { errors.add(message) }
        emptyList()
    }
}
