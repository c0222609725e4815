/*
 * A genre entry that pairs a lookup key with a label and an icon.
 */
package com.example.playertv

import androidx.compose.ui.graphics.vector.ImageVector

data class SeriesGenreItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)
