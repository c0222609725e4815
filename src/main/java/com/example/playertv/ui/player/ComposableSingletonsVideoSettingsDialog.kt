/*
 * Keeps one shared composable lambda that draws the video settings dialog's close icon, tinted
 * textWhite.
 */
package com.example.playertv.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.playertv.ui.theme.TextWhite as textWhite

internal val settingsCloseIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = textWhite)
}
