/*
 * Fills the Free TV channel state in two steps. Cached channels appear first, and then the
 * refreshed list replaces them. Only the state writes switch to the Main dispatcher. An empty
 * result from either step leaves the previous value in place.
 */
package com.example.playertv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.playertv.data.iptv.FreeTvRepository
import com.example.playertv.data.iptv.TVChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFreeTvChannels(
    context: Context,
    freeTvChannels: MutableState<List<TVChannel>>
) {
    val cachedChannels = FreeTvRepository.readCache(context)
    if (cachedChannels.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            freeTvChannels.value = cachedChannels
        }
    }

    val refreshedChannels = FreeTvRepository.refresh(context)
    if (refreshedChannels.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            freeTvChannels.value = refreshedChannels
        }
    }
}
