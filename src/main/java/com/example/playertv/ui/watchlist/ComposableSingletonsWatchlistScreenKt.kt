/*
 * Holds three icon composables, each stored once in a field and reused wherever it is referenced:
 * a back arrow, a centered bookmark outline and a small delete icon.
 */
package com.example.playertv.ui.watchlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Because each lambda lives in an object field, every use shares the same instance instead of
 * building a new one.
 */
internal object ComposableSingletonsWatchlistScreenKt {

    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = WatchlistTextWhite
        )
    }

    // Centered bookmark icon
    internal val emptyBookmarkIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The bookmark has no content description, so accessibility services skip it as
            // decorative; the Box only centers the fixed 36 dp icon.
            Icon(
                Icons.Default.BookmarkBorder,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = WatchlistCyan
            )
        }
    }

    // Remove-from-list icon
    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Remove from My List",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }
}
