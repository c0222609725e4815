/*
 * One video track picker entry, flagged as automatic or currently selected.
 */
package com.example.playertv.ui.player

data class VideoTrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val isAuto: Boolean = false,
    val isSelected: Boolean = false
)
