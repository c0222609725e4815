/*
 * Removes one saved source from the repository by its id; the call suspends, so it must run inside
 * a coroutine.
 */
package com.example.playertv.ui.sources

import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.SavedIptvSource

internal class DeleteSourceTask(
    private val repository: IptvSourceRepository,
    private val sourceToDelete: SavedIptvSource
) {

    suspend operator fun invoke() {
        repository.deleteSource(sourceToDelete.id)
    }
}
