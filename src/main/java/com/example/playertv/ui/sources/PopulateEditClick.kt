/*
 * Click handler that passes its captured source to the supplied form-filling callback; each
 * instance is bound to one source.
 */
package com.example.playertv.ui.sources

import com.example.playertv.data.repository.SavedIptvSource

internal class PopulateEditClick(
    private val populateEditForm: (SavedIptvSource) -> Unit,
    private val source: SavedIptvSource
) : () -> Unit {

    override fun invoke() {
        populateEditForm(source)
    }
}
