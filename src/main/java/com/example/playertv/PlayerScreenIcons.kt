/*
 * Defines player control icons as top-level composable lambdas, each an Icon tinted PlayerWhite
 * with a content description for accessibility. Since they are vals rather than functions, every
 * caller gets the same lambda instance and can pass it where composable content is expected. The
 * first four icons set no size modifier, so they use the Icon default size, while seek and episode
 * icons are sized explicitly.
 */
package com.example.playertv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope

// Pre-built icon composables for the player controls.

internal val channelListIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, "Channel List", tint = PlayerWhite)
}

/**
 * The same EventNote image is reused in epgButtonContent, where the description is dropped.
 */
internal val epgIcon: @Composable () -> Unit = {
    Icon(Icons.Default.EventNote, "EPG", tint = PlayerWhite)
}

internal val subtitlesIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Subtitles, "Subtitles & Tracks", tint = PlayerWhite)
}

internal val lockControlsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.LockOpen, "Lock Controls", tint = PlayerWhite)
}

// Pre-built seek and episode navigation icons (hoisted here so they are allocated once).
internal val previousEpisodeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.SkipPrevious, "Previous Episode", modifier = Modifier.size(34.dp), tint = PlayerWhite)
}

/**
 * The seek icons are 38dp, slightly larger than the 34dp episode skip icons.
 */
internal val rewind10Icon: @Composable () -> Unit = {
    Icon(Icons.Filled.Replay10, "Rewind 10s", modifier = Modifier.size(38.dp), tint = PlayerWhite)
}

internal val forward10Icon: @Composable () -> Unit = {
    Icon(Icons.Filled.Forward10, "Forward 10s", modifier = Modifier.size(38.dp), tint = PlayerWhite)
}

internal val nextEpisodeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.SkipNext, "Next Episode", modifier = Modifier.size(34.dp), tint = PlayerWhite)
}

/**
 * The RowScope receiver means this can only be invoked inside a Row-style scope. The icon has no
 * description because the Text label beside it names the button.
 */
internal val epgButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.EventNote, null, modifier = Modifier.size(18.dp), tint = PlayerBlueLight)
    Spacer(Modifier.width(4.dp))
    Text("EPG", color = PlayerWhite, fontSize = 12.sp)
}
