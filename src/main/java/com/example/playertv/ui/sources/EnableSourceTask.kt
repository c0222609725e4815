/*
 * Marks one saved source as enabled in the repository, passing only its id and a fixed true flag.
 */
package com.example.playertv.ui.sources

import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.SavedIptvSource

internal class EnableSourceTask(
    private val repository: IptvSourceRepository,
    private val source: SavedIptvSource
) {

    suspend operator fun invoke() {
        repository.setSourceEnabled(source.id, true)
    }
}
