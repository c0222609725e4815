/*
 * MainActivity's PLAYER page: builds a player for what the user chose (a live channel or a movie
 * or an episode, from MainActivity's player state), sets its stream and shows PlayerScreen, which
 * owns and releases the player. Previous and next step through the channel's list; Back returns to
 * the page the choice was made on.
 */
package com.example.playertv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import com.example.playertv.data.iptv.PlayerFactory
import java.util.Locale

@Composable
internal fun PlayerPage(main: MainActivity) {
    val channel = main.playerChannel.value
    val item = main.playerItem.value
    val url = item?.item?.streamUrl ?: channel?.url ?: return
    val isLive = item == null
    val channels = main.playerChannels.value
    val index = channels.indexOf(channel)
    val context = LocalContext.current
    key(url) {
        val player = remember {
            PlayerFactory.createOptimizedExoPlayer(context, isLive).apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true
            }
        }
        PlayerScreen(
            exoPlayer = player,
            ownsPlayer = true,
            languageCode = Locale.getDefault().language,
            isLive = isLive,
            onProgressUpdate = null,
            onBack = { main.currentPage.value = main.returnPage.value },
            streamUrl = url,
            channelName = item?.item?.name ?: channel?.name.orEmpty(),
            allChannels = channels,
            currentChannel = channel,
            onSelectChannel = { main.playChannel(it, channels) },
            onPrevious = channels.getOrNull(index - 1)?.let { previous -> { main.playChannel(previous, channels) } },
            onNext = channels.getOrNull(index + 1)?.takeIf { index >= 0 }?.let { next -> { main.playChannel(next, channels) } },
        )
    }
}
