package com.example.playertv

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Icons for SeriesScreen, hoisted so they are allocated once.
internal val downloadEpisodeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, "Download Episode", modifier = Modifier.size(18.dp), tint = SeriesWhite)
}
