/*
 * Click handler that writes its source into a shared Compose state, so anything reading that state
 * recomposes with the chosen source.
 */
package com.example.playertv.ui.sources

import androidx.compose.runtime.MutableState
import com.example.playertv.data.repository.SavedIptvSource

internal class DeleteConfirmClick(
    private val source: SavedIptvSource,
    private val activeDeletingSource: MutableState<SavedIptvSource?>
) : () -> Unit {

    override fun invoke() {
        activeDeletingSource.value = source
    }
}
