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
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Rational
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.iptv.detectQuality
import com.example.playertv.ui.player.AspectRatioOption
import com.example.playertv.util.dpadClickable
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayerScreen(
    exoPlayer: ExoPlayer,
    ownsPlayer: Boolean,
    languageCode: String,
    isLive: Boolean,
    onProgressUpdate: ((Long, Long) -> Unit)?,
    onBack: () -> Unit,
    streamUrl: String = "",
    channelName: String = "",
    allChannels: List<TVChannel> = emptyList(),
    recentChannels: List<TVChannel> = emptyList(),
    favoriteUrls: Set<String> = emptySet(),
    currentChannel: TVChannel? = null,
    onSelectChannel: (TVChannel) -> Unit = {},
    onToggleFavorite: ((TVChannel) -> Unit)? = null,
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    playerPreferences: SharedPreferences =
        LocalContext.current.getSharedPreferences(PLAYER_SETTINGS_PREFS, Context.MODE_PRIVATE),
    initialPositionMs: Long = 0L,
    introStartMs: Long? = null,
    introEndMs: Long? = null,
) {
    val context = LocalContext.current
    val activity = context.findActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Rebuilt only when languageCode changes, and it looks up each UI string through playerText.
    val t: (String) -> String = remember(languageCode) {
        { key -> playerText(key, languageCode) }
    }

    val preferredAudioLanguage = remember { mutableStateOf(playerPreferences.getString(KEY_AUDIO_LANGUAGE, "").orEmpty()) }
    val preferredSubtitleLanguage = remember { mutableStateOf(playerPreferences.getString(KEY_SUBTITLE_LANGUAGE, "").orEmpty()) }
    // The appearance starts from the saved values, inside the ranges of the settings sliders.
    val subtitleTextSize = remember { mutableFloatStateOf(playerPreferences.getFloat(KEY_SUBTITLE_SIZE, 20f)) }
    val subtitleBackgroundAlpha = remember { mutableFloatStateOf(playerPreferences.getFloat(KEY_SUBTITLE_BACKGROUND, 0f)) }
    val subtitlePosition = remember { mutableFloatStateOf(playerPreferences.getFloat(KEY_SUBTITLE_POSITION, 0.08f)) }
    val audioPreferenceApplied = remember { mutableStateOf(false) }
    val subtitlePreferenceApplied = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val interactionKey = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val playerError = remember { mutableStateOf<String?>(null) }
    val reconnectMessage = remember { mutableStateOf<String?>(null) }
    val retryCount = remember { mutableIntStateOf(0) }
    val reconnectAttempts = remember { mutableIntStateOf(0) }
    val reconnectRequest = remember { mutableIntStateOf(0) }
    val resumeAfterLifecycle = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val tracksRevision = remember { mutableIntStateOf(0) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    val aspectRatioMode = remember { mutableIntStateOf(0) }
    val sleepTimerMinutes = remember { mutableIntStateOf(0) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val videoDuration = remember { mutableLongStateOf(0L) }
    val scrubPosition = remember { mutableFloatStateOf(0f) }
    val isScrubbing = remember { mutableStateOf(false) }
    val showSideMenu = remember { mutableStateOf(false) }
    val showEpgOverlay = remember { mutableStateOf(false) }
    val showVideoSettingsDialog = remember { mutableStateOf(false) }
    val isControlsLocked = remember { mutableStateOf(false) }
    val currentAspectRatioOption = remember { mutableStateOf(AspectRatioOption.FIT) }
    val isFullscreenMode = remember { mutableStateOf(false) }
    val showResumePrompt = remember { mutableStateOf(initialPositionMs > 0L) }
    val isAutoPlayCancelled = remember { mutableStateOf(false) }
    val remainingCountdownSeconds = remember { mutableIntStateOf(0) }

    // The settings panel's screen size (0 fit, 1 fill, 2 zoom) becomes the view's aspect ratio.
    LaunchedEffect(aspectRatioMode.intValue) {
        currentAspectRatioOption.value = AspectRatioOption.entries[aspectRatioMode.intValue]
    }
    // The sleep timer pauses playback once its minutes have passed; another choice starts it
    // again and Off cancels it.
    LaunchedEffect(sleepTimerMinutes.intValue) {
        if (sleepTimerMinutes.intValue > 0) {
            delay(sleepTimerMinutes.intValue * 60_000L)
            exoPlayer.pause()
            sleepTimerMinutes.intValue = 0
        }
    }

    // The listener and saveProgress are created once per player. These holders let them read the
    // newest callback, back handler and live flag without restarting their effects.
    val latestProgressCallback by rememberUpdatedState(onProgressUpdate)
    val latestOnBack = rememberUpdatedState(onBack)
    val latestIsLive = rememberUpdatedState(isLive)

    // Captured once on first composition, before toggleScreenOrientation can change it, so
    // disposal restores the value from before the player. It falls back to UNSPECIFIED when the
    // context is not an Activity.
    val originalRequestedOrientation = remember {
        activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // Restore the orientation the activity had before the player was shown
    DisposableEffect(activity) {
        RestoreOrientationDisposable(activity, originalRequestedOrientation)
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
        ShowSystemBarsDisposable(window)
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
        showControls.value = true
        interactionKey.intValue++
    }

    // Keyed on exoPlayer, so a new player gets a new lambda. Example: a position of 42000 with an
    // unset duration reports (42000, 0). A position of 0 is never reported.
    val saveProgress: () -> Unit = remember(exoPlayer) {
        {
            // Saving progress is best effort; failures are ignored
            try {
                if (!latestIsLive.value) {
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
    // Progress is saved first on dispose, while the listener and player are still in place. release
    // happens only when this screen owns the player.
    DisposableEffect(exoPlayer) {
        val listener = PlayerEventListener(
            exoPlayer, isPlaying, latestIsLive, currentPosition, tracksRevision, saveProgress, isBuffering,
            playerError, reconnectMessage, reconnectAttempts, videoDuration, showControls, t, reconnectRequest
        )
        exoPlayer.addListener(listener)
        ReleasePlayerDisposable(saveProgress, exoPlayer, listener, ownsPlayer)
    }

    // For an episode with intro times, the shown position follows playback, so the skip-intro
    // button shows during the intro only.
    LaunchedEffect(exoPlayer, introEndMs) {
        while (!isLive && introEndMs != null) {
            if (!isScrubbing.value) currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
            delay(1_000L)
        }
    }

    // When on-demand playback ends and there is a next item, it plays after a countdown unless
    // the panel's Cancel is pressed; playing or seeking again stops the countdown. The end is taken
    // from the player's own callback, so an end that follows a start within one frame still counts.
    val hasEnded = remember(exoPlayer) { mutableStateOf(exoPlayer.playbackState == Player.STATE_ENDED) }
    DisposableEffect(exoPlayer) {
        val endListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { hasEnded.value = playbackState == Player.STATE_ENDED }
        }
        exoPlayer.addListener(endListener)
        onDispose { exoPlayer.removeListener(endListener) }
    }
    LaunchedEffect(hasEnded.value) {
        remainingCountdownSeconds.intValue = 0
        if (isLive || onNext == null || !hasEnded.value) return@LaunchedEffect
        remainingCountdownSeconds.intValue = NEXT_EPISODE_COUNTDOWN_SECONDS
        while (remainingCountdownSeconds.intValue > 0) {
            delay(1_000L)
            if (isAutoPlayCancelled.value) return@LaunchedEffect
            remainingCountdownSeconds.intValue -= 1
        }
        saveProgress()
        onNext()
    }

    // Retry and the listener's reconnect requests reload the current item.
    LaunchedEffect(retryCount.intValue, reconnectRequest.intValue) {
        if (retryCount.intValue > 0 || reconnectRequest.intValue > 0) {
            exoPlayer.prepare()
            exoPlayer.play()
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
                        resumeAfterLifecycle.value = isPlaying.value
                        saveProgress()
                        exoPlayer.pause()
                    }
                }
                Lifecycle.Event.ON_START -> {
                    // Resumes only if it was playing before the stop and no error is set. The flag
                    // is always cleared, so a later start without a stop does not resume playback.
                    if (resumeAfterLifecycle.value && playerError.value == null) {
                        exoPlayer.play()
                    }
                    resumeAfterLifecycle.value = false
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The track lists of the settings panel follow the player's current tracks.
    val audioOptions = remember(tracksRevision.intValue) { collectPlayerTracks(exoPlayer, C.TRACK_TYPE_AUDIO) }
    val subtitleOptions = remember(tracksRevision.intValue) { collectPlayerTracks(exoPlayer, C.TRACK_TYPE_TEXT) }
    val videoOptions = remember(tracksRevision.intValue) { collectPlayerTracks(exoPlayer, C.TRACK_TYPE_VIDEO) }
    // The saved audio and subtitle languages are chosen again once the stream's tracks of each
    // type are known.
    LaunchedEffect(audioOptions, subtitleOptions) {
        if (!audioPreferenceApplied.value && audioOptions.isNotEmpty()) {
            audioPreferenceApplied.value = true
            findPreferredTrack(audioOptions, preferredAudioLanguage.value)?.let {
                selectTrack(exoPlayer, playerPreferences, preferredAudioLanguage, preferredSubtitleLanguage, tracksRevision, C.TRACK_TYPE_AUDIO, it)
            }
        }
        if (!subtitlePreferenceApplied.value && subtitleOptions.isNotEmpty()) {
            subtitlePreferenceApplied.value = true
            findPreferredTrack(subtitleOptions, preferredSubtitleLanguage.value)?.let {
                selectTrack(exoPlayer, playerPreferences, preferredAudioLanguage, preferredSubtitleLanguage, tracksRevision, C.TRACK_TYPE_TEXT, it)
            }
        }
    }

    val handleBack: () -> Unit = {
        handleBackPress(
            activity, saveProgress, isFullscreenMode, showSideMenu, showEpgOverlay,
            showVideoSettingsDialog, isControlsLocked, latestOnBack
        )
    }
    BackHandler { onBackPressed(handleBack) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit, FullscreenTapHandler(activity, isFullscreenMode, showControls, interactionKey))
    ) {
        AndroidView(
            factory = { viewContext ->
                createPlayerView(exoPlayer, subtitleTextSize, subtitlePosition, subtitleBackgroundAlpha, viewContext)
            },
            update = { playerView ->
                updatePlayerView(
                    exoPlayer, currentAspectRatioOption, subtitleTextSize, subtitlePosition,
                    subtitleBackgroundAlpha, playerView
                )
            },
            modifier = Modifier.fillMaxSize()
        )
        if (reconnectMessage.value != null) {
            Box(modifier = Modifier.align(Alignment.BottomCenter)) { ReconnectingContent(reconnectMessage) }
        }
        AnimatedVisibility(visible = activity != null && (showControls.value || playerError.value != null)) {
            PlayerOverlay(
                allChannels = allChannels, streamUrl = streamUrl, favoriteUrls = favoriteUrls,
                recentChannels = recentChannels, onSelectChannel = onSelectChannel, currentChannel = currentChannel,
                exoPlayer = exoPlayer, isLive = isLive, scope = scope, context = context, channelName = channelName,
                isControlsLocked = isControlsLocked, handleBack = handleBack, t = t, showSideMenu = showSideMenu,
                showEpgOverlay = showEpgOverlay, showVideoSettingsDialog = showVideoSettingsDialog,
                onPrevious = onPrevious, saveProgress = saveProgress, onNext = onNext, showControls = showControls,
                interactionKey = interactionKey, videoDuration = videoDuration, playerError = playerError,
                reconnectAttempts = reconnectAttempts, reconnectMessage = reconnectMessage, retryCount = retryCount,
                isPlaying = isPlaying, isScrubbing = isScrubbing, scrubPosition = scrubPosition,
                currentPosition = currentPosition, languageCode = languageCode, onToggleFavorite = onToggleFavorite,
                activity = activity!!, isFullscreenMode = isFullscreenMode,
                currentAspectRatioOption = currentAspectRatioOption, showSettings = showSettings,
                preferredAudioLanguage = preferredAudioLanguage, playerPreferences = playerPreferences,
                audioOptions = audioOptions, preferredSubtitleLanguage = preferredSubtitleLanguage,
                subtitleOptions = subtitleOptions, subtitleTextSize = subtitleTextSize,
                subtitleBackgroundAlpha = subtitleBackgroundAlpha, subtitlePosition = subtitlePosition,
                videoOptions = videoOptions, tracksRevision = tracksRevision, playbackSpeed = playbackSpeed,
                aspectRatioMode = aspectRatioMode, sleepTimerMinutes = sleepTimerMinutes
            )
        }
        if (!isLive && introEndMs != null && currentPosition.longValue in (introStartMs ?: 0L) until introEndMs) {
            Box(modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp).background(PlayerBlue, RoundedCornerShape(8.dp))) {
                SkipIntroButton(exoPlayer, introEndMs, currentPosition, languageCode)
            }
        }
        if (onNext != null && remainingCountdownSeconds.intValue > 0 && !isAutoPlayCancelled.value) {
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp).width(300.dp)
                    .background(Color(0xF0141414), RoundedCornerShape(12.dp))
            ) {
                EpisodeInfoPanel(channelName, languageCode, remainingCountdownSeconds.intValue, isAutoPlayCancelled, saveProgress, onNext)
            }
        }
        if (showResumePrompt.value) {
            Box(modifier = Modifier.align(Alignment.Center)) {
                ResumePromptSurface(languageCode, initialPositionMs, exoPlayer, showResumePrompt, currentPosition)
            }
        }
    }
}


/*
 * Drives an ExoPlayer playback screen through Compose state holders that the caller passes in. It
 * covers lifecycle pause and resume, back navigation that closes one overlay at a time, and audio
 * and subtitle track choice with language preferences stored in SharedPreferences. It also handles
 * subtitle styling, picture-in-picture entry, play/pause and ten-second seeks. Each helper writes
 * the MutableState objects it receives, so the UI sees the changes. The tracksRevision and
 * interactionKey counters are incremented after each change.
 */
/**
 * Saves progress and pauses on ON_PAUSE and ON_STOP, except in picture-in-picture, where the
 * paused activity stays visible and playback continues. On ON_RESUME it restarts only if the
 * earlier pause recorded that playback was active. Any exception thrown by the player is
 * swallowed, so a lifecycle event never crashes the screen.
 */
@Suppress("DEPRECATION")
private fun onLifecycleEvent(
    activity: Activity?,
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    resumeAfterLifecycle: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playerError: MutableState<String?>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // The picture-in-picture flag exists only on API 26 and up, so older devices always count as
    // not in picture-in-picture.
    val isInPipMode =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity?.isInPictureInPictureMode == true
    when (event) {
        Lifecycle.Event.ON_PAUSE -> {
            try {
                if (!isInPipMode && exoPlayer.playbackState != Player.STATE_IDLE) {
                    // Only ON_PAUSE records this flag, and ENDED counts as not playing, so
                    // finished media is not restarted on return. A pause followed by a stop keeps
                    // the value set here.
                    resumeAfterLifecycle.value =
                        exoPlayer.playWhenReady && exoPlayer.playbackState != Player.STATE_ENDED
                    saveProgress()
                    exoPlayer.pause()
                    isPlaying.value = false
                }
            } catch (e: Exception) {
            }
        }

        Lifecycle.Event.ON_STOP -> {
            try {
                // This is the same save and pause as ON_PAUSE, but it leaves resumeAfterLifecycle
                // unchanged.
                if (!isInPipMode && exoPlayer.playbackState != Player.STATE_IDLE) {
                    saveProgress()
                    exoPlayer.pause()
                    isPlaying.value = false
                }
            } catch (e: Exception) {
            }
        }

        Lifecycle.Event.ON_RESUME -> {
            try {
                // All three must hold: playback was active at pause, media is still loaded, and no
                // error is shown.
                if (
                    resumeAfterLifecycle.value &&
                    exoPlayer.mediaItemCount > 0 &&
                    playerError.value == null
                ) {
                    exoPlayer.play()
                }
            } catch (e: Exception) {
            }
            // The flag is cleared outside the try, so it resets even if play() throws. A later
            // resume with no pause before it will not restart playback.
            resumeAfterLifecycle.value = false
        }

        else -> Unit
    }
}

/**
 * Each press undoes one layer, in a fixed order: fullscreen, side menu, EPG overlay, settings
 * dialog, then the controls lock. Only when none is active does it save progress and call the
 * latest back callback. For example, with the side menu and EPG both open, the first press closes
 * the menu, the second closes the EPG and the third leaves.
 */
private fun handleBackPress(
    activity: Activity?,
    saveProgress: () -> Unit,
    isFullscreenMode: MutableState<Boolean>,
    showSideMenu: MutableState<Boolean>,
    showEpgOverlay: MutableState<Boolean>,
    showVideoSettingsDialog: MutableState<Boolean>,
    isControlsLocked: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    when {
        isFullscreenMode.value -> {
            isFullscreenMode.value = false
            // Leaving fullscreen also drops any forced orientation and returns the choice to the
            // system.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        showSideMenu.value -> {
            showSideMenu.value = false
        }

        showEpgOverlay.value -> {
            showEpgOverlay.value = false
        }

        showVideoSettingsDialog.value -> {
            showVideoSettingsDialog.value = false
        }

        isControlsLocked.value -> {
            isControlsLocked.value = false
        }

        else -> {
            saveProgress()
            // Reading the callback through a State calls whichever lambda is current at press
            // time.
            latestOnBack.value()
        }
    }

}

private fun onBackPressed(handleBack: () -> Unit) {
    handleBack()
}

/**
 * Updates the in-memory value first, then writes "audio_language" asynchronously through apply().
 */
private fun saveAudioPreference(
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    value: String
) {
    preferredAudioLanguage.value = value
    playerPreferences.edit().putString(KEY_AUDIO_LANGUAGE, value).apply()
}

private fun saveSubtitlePreference(
    playerPreferences: SharedPreferences,
    preferredSubtitleLanguage: MutableState<String>,
    value: String
) {
    preferredSubtitleLanguage.value = value
    playerPreferences.edit().putString(KEY_SUBTITLE_LANGUAGE, value).apply()
}

/**
 * Forces one specific track. It re-enables the track type, removes any earlier override of that
 * type and adds an override for option.trackIndex in the option's group. It then stores the
 * option's subtitle, or its title when the subtitle is blank, as the language preference. An
 * option with subtitle "fr" stores "fr"; one with a blank subtitle and title "French" stores
 * "French".
 */
internal fun selectTrack(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState,
    trackType: Int,
    option: PlayerTrackOption
) {
    val selectedParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(trackType, false)
        .clearOverridesOfType(trackType)
        .setOverrideForType(
            TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex)
        )
        .build()

    exoPlayer.trackSelectionParameters = selectedParameters
    when (trackType) {
        C.TRACK_TYPE_AUDIO -> saveAudioPreference(
            playerPreferences,
            preferredAudioLanguage,
            option.subtitle.ifBlank { option.title }
        )
        C.TRACK_TYPE_TEXT -> saveSubtitlePreference(
            playerPreferences,
            preferredSubtitleLanguage,
            option.subtitle.ifBlank { option.title }
        )
    }
    tracksRevision.intValue += 1
}

/**
 * Clears overrides so the track selector chooses by its own defaults. Only audio stores "Auto";
 * for text the stored subtitle preference stays as it was, which may still be "Off".
 */
internal fun setAutomaticTrack(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredAudioLanguage: MutableState<String>,
    tracksRevision: MutableIntState,
    trackType: Int
) {
    val automaticParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(trackType)
        .setTrackTypeDisabled(trackType, false)
        .build()

    exoPlayer.trackSelectionParameters = automaticParameters
    if (trackType == C.TRACK_TYPE_AUDIO) {
        saveAudioPreference(playerPreferences, preferredAudioLanguage, "Auto")
    }
    tracksRevision.intValue += 1
}

/**
 * Turns the text type off entirely and stores "Off", which findPreferredTrack treats as no
 * preference.
 */
internal fun disableSubtitles(
    exoPlayer: ExoPlayer,
    playerPreferences: SharedPreferences,
    preferredSubtitleLanguage: MutableState<String>,
    tracksRevision: MutableIntState
) {
    val disabledParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()

    exoPlayer.trackSelectionParameters = disabledParameters
    saveSubtitlePreference(playerPreferences, preferredSubtitleLanguage, "Off")
    tracksRevision.intValue += 1
}

/**
 * Trims the value, lowercases it with the root locale and turns underscores into hyphens. It then
 * maps English, French, Arabic and Spanish names and their three-letter codes to two-letter codes.
 * Any other value is cut at the first hyphen. For example, "en_US" becomes "en-us" and then "en",
 * "French Canadian" becomes "fr", and "Portuguese" stays "portuguese".
 */
internal fun normalizeLanguage(value: String): String {
    val normalized = value.trim().lowercase(Locale.ROOT).replace('_', '-')

    return when {
        normalized == "auto" -> "auto"
        normalized == "off" -> "off"
        normalized in setOf("english", "anglais", "eng") -> "en"
        normalized in setOf("french", "français", "francais", "fra", "fre") -> "fr"
        normalized in setOf("arabic", "arabe", "ara") -> "ar"
        normalized in setOf("spanish", "español", "espanol", "spa") -> "es"
        // These prefix checks include the trailing space, so names with a qualifier, such as
        // "english (us)", still map, while a word that only begins with the same letters does not.
        normalized.startsWith("english ") || normalized.startsWith("anglais ") -> "en"
        normalized.startsWith("french ") ||
            normalized.startsWith("français ") ||
            normalized.startsWith("francais ") -> "fr"
        normalized.startsWith("arabic ") || normalized.startsWith("arabe ") -> "ar"
        normalized.startsWith("spanish ") ||
            normalized.startsWith("español ") ||
            normalized.startsWith("espanol ") -> "es"
        else -> normalized.substringBefore('-')
    }
}

/**
 * Returns the first option whose title or subtitle normalizes to the same code as the preference.
 * It returns null for a blank, "auto" or "off" preference. For example, the preference "eng"
 * becomes "en" and matches an option titled "English". An empty title never matches, because the
 * preference is never blank here.
 */
private fun findPreferredTrack(
    options: List<PlayerTrackOption>,
    preferredLanguage: String
): PlayerTrackOption? {
    val preferred = normalizeLanguage(preferredLanguage)
    if (preferred.isBlank() || preferred == "auto" || preferred == "off") return null

    return options.firstOrNull { option ->
        normalizeLanguage(option.title) == preferred || normalizeLanguage(option.subtitle) == preferred
    }
}

/**
 * Writes all three subtitle settings in one edit, so they are committed together.
 */
internal fun saveSubtitleAppearance(
    playerPreferences: SharedPreferences,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState
) {
    playerPreferences.edit()
        .putFloat(KEY_SUBTITLE_SIZE, subtitleTextSize.floatValue)
        .putFloat(KEY_SUBTITLE_BACKGROUND, subtitleBackgroundAlpha.floatValue)
        .putFloat(KEY_SUBTITLE_POSITION, subtitlePosition.floatValue)
        .apply()
}

/**
 * Asks for a fixed 16:9 window. It does nothing below API 26 and ignores a refused request.
 */
private fun enterPipMode(activity: Activity?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            activity?.enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
            )
        } catch (e: Exception) {
        }
    }
}

/**
 * Checks in order. With an error showing, it clears the reconnect state and bumps retryCount. If
 * playing, it saves and pauses. If media is loaded, it plays. With nothing loaded, it also bumps
 * retryCount. In every case the controls are shown and interactionKey is incremented.
 */
internal fun togglePlayback(
    exoPlayer: ExoPlayer,
    saveProgress: () -> Unit,
    playerError: MutableState<String?>,
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState
) {
    when {
        playerError.value != null -> {
            reconnectAttempts.intValue = 0
            reconnectMessage.value = null
            retryCount.intValue += 1
        }

        exoPlayer.isPlaying -> {
            saveProgress()
            exoPlayer.pause()
        }

        exoPlayer.mediaItemCount > 0 -> exoPlayer.play()
        else -> retryCount.intValue += 1
    }

    showControls.value = true
    interactionKey.intValue += 1
}

internal fun seekBackward(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState
) {
    // Live streams and unknown durations (zero or less) are ignored. Otherwise it steps back 10 s
    // and clamps at 0, so position 4000 becomes 0.
    if (!isLive && videoDuration.longValue > 0) {
        exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
        showControls.value = true
        interactionKey.intValue += 1
    }
}

internal fun seekForward(
    isLive: Boolean,
    exoPlayer: ExoPlayer,
    videoDuration: MutableLongState,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState
) {
    if (!isLive && videoDuration.longValue > 0) {
        // The forward step is clamped to the known duration, so position 55000 in a 60000 ms item
        // seeks to 60000.
        exoPlayer.seekTo((exoPlayer.currentPosition + 10_000L).coerceAtMost(videoDuration.longValue))
        showControls.value = true
        interactionKey.intValue += 1
    }
}

/**
 * Builds the view with the built-in controller and buffering spinner off, and keeps the screen on.
 * The subtitle settings are read only once, here. Later changes reach the view through
 * updatePlayerView, and the resize mode starts at FIT until that call applies the chosen aspect
 * option.
 */
private fun createPlayerView(
    exoPlayer: ExoPlayer,
    subtitleTextSize: MutableFloatState,
    subtitlePosition: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    context: Context
): PlayerView {
    return PlayerView(context).apply {
        player = exoPlayer
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShutterBackgroundColor(android.graphics.Color.BLACK)
        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        keepScreenOn = true
        subtitleView?.apply {
            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize.floatValue)
            // The padding is a fraction of the view height, so a larger value raises the
            // subtitles.
            setBottomPaddingFraction(subtitlePosition.floatValue)
            setStyle(
                CaptionStyleCompat(
                    android.graphics.Color.WHITE,
                    android.graphics.Color.argb((subtitleBackgroundAlpha.floatValue * 255).toInt(), 0, 0, 0),
                    android.graphics.Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    android.graphics.Color.BLACK,
                    null
                )
            )
        }
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}

/**
 * Reapplies the player, the resize mode of the chosen aspect ratio option and the full subtitle
 * style on each call. Changes to those states then take effect on the existing view without
 * rebuilding it.
 */
private fun updatePlayerView(
    exoPlayer: ExoPlayer,
    currentAspectRatioOption: MutableState<AspectRatioOption>,
    subtitleTextSize: MutableFloatState,
    subtitlePosition: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    playerView: PlayerView
) {
    playerView.player = exoPlayer
    playerView.useController = false
    playerView.resizeMode = currentAspectRatioOption.value.resizeMode
    playerView.subtitleView?.apply {
        setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize.floatValue)
        setBottomPaddingFraction(subtitlePosition.floatValue)
        setStyle(
            CaptionStyleCompat(
                android.graphics.Color.WHITE,
                android.graphics.Color.argb((subtitleBackgroundAlpha.floatValue * 255).toInt(), 0, 0, 0),
                android.graphics.Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                android.graphics.Color.BLACK,
                null
            )
        )
    }
}


/*
 * Compose pieces for a TV player screen: a row that shows a small spinner beside the current
 * reconnect message, and a rounded dark card that wraps ResumePromptContent. The caller owns the
 * state holders, which are passed down by reference, so writes made here or in the content are
 * seen by every composable that reads them.
 */
@Composable
fun ReconnectingContent(reconnectMessage: MutableState<String?>) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = PlayerBlue,
            strokeWidth = 2.dp
        )
        Text(
            text = reconnectMessage.value.orEmpty(),
            color = PlayerWhite
        )
    }
}

/**
 * The accessors below only read or write the holder's value; they keep no state of their own.
 */
private fun resumePromptShown(state: MutableState<Boolean>) = state.value

private fun setResumePromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAutoPlayCancelled(state: MutableState<Boolean>) = state.value

internal fun setAutoPlayCancelled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Setting false in the shared holder is how any caller hides the prompt; readers of that state
 * recompose on the change.
 */
fun dismissResumePrompt(showResumePrompt: MutableState<Boolean>) {
    setResumePromptShown(showResumePrompt, false)
}

@Composable
fun ResumePromptSurface(
    languageCode: String,
    initialPositionMs: Long,
    exoPlayer: ExoPlayer,
    showResumePrompt: MutableState<Boolean>,
    currentPosition: MutableLongState
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF141414),
        border = BorderStroke(1.5.dp, PlayerBlue)
    ) {
        // The player, start position and both holders are handed through unchanged.
        ResumePromptContent(
            languageCode = languageCode,
            initialPositionMs = initialPositionMs,
            exoPlayer = exoPlayer,
            showResumePrompt = showResumePrompt,
            currentPosition = currentPosition
        )
    }
}


/*
 * Defines a white color constant and a private composable button that jumps playback past an
 * intro. Clicking the button seeks the given ExoPlayer to the intro's end time and writes that
 * time into the shared position state. The same seek handler is wired to both ordinary clicks and
 * the d-pad helper. The button's label is picked from the language code.
 */

// Skip-intro button: clicking it seeks the player to the end of the intro.
@Composable
private fun SkipIntroButton(
    exoPlayer: ExoPlayer,
    introEndMs: Long,
    currentPosition: MutableLongState,
    languageCode: String
) {
    // Keyed on the player and the end time, so one lambda instance is reused across recompositions
    // and shared by both click modifiers.
    val handleSeek = remember(exoPlayer, introEndMs) {
        {
            // If seekTo throws, the exception is swallowed and the position state keeps its old
            // value, because the assignment comes after the seek.
            try { 
                exoPlayer.seekTo(introEndMs)
                // Updates the shared position right away, e.g. introEndMs 90000 sets it to 90000
                // without waiting for the player to report.
                currentPosition.longValue = introEndMs
            }
            catch (_: Exception) {} 
        }
    }
    
    Row(
        modifier = Modifier
            .clickable(onClick = handleSeek)
            .dpadClickable(onClick = handleSeek)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.FastForward, "Skip Intro", modifier = Modifier.size(20.dp), tint = PlayerWhite)
        Spacer(Modifier.width(8.dp))
        // Only the exact code "ar" selects the Arabic label; any other value, including empty,
        // shows the English text.
        Text(if (languageCode == "ar") "تخطي المقدمة ⏩" else "SKIP INTRO ⏩", color = PlayerWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}


/*
 * Draws the countdown panel shown before the next episode auto-plays. A header row holds a
 * localized "next episode in N seconds" label and a round badge repeating the count. Below it come
 * the channel name on one line and a row of Cancel and Next buttons. The panel keeps no timer of
 * its own: the caller supplies the remaining seconds and a cancel flag that both share. Labels
 * switch to Arabic only when languageCode is exactly "ar"; any other code, such as "AR" or
 * "ar-EG", gets English.
 */
/**
 * The panel only ever writes true into isAutoPlayCancelled and never resets it.
 * remainingCountdownSeconds is shown exactly as given, with no clamping, so zero or a negative
 * value appears unchanged.
 */
@Composable
private fun EpisodeInfoPanel(
    channelName: String,
    languageCode: String,
    remainingCountdownSeconds: Int,
    isAutoPlayCancelled: MutableState<Boolean>,
    saveProgress: () -> Unit,
    onNext: () -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With remainingCountdownSeconds = 5 and languageCode "en", this reads "Next episode
            // in 5s"; with "ar" it shows the Arabic text with 5 embedded.
            Text(
                text = if (languageCode == "ar") "الحلقة التالية بعد $remainingCountdownSeconds ث" else "Next episode in ${remainingCountdownSeconds}s",
                color = PlayerBlueLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // A fixed 28dp circle holds the count at 12sp, whether the count has one digit or
            // three.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(PlayerBlue),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = remainingCountdownSeconds.toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        Text(
            text = channelName,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel wires the same flag write to both onClick and dpadClickable, so touch and
            // D-pad input behave alike; a repeated write of true changes nothing.
            Button(
                onClick = { isAutoPlayCancelled.value = true },
                modifier = Modifier
                    .weight(1f)
                    .dpadClickable { isAutoPlayCancelled.value = true },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2B2B2B),
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(if (languageCode == "ar") "إلغاء" else "Cancel", maxLines = 1)
            }

            // The flag is set before saveProgress and onNext run, so anything reading it sees
            // auto-play cancelled before progress is saved and navigation starts.
            Button(
                onClick = {
                    isAutoPlayCancelled.value = true
                    saveProgress()
                    onNext()
                },
                modifier = Modifier
                    .weight(1f)
                    .dpadClickable {
                        // This D-pad lambda repeats the onClick body step for step; edits to one
                        // must be copied to the other to keep both inputs in step.
                        isAutoPlayCancelled.value = true
                        saveProgress()
                        onNext()
                    },
                colors = ButtonDefaults.buttonColors(
                    containerColor = PlayerBlue,
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                // Ellipsis keeps a long translated label on a single line inside the half-width,
                // weight 1f button.
                Text(
                    text = if (languageCode == "ar") "التالي" else "Next",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}


/*
 * Supplies pieces of a player screen as small composables and click handlers, each taking the
 * screen's state as parameters. The composables read that state to choose icons, labels and tints.
 * The handlers change MutableState flags such as showSideMenu, showEpgOverlay, showSettings and
 * isFullscreenMode, or forward a channel to the optional onSelectChannel callback. Subtitle
 * handlers run applySubtitlePreference inside a coroutine launched on the given scope, and the
 * language handler stores the chosen language first. Toggling fullscreen also sets the hosting
 * Activity's requested orientation.
 */
@Composable
internal fun SubtitlesAndTracksLabel(
    languageCode: String,
    rowScope: RowScope,
) {
    Icon(Icons.Default.Subtitles, contentDescription = null, modifier = Modifier.size(18.dp), tint = PlayerBlueLight)
    Spacer(Modifier.width(4.dp))
    // Only the exact code "ar" gets the Arabic label; any other value, including an empty string
    // or a regional code such as "ar-EG", falls back to English.
    Text(if (languageCode == "ar") "الترجمة والإعدادات" else "Subtitles & Tracks", color = PlayerWhite, fontSize = 12.sp)
}

private fun toggleChannelFavorite(
    onToggleFavorite: (String) -> Unit,
    currentChannel: TVChannel,
) {
    // Favorites are keyed by channel URL, the same key the favorite icon looks up in favoriteUrls,
    // so two channels sharing a URL toggle and display together.
    onToggleFavorite(currentChannel.url)
}

@Composable
private fun FavoriteIcon(
    favoriteUrls: Set<String>,
    currentChannel: TVChannel,
) {
    // The filled heart shows only while favoriteUrls holds this channel's URL, otherwise the
    // outline; its tint is PlayerBlue.
    Icon(
        if (favoriteUrls.contains(currentChannel.url)) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = null,
        tint = PlayerBlue,
    )
}

@Composable
private fun QualityBadgeText(
    currentChannel: TVChannel?,
) {
    // With no channel, or no quality detected, the badge falls back to the fixed text "HD".
    Text(
        currentChannel?.detectQuality()?.label ?: "HD",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = PlayerWhite,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

private fun toggleFullscreenMode(
    activity: Activity?,
    isFullscreenMode: MutableState<Boolean>,
) {
    // Stores the negation of the current value, so each click asks for the opposite fullscreen
    // state.
    isFullscreenMode.value = !isFullscreenMode.value
    activity?.apply {
        // The flag is read again after the toggle, so entering fullscreen requests sensor
        // landscape (either landscape side) and leaving it returns orientation to unspecified;
        // with a null activity this step is skipped.
        requestedOrientation = if (isFullscreenMode.value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

@Composable
private fun FullscreenIcon(
    isFullscreenMode: MutableState<Boolean>,
) {
    Icon(
        if (isFullscreenMode.value) {
            Icons.Default.FullscreenExit
        } else {
            Icons.Default.Fullscreen
        },
        contentDescription = "Fullscreen",
        modifier = Modifier.size(24.dp),
        tint = PlayerWhite,
    )
}

private fun closeSideMenuAndSelectChannel(
    onSelectChannel: ((TVChannel) -> Unit)?,
    showSideMenu: MutableState<Boolean>,
    ch: TVChannel,
) {
    // The side menu is closed before the channel is handed on, and it still closes when
    // onSelectChannel is null.
    showSideMenu.value = false
    onSelectChannel?.invoke(ch)
}

private fun closeSideMenu(showSideMenu: MutableState<Boolean>) {
            showSideMenu.value = false
        }

private fun selectChannel(
    onSelectChannel: ((TVChannel) -> Unit)?,
    ch: TVChannel,
) {
    // Unlike the side-menu handler, this selection leaves every flag as it is; a null callback
    // makes the click do nothing.
    onSelectChannel?.invoke(ch)
}

private fun closeEpgOverlay(showEpgOverlay: MutableState<Boolean>) {
            showEpgOverlay.value = false
        }

private fun selectAspectRatio(
    currentAspectRatioOption: MutableState<AspectRatioOption>,
    opt: AspectRatioOption,
) {
                            currentAspectRatioOption.value = opt
                        }

internal fun applyPreferredSubtitle(
    scope: CoroutineScope,
    context: Context,
    streamUrl: String,
    channelName: String,
    exoPlayer: ExoPlayer,
) {
            // No language is passed here, so applySubtitlePreference runs with its fourth
            // parameter at its default. The player is used on the main thread, whatever scope's
            // dispatcher.
            scope.launch(Dispatchers.Main) { exoPlayer.applySubtitlePreference(context, streamUrl, channelName) }
        }

internal fun saveAndApplySubtitleLanguage(
    context: Context,
    scope: CoroutineScope,
    streamUrl: String,
    channelName: String,
    exoPlayer: ExoPlayer,
    lang: SubtitleLanguage,
) {
                    // The language is saved before the coroutine is launched, so the stored
                    // preference is in place even if the launched apply is cancelled or fails.
                    SubtitleManager.savePreferredLanguage(context, lang)
                    // The same lang is also passed directly, so this apply does not rely on
                    // reading the saved preference back.
                    scope.launch(Dispatchers.Main) { exoPlayer.applySubtitlePreference(context, streamUrl, channelName, lang) }
                }

private fun closeVideoSettingsDialog(showVideoSettingsDialog: MutableState<Boolean>) {
            showVideoSettingsDialog.value = false
        }

private fun closeSettings(showSettings: MutableState<Boolean>) {
            showSettings.value = false
        }

@Composable
private fun PlayerSettingsTitle(t: (String) -> String) {
    // The title comes from the t lookup with key "player_settings", so its language follows that
    // translator rather than the "ar" check used for the subtitles label.
    Text(
        t("player_settings"),
        color = PlayerWhite,
    )
}

/**
 * Loads an external subtitle for the stream: in the saved preferred language when lang is null,
 * else in lang.
 */
suspend fun ExoPlayer.applySubtitlePreference(
    context: Context,
    streamUrl: String,
    channelName: String,
    lang: SubtitleLanguage? = null
) {
    if (lang == null) {
        loadPreferredSubtitle(context, streamUrl, channelName, this)
    } else {
        loadSelectedSubtitle(context, streamUrl, channelName, lang, this)
    }
}

/**
 * Drops the overrides of one track type and enables it again, so the track selector chooses by its
 * own defaults.
 */
private fun clearTrackOverrides(exoPlayer: ExoPlayer, trackType: Int) {
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(trackType)
        .setTrackTypeDisabled(trackType, false)
        .build()
}


/*
 * Builds the player's settings panel as one scrolling column of labelled sections, where each
 * button or slider writes straight into state holders and preferences passed in by the caller.
 * Track choices go through clearTrackOverrides or the select helpers with the ExoPlayer, and every
 * track change bumps tracksRevision so that readers of that counter see the change. Subtitle
 * appearance values are saved to SharedPreferences on every slider move, while speed, aspect ratio
 * and sleep timer go to their own helpers. Live playback hides the audio, subtitle and appearance
 * sections.
 */
/**
 * Holds no state of its own beyond the scroll position, so the caller must remember every
 * MutableState and supply the option lists. The lists are only read here, so new track options
 * appear after the caller recomposes with new lists.
 */
@Composable
internal fun PlayerSettingsContent(
    isLive: Boolean,
    localize: (String) -> String,
    exoPlayer: ExoPlayer,
    preferredAudioLanguage: MutableState<String>,
    playerPreferences: SharedPreferences,
    audioOptions: List<PlayerTrackOption>,
    preferredSubtitleLanguage: MutableState<String>,
    subtitleOptions: List<PlayerTrackOption>,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState,
    videoOptions: List<PlayerTrackOption>,
    tracksRevision: MutableIntState,
    playbackSpeed: MutableFloatState,
    aspectRatioMode: MutableIntState,
    sleepTimerMinutes: MutableIntState
) {
    // The 520 dp cap with vertical scrolling keeps the panel bounded; with all sections shown the
    // content can be taller and then scrolls.
    Column(
        modifier = Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Audio, subtitle and appearance sections exist only for non-live playback; video quality,
        // speed, screen size and sleep timer are always shown.
        if (!isLive) {
            Text(
                text = localize("audio_track"),
                color = PlayerBlueLight,
                style = MaterialTheme.typography.labelLarge
            )
            // Auto resets the language in state and in preferences and drops audio overrides on
            // the player; the revision bump comes last, after the player has been changed.
            TextButton(
                onClick = {
                    preferredAudioLanguage.value = ""
                    playerPreferences.edit { remove(KEY_AUDIO_LANGUAGE) }
                    clearTrackOverrides(exoPlayer, C.TRACK_TYPE_AUDIO)
                    tracksRevision.intValue += 1
                }
            ) {
                autoAudioLabel(localize)
            }
            // With no audio tracks, a note replaces the option buttons, but the Auto button above
            // stays usable.
            if (audioOptions.isEmpty()) {
                Text(localize("no_audio"), color = PlayerGray)
            } else {
                // Each button forwards its option plus both language states and the revision
                // counter; what gets stored is decided inside audioTrackOnClick, not here.
                audioOptions.forEach { option ->
                    TextButton(
                        onClick = {
                            audioTrackOnClick(
                                option = option,
                                exoPlayer = exoPlayer,
                                playerPreferences = playerPreferences,
                                preferredAudioLanguage = preferredAudioLanguage,
                                preferredSubtitleLanguage = preferredSubtitleLanguage,
                                tracksRevision = tracksRevision
                            )
                        }
                    ) {
                        audioTrackLabel(option)
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF303030))
            Text(
                text = localize("subtitle_language"),
                color = PlayerBlueLight,
                style = MaterialTheme.typography.labelLarge
            )
            // Same reset as for audio, applied to the subtitle preference key and the text track
            // type.
            TextButton(
                onClick = {
                    preferredSubtitleLanguage.value = ""
                    playerPreferences.edit { remove(KEY_SUBTITLE_LANGUAGE) }
                    clearTrackOverrides(exoPlayer, C.TRACK_TYPE_TEXT)
                    tracksRevision.intValue += 1
                }
            ) {
                subtitlesOffLabel(localize)
            }
            if (subtitleOptions.isEmpty()) {
                Text(localize("no_subtitles"), color = PlayerGray)
            } else {
                // Subtitle buttons pass the same set of states as the audio ones, so both helpers
                // can update either language and the revision.
                subtitleOptions.forEach { option ->
                    TextButton(
                        onClick = {
                            subtitleTrackOnClick(
                                option = option,
                                exoPlayer = exoPlayer,
                                playerPreferences = playerPreferences,
                                preferredAudioLanguage = preferredAudioLanguage,
                                preferredSubtitleLanguage = preferredSubtitleLanguage,
                                tracksRevision = tracksRevision
                            )
                        }
                    ) {
                        subtitleTrackLabel(option)
                    }
                }
            }

            HorizontalDivider(color = Color(0xFF303030))
            Text(
                text = localize("subtitle_appearance"),
                color = PlayerBlueLight,
                style = MaterialTheme.typography.labelLarge
            )
            // The label shows the size as a whole number by truncating the float.
            Text("${localize("text_size")}: ${subtitleTextSize.floatValue.toInt()}", color = PlayerWhite)
            // With steps = 9 the range 14 to 34 has 11 stops, two apart: 14, 16, and so on up to
            // 34. Each move writes the state and the preference at once, so the saved value tracks
            // the last position with no confirm step.
            Slider(
                value = subtitleTextSize.floatValue,
                onValueChange = {
                    subtitleTextSize.floatValue = it
                    playerPreferences.edit { putFloat(KEY_SUBTITLE_SIZE, it) }
                },
                valueRange = 14f..34f,
                steps = 9,
                colors = SliderDefaults.colors(
                    thumbColor = PlayerBlueLight,
                    activeTrackColor = PlayerBlue
                )
            )
            // The fraction is scaled and truncated, so an alpha of 0.456 reads as 45%.
            Text(
                "${localize("background_opacity")}: ${(subtitleBackgroundAlpha.floatValue * 100).toInt()}%",
                color = PlayerWhite
            )
            // No steps are set, so any alpha from 0 to 1 can be stored.
            Slider(
                value = subtitleBackgroundAlpha.floatValue,
                onValueChange = {
                    subtitleBackgroundAlpha.floatValue = it
                    playerPreferences.edit { putFloat(KEY_SUBTITLE_BACKGROUND, it) }
                },
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = PlayerBlueLight,
                    activeTrackColor = PlayerBlue
                )
            )
            Text(localize("subtitle_position"), color = PlayerWhite)
            // Also continuous: any value from 0.02 to 0.18 can be saved, and unlike the other
            // sliders no number is shown next to it.
            Slider(
                value = subtitlePosition.floatValue,
                onValueChange = {
                    subtitlePosition.floatValue = it
                    playerPreferences.edit { putFloat(KEY_SUBTITLE_POSITION, it) }
                },
                valueRange = 0.02f..0.18f,
                colors = SliderDefaults.colors(
                    thumbColor = PlayerBlueLight,
                    activeTrackColor = PlayerBlue
                )
            )
            // The hint matches the sliders above, each of which writes its preference on every
            // change.
            Text(localize("saved_automatically"), color = PlayerGray, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(color = Color(0xFF303030))
        }

        Text(
            text = localize("video_quality"),
            color = PlayerBlueLight,
            style = MaterialTheme.typography.labelLarge
        )
        // Video Auto only clears video overrides and bumps the revision; unlike audio and
        // subtitles it touches no saved preference or language state.
        TextButton(
            onClick = {
                clearTrackOverrides(exoPlayer, C.TRACK_TYPE_VIDEO)
                tracksRevision.intValue += 1
            }
        ) {
            autoQualityLabel(localize)
        }
        // Here an empty list shows the automatic-quality note instead of buttons, while Auto above
        // still clears overrides.
        if (videoOptions.isEmpty()) {
            Text(localize("automatic_quality"), color = PlayerGray)
        } else {
            // Video buttons forward the same language states and revision counter as the audio and
            // subtitle buttons, leaving the choice of what to store to qualityTrackOnClick.
            videoOptions.forEach { option ->
                TextButton(
                    onClick = {
                        qualityTrackOnClick(
                            option = option,
                            exoPlayer = exoPlayer,
                            playerPreferences = playerPreferences,
                            preferredAudioLanguage = preferredAudioLanguage,
                            preferredSubtitleLanguage = preferredSubtitleLanguage,
                            tracksRevision = tracksRevision
                        )
                    }
                ) {
                    qualityTrackLabel(option)
                }
            }
        }

        HorizontalDivider(color = Color(0xFF303030))
        Text(
            text = localize("playback_speed"),
            color = PlayerBlueLight,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Fixed speed presets. playbackSpeedOnClick gets the player and the speed state, and
            // playbackSpeedLabel reads that same state, so each button's look can follow the
            // current speed.
            listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                TextButton(onClick = { playbackSpeedOnClick(speed, exoPlayer, playbackSpeed) }) {
                    playbackSpeedLabel(speed, playbackSpeed)
                }
            }
        }

        HorizontalDivider(color = Color(0xFF303030))
        Text(
            text = localize("screen_size"),
            color = PlayerBlueLight,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Aspect ratio modes: 0 = fit, 1 = fill, 2 = zoom
            listOf(
                Pair(0, localize("fit")),
                Pair(1, localize("fill")),
                Pair(2, localize("zoom"))
            ).forEach { (mode, label) ->
                TextButton(onClick = { aspectRatioOnClick(mode, aspectRatioMode) }) {
                    // The label, the mode number and the shared state all go to
                    // aspectRatioLabel, so a button can reflect whether its mode is the current
                    // one.
                    aspectRatioLabel(label, mode, aspectRatioMode)
                }
            }
        }

        HorizontalDivider(color = Color(0xFF303030))
        Text(
            text = localize("sleep_timer"),
            color = PlayerBlueLight,
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 0 is one of the presets, and the notice below appears only for values above 0, so
            // choosing 0 hides it.
            listOf(0, 15, 30, 45, 60).forEach { minutes ->
                TextButton(onClick = { sleepTimerOnClick(minutes, sleepTimerMinutes) }) {
                    sleepTimerLabel(minutes, localize, sleepTimerMinutes)
                }
            }
        }
        // For 30 the notice reads the localized playback_will_stop text, then 30, then the
        // localized minutes text, joined by single spaces.
        if (sleepTimerMinutes.value > 0) {
            Text(
                "${localize("playback_will_stop")} ${sleepTimerMinutes.value} ${localize("minutes")}",
                color = PlayerGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}


/*
 * Helpers for a player screen: composable button labels whose text comes from the lookup function
 * t, a retry handler that resets reconnection state, a track lister for an ExoPlayer, a playback
 * time formatter and an activity lookup. The track lister reads the player's current track groups
 * and builds PlayerTrackOption entries with a display label and a detail string.
 */
private fun hideSettings(showSettings: MutableState<Boolean>) { showSettings.value = false }

@Composable
private fun RowScope.doneButtonLabel(t: (String) -> String) {
    Text(text = t("done"), color = PlayerBlueLight)
}

private fun onRetryPressed(
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState
) {
    // Clears the attempt count and message before incrementing retryCount, so every press changes
    // retryCount even when it is already nonzero.
    reconnectAttempts.intValue = 0
    reconnectMessage.value = null
    retryCount.intValue++
}

@Composable
private fun RowScope.retryButtonLabel(t: (String) -> String) {
    Text(t("retry"))
}

@Composable
private fun RowScope.goBackButtonLabel(t: (String) -> String) {
    Text(text = t("go_back"), color = PlayerBlueLight)
}

@OptIn(UnstableApi::class)
private fun collectPlayerTracks(
    player: ExoPlayer,
    trackType: Int
): List<PlayerTrackOption> {
    val result = mutableListOf<PlayerTrackOption>()

    for (group in player.currentTracks.groups) {
        // Skips groups of another type and unsupported groups; tracks inside a supported group are
        // still checked one by one below.
        if (group.type != trackType || !group.isSupported) continue

        for (trackIndex in 0 until group.length) {
            if (!group.isTrackSupported(trackIndex)) continue

            val format = group.getTrackFormat(trackIndex)
            // Falls back from the format label to the language and then to a numbered name; the
            // number is 1-based within its group, so index 0 of an audio group gives "Audio track
            // 1".
            val label = format.label
                ?: format.language
                ?: when (trackType) {
                    C.TRACK_TYPE_AUDIO -> "Audio track ${trackIndex + 1}"
                    C.TRACK_TYPE_VIDEO -> "Video track ${trackIndex + 1}"
                    C.TRACK_TYPE_TEXT -> "Subtitle ${trackIndex + 1}"
                    else -> "Track ${trackIndex + 1}"
                }

            // Video tracks show their resolution; other tracks show the language unless it is already the label
            val detail = when {
                // A track 1080 pixels high gives "1080p"; an unknown height of zero or less gives
                // an empty detail.
                trackType == C.TRACK_TYPE_VIDEO -> if (format.height > 0) "${format.height}p" else ""
                !format.language.isNullOrBlank() && format.language != label -> format.language
                else -> ""
            }

            result += PlayerTrackOption(
                group = group,
                trackIndex = trackIndex,
                title = label,
                subtitle = detail.orEmpty()
            )
        }
    }

    return result
}

internal fun formatPlayerTime(timeMs: Long): String {
    // Negative times clamp to zero and integer division drops the milliseconds: 3725000 ms gives
    // 3725 s, shown as "1:02:05", while 65000 ms gives "01:05".
    val totalSeconds = (timeMs.coerceAtLeast(0L)) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

private fun Context.findActivity(): Activity? {
    var current: Context = this
    // Walks down the baseContext chain until it finds an Activity; returns null once it reaches a
    // context that is not a ContextWrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
