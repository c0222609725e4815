/*
 * Click handler that starts the enable task in the given coroutine scope, so the click returns at
 * once without waiting for the repository write.
 */
package com.example.playertv.ui.sources

import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.SavedIptvSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EnableSourceClick(
    private val scope: CoroutineScope,
    private val repository: IptvSourceRepository,
    private val source: SavedIptvSource
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            EnableSourceTask(repository, source)()
        }
    }
}
