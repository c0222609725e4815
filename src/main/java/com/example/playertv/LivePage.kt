/*
 * MainActivity's LIVE page in its plainest form: on each visit loadChannels gathers the live
 * channels of every enabled source into MainActivity's channel state, shown under their category
 * headers with their logos, or the loading, error or empty state. A click chooses a channel (the
 * player's channel state); a second quick click on the same channel, told apart by
 * rememberChannelDoubleClickHandler, plays it on the PLAYER page.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.playertv.util.dpadClickable
import com.example.playertv.util.rememberChannelDoubleClickHandler
import kotlinx.coroutines.flow.first

@Composable
internal fun LivePage(main: MainActivity) {
    LaunchedEffect(Unit) {
        main.isLoadingChannels.value = true
        val enabledSources = main.sourceRepository.observeSources().first().filter { it.enabled }
        loadChannels(enabledSources, main.contentRepository, main.channels, main.channelError, main.isLoadingChannels)
    }
    val channels = main.channels.value
    val error = main.channelError.value
    val onClick = rememberChannelDoubleClickHandler(
        onSingleClick = { main.playerChannel.value = it },
        onDoubleClick = { main.playChannel(it, main.channels.value) }
    )
    val message = when {
        main.isLoadingChannels.value && channels.isEmpty() -> "Loading channels…"
        error.isNotBlank() -> error
        channels.isEmpty() -> "No channels"
        else -> null
    }
    if (message != null) {
        Text(message, Modifier.padding(16.dp), color = if (error.isNotBlank()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onBackground)
        return
    }
    LazyColumn(Modifier.fillMaxWidth()) {
        channels.groupBy { it.categoryName ?: it.groupTitle.orEmpty() }.forEach { (category, inCategory) ->
            if (category.isNotBlank()) {
                item { Text(category, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium) }
            }
            items(inCategory) { channel ->
                val chosen = channel.url == main.playerChannel.value?.url
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (chosen) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .dpadClickable { onClick(channel) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(model = channel.logo, contentDescription = null, modifier = Modifier.size(40.dp))
                    Text(channel.name, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
    }
}
