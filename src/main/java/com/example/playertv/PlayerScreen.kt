/*
 * Hosts an ExoPlayer on a full-screen Compose screen and keeps all playback and UI state in
 * remembered Compose state. A Player.Listener and a lifecycle observer write into that state, and
 * separate DisposableEffects undo the window and orientation changes when the screen leaves
 * composition. Progress reaches onProgressUpdate only through saveProgress, and only for non-live
 * content. That happens when playback ends, when the app goes to the background, and on dispose.
 * The player is released on dispose only when ownsPlayer is true; otherwise its owner keeps it.
 */
package com.example.playertv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.ui.player.AspectRatioOption

@Composable
fun PlayerScreen(
    exoPlayer: ExoPlayer,
    ownsPlayer: Boolean,
    languageCode: String,
    isLive: Boolean,
    onProgressUpdate: ((Long, Long) -> Unit)?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current

    // Rebuilt only when languageCode changes, and it looks up each UI string through playerText.
    val t: (String) -> String = remember(languageCode) {
        { key -> playerText(key, languageCode) }
    }

    var preferredAudioLanguage by remember { mutableStateOf("") }
    var preferredSubtitleLanguage by remember { mutableStateOf("") }
    var subtitleTextSize by remember { mutableFloatStateOf(100f) }
    var subtitleBackgroundAlpha by remember { mutableFloatStateOf(0f) }
    var subtitlePosition by remember { mutableFloatStateOf(1f) }
    var audioPreferenceApplied by remember { mutableStateOf(false) }
    var subtitlePreferenceApplied by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }
    var interactionKey by remember { mutableIntStateOf(0) }
    var isPlaying by remember { mutableStateOf(false) }
    var isBuffering by remember { mutableStateOf(true) }
    var playerError by remember { mutableStateOf<String?>(null) }
    var reconnectMessage by remember { mutableStateOf<String?>(null) }
    var retryCount by remember { mutableIntStateOf(0) }
    var reconnectAttempts by remember { mutableIntStateOf(0) }
    var reconnectRequest by remember { mutableIntStateOf(0) }
    var resumeAfterLifecycle by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var tracksRevision by remember { mutableIntStateOf(0) }
    var playbackSpeed by remember { mutableFloatStateOf(1f) }
    var aspectRatioMode by remember { mutableIntStateOf(0) }
    var sleepTimerMinutes by remember { mutableIntStateOf(0) }
    var currentPosition by remember { mutableLongStateOf(0L) }
    var videoDuration by remember { mutableLongStateOf(0L) }
    var scrubPosition by remember { mutableFloatStateOf(0f) }
    var isScrubbing by remember { mutableStateOf(false) }
    var showSideMenu by remember { mutableStateOf(false) }
    var showEpgOverlay by remember { mutableStateOf(false) }
    var showVideoSettingsDialog by remember { mutableStateOf(false) }
    var isControlsLocked by remember { mutableStateOf(false) }
    var currentAspectRatioOption by remember { mutableStateOf(AspectRatioOption.FIT) }

    // The listener and saveProgress are created once per player. These holders let them read the
    // newest callback, back handler and live flag without restarting their effects.
    val latestProgressCallback by rememberUpdatedState(onProgressUpdate)
    val latestOnBack by rememberUpdatedState(onBack)
    val latestIsLive by rememberUpdatedState(isLive)

    // Captured once on first composition, before toggleScreenOrientation can change it, so
    // disposal restores the value from before the player. It falls back to UNSPECIFIED when the
    // context is not an Activity.
    val originalRequestedOrientation = remember {
        activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // Restore the orientation the activity had before the player was shown
    DisposableEffect(activity) {
        onDispose {
            activity?.requestedOrientation = originalRequestedOrientation
        }
    }

    // Keep the screen on and hide system bars while playing
    DisposableEffect(activity) {
        // Without an Activity the window is null, and both setup and cleanup are skipped.
        val window = activity?.window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe from the edge shows the bars only for a while, and then they hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        onDispose {
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Works from the caller's view of the current state: passing isLandscape = true requests
    // portrait, and false requests landscape. It also shows the controls and increments
    // interactionKey.
    fun toggleScreenOrientation(isLandscape: Boolean) {
        val currentActivity = activity ?: return
        currentActivity.requestedOrientation = if (isLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        showControls = true
        interactionKey++
    }

    // Keyed on exoPlayer, so a new player gets a new lambda. Example: a position of 42000 with an
    // unset duration reports (42000, 0). A position of 0 is never reported.
    val saveProgress: () -> Unit = remember(exoPlayer) {
        {
            // Saving progress is best effort; failures are ignored
            try {
                if (!latestIsLive) {
                    val position = exoPlayer.currentPosition.coerceAtLeast(0L)
                    val rawDuration = exoPlayer.duration
                    val duration = if (rawDuration > 0L && rawDuration != C.TIME_UNSET) rawDuration else 0L
                    if (position > 0L) {
                        latestProgressCallback?.invoke(position, duration)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    // Registered once per player instance, and each callback writes into the state declared above.
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                // When VOD pauses, the position is kept for display; live streams skip this.
                if (!playing && !latestIsLive) {
                    currentPosition = exoPlayer.currentPosition
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering = playbackState == Player.STATE_BUFFERING
                // READY clears any error and reconnect message and resets reconnectAttempts. The
                // duration is stored only when it is known and positive; otherwise the previous
                // videoDuration stays.
                if (playbackState == Player.STATE_READY) {
                    val duration = exoPlayer.duration
                    if (duration > 0L && duration != C.TIME_UNSET) {
                        videoDuration = duration
                    }
                    playerError = null
                    reconnectMessage = null
                    reconnectAttempts = 0
                }
                // Reports the final position when playback reaches the end.
                if (playbackState == Player.STATE_ENDED) {
                    saveProgress()
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // The counter changes whenever the track set changes, so readers of tracksRevision
                // recompose.
                tracksRevision++
            }

            override fun onPlayerError(error: PlaybackException) {
                // Live errors increment reconnectAttempts and reconnectRequest and show a
                // reconnect message. VOD errors only set an error message.
                if (latestIsLive) {
                    reconnectMessage = t("reconnecting")
                    reconnectAttempts++
                    reconnectRequest++
                } else {
                    playerError = t("source_unavailable")
                }
                // In both cases the controls are shown so the user sees the message.
                showControls = true
            }
        }
        exoPlayer.addListener(listener)
        // Progress is saved first, while the listener and player are still in place. release
        // happens only when this screen owns the player.
        onDispose {
            saveProgress()
            exoPlayer.removeListener(listener)
            if (ownsPlayer) {
                exoPlayer.release()
            }
        }
    }

    // Pause in the background and resume when the screen comes back
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_STOP is ignored during configuration changes, such as the rotation requested
                // by toggleScreenOrientation, so rotating does not pause playback.
                Lifecycle.Event.ON_STOP -> {
                    if (activity?.isChangingConfigurations != true) {
                        // Records whether playback was running so ON_START can bring it back.
                        resumeAfterLifecycle = isPlaying
                        saveProgress()
                        exoPlayer.pause()
                    }
                }
                Lifecycle.Event.ON_START -> {
                    // Resumes only if it was playing before the stop and no error is set. The flag
                    // is always cleared, so a later start without a stop does not resume playback.
                    if (resumeAfterLifecycle && playerError == null) {
                        exoPlayer.play()
                    }
                    resumeAfterLifecycle = false
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
