/*
 * One selectable track: its group, its index in that group, and its display text.
 */
package com.example.playertv

import androidx.media3.common.Tracks

data class PlayerTrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val title: String,
    val subtitle: String,
)
