/*
 * Mirrors Media3 player callbacks into Compose state holders so the UI can react to playback,
 * buffering, tracks and errors. Play, pause, readiness and end update flags and a saved position.
 * Network failures increment an attempt counter and a reconnect-request counter instead of showing
 * an error, until ten tries are used. Reaching STATE_READY clears errors and resets that count.
 */
package com.example.playertv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class PlayerEventListener(
    private val exoPlayer: ExoPlayer,
    private val isPlayingState: MutableState<Boolean>,
    private val latestIsLiveState: State<Boolean>,
    private val currentPositionState: MutableLongState,
    private val tracksRevisionState: MutableIntState,
    private val saveProgress: () -> Unit,
    private val isBufferingState: MutableState<Boolean>,
    private val playerErrorState: MutableState<String?>,
    private val reconnectMessageState: MutableState<String?>,
    private val reconnectAttemptsState: MutableIntState,
    private val videoDurationState: MutableLongState,
    private val showControlsState: MutableState<Boolean>,
    private val translate: (String) -> String,
    private val reconnectRequestState: MutableIntState
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
        // The position is captured on pause only for non-live content, clamped so a negative
        // reading stores 0.
        if (!playing && !latestIsLiveState.value) currentPositionState.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
    }

    /**
     * The counter changes on every track change so observers see a new value; it is also bumped
     * when playback becomes ready.
     */
    override fun onTracksChanged(tracks: Tracks) { tracksRevisionState.intValue += 1 }

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            playerErrorState.value = null
            reconnectMessageState.value = null
            reconnectAttemptsState.intValue = 0
            val duration = exoPlayer.duration
            // An unknown duration (C.TIME_UNSET) or any non-positive value is stored as 0.
            videoDurationState.longValue = if (duration > 0 && duration != androidx.media3.common.C.TIME_UNSET) duration else 0L
            tracksRevisionState.intValue += 1
        }
        if (playbackState == Player.STATE_ENDED) {
            // Progress is saved before the flags change, and ended playback brings the controls
            // back.
            saveProgress()
            isPlayingState.value = false
            showControlsState.value = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        saveProgress()
        isPlayingState.value = false

        val isNetworkError = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED

        // Decoder failures are reported as an unsupported video format
        val isCodecError = error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED

        val isHttpError = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE

        val isFormatError = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED

        // Each code belongs to at most one group, so one branch applies; unlisted codes fall to
        // unable_to_play.
        val specificError = when {
            isCodecError -> translate("unsupported_video_format")
            isHttpError -> translate("provider_server_unavailable")
            isFormatError -> translate("unsupported_video_format")
            isNetworkError -> translate("connection_problem")
            else -> translate("unable_to_play")
        }

        // For example, a third network failure without an intervening READY sets attempts to 3 and
        // shows "(3/10)...". The next failure after attempts reach 10 takes the else branch and
        // shows specificError.
        if (isNetworkError && reconnectAttemptsState.intValue < MAX_AUTO_RECONNECT_ATTEMPTS) {
            reconnectAttemptsState.intValue += 1
            reconnectMessageState.value = "${translate("connection_lost")} (${reconnectAttemptsState.intValue}/$MAX_AUTO_RECONNECT_ATTEMPTS)..."
            playerErrorState.value = null
            isBufferingState.value = true
            // The listener does not reconnect itself; it signals by changing this counter's value.
            reconnectRequestState.intValue += 1
        } else {
            reconnectMessageState.value = null
            // Non-network errors, and network errors past the limit, stop buffering and surface
            // the message with the controls visible.
            playerErrorState.value = specificError
            isBufferingState.value = false
            showControlsState.value = true
        }
    }
}
