/*
 * Keeps one shared composable lambda that draws a Close icon tinted textWhite for the EPG overlay.
 */
package com.example.playertv.ui.epg

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.playertv.ui.theme.TextWhite as textWhite

internal val closeIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = textWhite)
}
