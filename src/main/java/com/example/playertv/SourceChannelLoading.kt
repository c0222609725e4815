/*
 * Loads one saved source's live channels as TVChannel entries and drops any channel with a blank
 * stream URL. A failure adds a message to a shared error list and returns an empty list, so one
 * bad source adds nothing and the caller keeps going.
 */
package com.example.playertv

import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.repository.IptvContentRepository
import com.example.playertv.data.repository.SavedIptvSource
import java.util.concurrent.CancellationException

suspend fun loadSourceChannels(
    contentRepository: IptvContentRepository,
    source: SavedIptvSource,
    errors: MutableList<String>
): List<TVChannel> {
    return try {
        // Numeric ids become strings, so channel 7 from source 3 gets itemId "7" and sourceId
        // "3".
        contentRepository.loadLiveChannels(source.id).mapNotNull { channel ->
            channel.streamUrl
                .takeIf(String::isNotBlank)
                ?.let { streamUrl ->
                    TVChannel(
                        name = channel.name,
                        url = streamUrl,
                        sourceId = source.id.toString(),
                        itemId = channel.id.toString(),
                        logo = channel.logo,
                        categoryName = channel.categoryName,
                        country = channel.country,
                        language = channel.language,
                        groupTitle = channel.groupTitle,
                        tvgId = channel.tvgId,
                        tvgName = channel.tvgName
                    )
                }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it still propagates and is not recorded as a source error.
        throw e
    } catch (e: Exception) {
        // The lock lets calls on different threads append to one list. A blank or missing message
        // falls back to text naming the source.
        synchronized(errors) {
            errors += e.message?.takeIf { it.isNotBlank() }
                ?: "Error loading ${source.name}"
        }
        emptyList()
    }
}
