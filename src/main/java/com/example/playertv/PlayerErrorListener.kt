/*
 * Handles ExoPlayer errors through shared Compose state: a failing Free TV stream is marked
 * disabled by its URL, and any error except a network connection failure or timeout hides the mini
 * player and empties the player.
 */
package com.example.playertv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.data.iptv.FreeTvRepository

internal class PlayerErrorListener(
    private val context: Context,
    private val player: ExoPlayer,
    private val returnPage: MutableState<AppPage>,
    private val playerUrl: MutableState<String>,
    private val showMiniPlayer: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        try {
            // The URL acts as a channel key only when the return page is Free TV, and blank URLs
            // are skipped.
            if (returnPage.value == AppPage.FREE_TV && playerUrl.value.isNotBlank()) {
                FreeTvRepository.setChannelDisabled(context, playerUrl.value, true)
            }
            // Network failures and timeouts keep the media item loaded and the mini player
            // visible.
            if (error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED &&
                error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            ) {
                // Not a network error: only stop the failed player surface.
                showMiniPlayer.value = false
                player.stop()
                player.clearMediaItems()
            }
        } catch (_: Exception) {
        }
    }
}
