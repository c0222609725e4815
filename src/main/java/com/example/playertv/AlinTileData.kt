/*
 * Bundles a tile's title, its gradient Brush background and its click callback into one value.
 */
package com.example.playertv

import androidx.compose.ui.graphics.Brush

internal data class AlinTileData(
    val title: String,
    val gradient: Brush,
    val onClick: () -> Unit
)
