/*
 * Describes one track choice by group and track index, with its label.
 */
package com.example.playertv.ui.player

data class TrackItemOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String = "",
    val isSelected: Boolean = false
)
