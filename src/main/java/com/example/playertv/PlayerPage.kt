/*
 * MainActivity's PLAYER page: builds a player for what the user chose (a live channel or a movie
 * or an episode, from MainActivity's player state), sets its stream and shows PlayerScreen, which
 * owns and releases the player. Previous and next step through the channel's list; Back returns to
 * the page the choice was made on. A movie's or an episode's position goes to the active profile's
 * watch history as PlayerScreen reports it, and playing it again offers to resume there. A Free TV
 * stream that fails is disabled by PlayerErrorListener. A live channel's guide is fetched for the
 * overlay's "now" line and the EPG overlay; its heart adds it to the active profile's favourites.
 * An episode offers to skip its intro, and when it ends the next episode of its season plays after
 * a countdown.
 */
package com.example.playertv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.PlayerFactory
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.repository.ProfileContentRepository
import com.example.playertv.profiles.ProfileManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun PlayerPage(main: MainActivity) {
    val channel = main.playerChannel.value
    val item = main.playerItem.value
    val url = item?.item?.streamUrl ?: channel?.url ?: return
    val isLive = item == null
    val channels = main.playerChannels.value
    val index = channels.indexOf(channel)
    val context = LocalContext.current
    val favoriteKeys = favoriteRows(main).map { it.uniqueKey }.toSet()
    // An episode of the series on SERIES_DETAILS carries its intro times and the next episode of its season.
    val season = main.seriesDetails.value?.seasons?.firstOrNull { s -> item != null && s.episodes.any { it.streamUrl == url } }
    val episode = season?.episodes?.firstOrNull { it.streamUrl == url }
    val nextEpisode = season?.episodes?.getOrNull(season.episodes.indexOf(episode) + 1)
    val series = main.selectedSeries.value
    key(url) {
        val repository = remember { ProfileContentRepository.getInstance(context) }
        LaunchedEffect(Unit) { if (isLive && channel != null) loadChannelEpg(main.sourceRepository, channel) }
        // The active profile and the saved position, read before PlayerScreen offers to resume.
        val history = produceState(if (item == null) 0L to 0L else null) {
            if (item != null) value = withContext(Dispatchers.IO) {
                val profileId = ProfileManager(context).activeProfile.id
                profileId to (runCatching { repository.getWatchProgress(profileId, item)?.positionMs }.getOrNull() ?: 0L)
            }
        }.value
        if (history != null) {
            val player = remember {
                PlayerFactory.createOptimizedExoPlayer(context, isLive).apply {
                    setMediaItem(MediaItem.fromUri(url))
                    // Free TV playback only: the listener empties the player that Retry would reload.
                    if (main.returnPage.value == AppPage.FREE_TV) {
                        addListener(PlayerErrorListener(context, this, main.returnPage, mutableStateOf(url), mutableStateOf(true)))
                    }
                    prepare()
                    playWhenReady = true
                }
            }
            PlayerScreen(
                exoPlayer = player,
                ownsPlayer = true,
                languageCode = Locale.getDefault().language,
                isLive = isLive,
                onProgressUpdate = item?.let { vod ->
                    { position, duration ->
                        saveEpisodeProgress(context, vod, position)
                        main.lifecycleScope.launch(Dispatchers.IO) {
                            repository.saveWatchProgress(history.first, vod, position, duration)
                        }
                    }
                },
                onBack = { main.currentPage.value = main.returnPage.value },
                streamUrl = url,
                channelName = item?.item?.name ?: channel?.name.orEmpty(),
                allChannels = channels,
                currentChannel = channel,
                recentChannels = main.recentChannels.value,
                onSelectChannel = { main.playChannel(it, channels) },
                favoriteUrls = favoriteKeys.let { keys -> (channels + listOfNotNull(channel)).filter { channelItem(it).uniqueKey in keys }.map { it.url }.toSet() },
                onToggleFavorite = { live -> main.editFavorites { toggleFavorite(it, channelItem(live)) } },
                onPrevious = channels.getOrNull(index - 1)?.let { previous -> { main.playChannel(previous, channels) } },
                onNext = if (nextEpisode != null && series != null) { { main.playItem(episodeItem(series, nextEpisode)) } }
                    else channels.getOrNull(index + 1)?.takeIf { index >= 0 }?.let { next -> { main.playChannel(next, channels) } },
                initialPositionMs = history.second,
                introStartMs = episode?.introStartMs,
                introEndMs = episode?.introEndMs,
            )
        }
    }
}

/** A live channel as the favourites keep it: an item of its source, keyed by the channel's id. */
private fun channelItem(channel: TVChannel) = SourcedIptvItem(
    channel.sourceId.toLongOrNull() ?: 0L,
    IptvItem(channel.itemId, channel.name, channel.url, channel.logo, categoryName = channel.categoryName, contentType = IptvContentType.LIVE)
)
