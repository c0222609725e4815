/*
 * Renders the player's on-screen controls as a Compose overlay over a shared ExoPlayer and a set
 * of state holders owned by the caller. PlayerOverlay keeps almost no state of its own: it reads
 * and writes the MutableState objects it is given, so every press is visible to the caller.
 * Transport actions call saveProgress, set showControls and increment interactionKey. Flags such
 * as showSideMenu, showEpgOverlay and showVideoSettingsDialog open the menus composed after the
 * main Box. Retry is expressed only by resetting reconnect state and incrementing retryCount, so
 * the actual reconnection belongs to whoever observes that counter.
 */
package com.example.playertv

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.data.epg.EpgProgram
import com.example.playertv.data.epg.EpgRepository
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.ui.epg.EpgOverlayScreen
import com.example.playertv.ui.player.AspectRatioOption
import com.example.playertv.ui.player.SideChannelMenu
import com.example.playertv.ui.player.VideoSettingsDialog
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

// Overlay drawn over the video while the controls are visible: top bar,
// transport buttons, progress and bottom action rows, side channel menu,
// EPG overlay, settings dialogs and the playback error panel.

private val PlayerRed = PlayerBlue
/**
 * PlayerRed and PlayerRedLight are aliases of PlayerBlue and PlayerBlueLight, so the accent drawn
 * here is whatever those values hold. PlayerRedLight and PlayerWhite are internal so other files
 * in the module can share them.
 */
internal val PlayerRedLight = PlayerBlueLight
/**
 * Shared translucent backdrop for the back-button chip, the bottom panel and the settings
 * AlertDialog container.
 */
private val PlayerBackground = Color(0xEE080808)
internal val PlayerWhite = Color.White
/**
 * Secondary text colour, used for the remaining-time label and the error detail text.
 */
private val PlayerGray = Color(0xFFB3B3B3)

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside an
 * AnimatedVisibility content block. Apart from the remembered EPG lookup, every value it changes
 * lives in a parameter supplied by the caller.
 */
@Composable
fun AnimatedVisibilityScope.PlayerOverlay(
    allChannels: List<TVChannel>,
    streamUrl: String,
    favoriteUrls: Set<String>,
    recentChannels: List<TVChannel>,
    onSelectChannel: (TVChannel) -> Unit,
    currentChannel: TVChannel?,
    exoPlayer: ExoPlayer,
    isLive: Boolean,
    scope: CoroutineScope,
    context: Context,
    channelName: String,
    isControlsLocked: MutableState<Boolean>,
    handleBack: () -> Unit,
    t: (String) -> String,
    showSideMenu: MutableState<Boolean>,
    showEpgOverlay: MutableState<Boolean>,
    showVideoSettingsDialog: MutableState<Boolean>,
    onPrevious: (() -> Unit)?,
    saveProgress: () -> Unit,
    onNext: (() -> Unit)?,
    showControls: MutableState<Boolean>,
    interactionKey: MutableIntState,
    videoDuration: MutableLongState,
    playerError: MutableState<String?>,
    reconnectAttempts: MutableIntState,
    reconnectMessage: MutableState<String?>,
    retryCount: MutableIntState,
    isPlaying: MutableState<Boolean>,
    isScrubbing: MutableState<Boolean>,
    scrubPosition: MutableFloatState,
    currentPosition: MutableLongState,
    languageCode: String,
    onToggleFavorite: ((TVChannel) -> Unit)?,
    activity: Activity,
    isFullscreenMode: MutableState<Boolean>,
    currentAspectRatioOption: MutableState<AspectRatioOption>,
    showSettings: MutableState<Boolean>,
    preferredAudioLanguage: MutableState<String>,
    playerPreferences: SharedPreferences,
    audioOptions: List<String>,
    preferredSubtitleLanguage: MutableState<String>,
    subtitleOptions: List<String>,
    subtitleTextSize: MutableFloatState,
    subtitleBackgroundAlpha: MutableFloatState,
    subtitlePosition: MutableFloatState,
    videoOptions: List<String>,
    tracksRevision: MutableIntState,
    playbackSpeed: MutableFloatState,
    aspectRatioMode: MutableIntState,
    sleepTimerMinutes: MutableIntState
) {
    // Scrim over the whole video, with every control in this Box aligned to its edges or centre.
    // The side menu, EPG overlay, dialogs and error panel are emitted after this Box, so they draw
    // on top of it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x55000000))) {
        // ── Top Bar (hidden when locked) ────────────────────────────────────
        if (isControlsLocked.value) {
            // Centered lock button when locked
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp),
                shape = CircleShape,
                color = PlayerRed
            ) {
                // Unlocking only clears the flag. The next recomposition takes the else branch and
                // brings back the top bar, transport row and bottom panel.
                IconButton(onClick = { isControlsLocked.value = false }) {
                    Icon(
                        Icons.Default.Lock,
                        contentDescription = "Unlock",
                        tint = Color.White
                    )
                }
            }
        } else {
            // statusBarsPadding keeps the back button and title below the status bar when the
            // system bars are visible.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(shape = CircleShape, color = PlayerBackground) {
                    // Back is delegated to the caller's handleBack; the error panel reuses the
                    // same callback.
                    IconButton(onClick = handleBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("player_back"), tint = Color.White)
                    }
                }
                // weight(1f) gives the title column the space left after the fixed-size buttons.
                // Together with maxLines = 1, this stops a long channel name from pushing the
                // buttons off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = channelName,
                        color = PlayerWhite,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Keyed on currentChannel, so the repository is queried only when the channel
                    // changes, not on every recomposition. The shown programme therefore stays as
                    // first looked up for as long as this composition lives.
                    val nowPlaying: EpgProgram? = remember(currentChannel) {
                        EpgRepository.getCurrentProgram(currentChannel?.tvgId)
                    }
                    // When no current programme is found, the NOW line is simply left out.
                    if (nowPlaying != null) {
                        Text(
                            text = "NOW: ${nowPlaying.title}",
                            color = PlayerRedLight,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                }

                // Live TV buttons
                if (isLive) {
                    // These shortcuts exist only when isLive is true. Each one just raises the
                    // flag that SideChannelMenu or EpgOverlayScreen reads further down.
                    IconButton(onClick = { showSideMenu.value = true }) {
                        Icon(Icons.Default.List, contentDescription = "Channels", tint = Color.White)
                    }
                    IconButton(onClick = { showEpgOverlay.value = true }) {
                        Icon(Icons.Default.Tv, contentDescription = "EPG Guide", tint = Color.White)
                    }
                }

                // Settings / tracks
                IconButton(onClick = { showVideoSettingsDialog.value = true }) {
                    // This opens VideoSettingsDialog, not the AlertDialog guarded by showSettings.
                    Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White)
                }

                // Lock button
                IconButton(onClick = { isControlsLocked.value = true }) {
                    // Locking swaps the whole control set for the single centred unlock button on
                    // the next recomposition.
                    Icon(Icons.Default.LockOpen, contentDescription = "Lock", tint = Color.White)
                }
            }

            // Transport controls in the center of the screen
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Previous and next appear only when the caller supplies a callback. Progress is
                // saved before switching so the outgoing item's position is recorded first. The
                // press then sets showControls and increments interactionKey, giving observers a
                // new key value on every press.
                if (onPrevious != null) {
                    IconButton(
                        onClick = {
                            saveProgress()
                            onPrevious()
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(52.dp)
                    ) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = "Previous", tint = Color.White)
                    }
                }
                if (!isLive) {
                    IconButton(
                        onClick = {
                            if (!isLive) {
                                // Rewinds ten seconds, clamped at zero. For example, at 4,000 ms
                                // the target is max(-6,000, 0) = 0, so the seek goes to the start
                                // rather than to a negative position.
                                exoPlayer.seekTo(max(exoPlayer.currentPosition - 10_000L, 0L))
                            }
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(54.dp)
                    ) {
                        Icon(Icons.Default.Replay10, contentDescription = "Rewind", tint = Color.White)
                    }
                }
                // The branch taken follows exoPlayer.isPlaying at click time, while the icon and
                // its description follow isPlaying.value, the caller's mirrored copy.
                FilledIconButton(
                    onClick = {
                        if (exoPlayer.isPlaying) {
                            // Progress is saved right after pausing, so the stored point matches
                            // where playback actually stopped.
                            exoPlayer.pause()
                            saveProgress()
                        } else {
                            // Pressing play while an error is set also counts as a retry. It
                            // clears the error, resets the reconnect counter and message, and
                            // increments retryCount, the same steps the Retry button takes plus
                            // clearing playerError.
                            if (playerError.value != null) {
                                playerError.value = null
                                reconnectAttempts.intValue = 0
                                reconnectMessage.value = null
                                retryCount.intValue++
                            }
                            // play() runs in both cases, after any retry state has been reset.
                            exoPlayer.play()
                        }
                        showControls.value = true
                        interactionKey.intValue++
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = PlayerRed,
                        contentColor = Color.White
                    )
                ) {
                    Icon(
                        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying.value) t("pause") else t("play")
                    )
                }
                if (!isLive) {
                    IconButton(
                        onClick = {
                            if (!isLive) {
                                // The forward seek is clamped to the duration only when the
                                // duration is known (positive). At 95,000 ms of a 100,000 ms
                                // video, the target 105,000 becomes 100,000. With a duration of 0,
                                // the unclamped target goes straight to seekTo.
                                val target = exoPlayer.currentPosition + 10_000L
                                exoPlayer.seekTo(
                                    if (videoDuration.longValue > 0L) target.coerceAtMost(videoDuration.longValue) else target
                                )
                            }
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(54.dp)
                    ) {
                        Icon(Icons.Default.Forward10, contentDescription = "Forward", tint = Color.White)
                    }
                }
                if (onNext != null) {
                    IconButton(
                        onClick = {
                            saveProgress()
                            onNext()
                            showControls.value = true
                            interactionKey.intValue++
                        },
                        modifier = Modifier.size(52.dp)
                    ) {
                        Icon(Icons.Default.SkipNext, contentDescription = "Next", tint = Color.White)
                    }
                }
            }

            // Bottom panel holding the seek bar and the action row. navigationBarsPadding keeps it
            // clear of the navigation bar, and the backdrop sits inside that padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .background(PlayerBackground)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Time labels and the slider appear only for on-demand content with a positive
                // duration. This also keeps the slider's range from collapsing to 0f..0f.
                if (!isLive && videoDuration.longValue > 0L) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // While dragging, the label shows scrubPosition instead of the player
                        // position, previewing the target time before any seek happens.
                        val displayPosition = if (isScrubbing.value) scrubPosition.floatValue.toLong() else currentPosition.longValue
                        Text(text = "${formatPlayerTime(displayPosition)} / ${formatPlayerTime(videoDuration.longValue)}", color = PlayerWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Remaining time is floored at zero. A position of 61,000 ms in a 60,000
                        // ms video yields 0 rather than -1,000.
                        val remaining = max(videoDuration.longValue - currentPosition.longValue, 0L)
                        Text(text = "-${formatPlayerTime(remaining)}", color = PlayerGray, fontSize = 11.sp)
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    // Uses the same scrub-or-player choice as the label. coerceIn then keeps the
                    // value inside valueRange even if the position read from the player falls
                    // outside 0..duration.
                    val sliderValue = if (isScrubbing.value) scrubPosition.floatValue else currentPosition.longValue.toFloat()
                    // Dragging only updates scrubPosition and sets isScrubbing; the player is
                    // sought once, in onValueChangeFinished. That callback also copies the target
                    // into currentPosition, so the thumb does not fall back to the old position
                    // before the next update arrives. It then clears isScrubbing and saves
                    // progress.
                    Slider(
                        value = sliderValue.coerceIn(0f, videoDuration.longValue.toFloat()),
                        onValueChange = { scrubPosition.floatValue = it; isScrubbing.value = true },
                        valueRange = 0f..videoDuration.longValue.toFloat(),
                        onValueChangeFinished = {
                            exoPlayer.seekTo(scrubPosition.floatValue.toLong())
                            currentPosition.longValue = scrubPosition.floatValue.toLong()
                            isScrubbing.value = false
                            saveProgress()
                        },
                        colors = SliderDefaults.colors(thumbColor = PlayerRedLight, activeTrackColor = PlayerRed, inactiveTrackColor = Color.Gray)
                    )
                }
                // Lower action row, split into a left group of text buttons and a right group with
                // the favourite toggle, channel chip and fullscreen toggle.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Live TV specific bottom row buttons: Channel List / EPG
                        if (isLive) {
                            // For live streams, the bottom row repeats the top bar's channel-list
                            // and EPG shortcuts, setting the same two flags.
                            TextButton(onClick = { showSideMenu.value = true }) {
                                Text(text = languageCode)
                            }
                            TextButton(onClick = { showEpgOverlay.value = true }) {
                                Text(text = "EPG")
                            }
                        }
                        // Shown for every stream type; raises the same flag as the top bar's
                        // settings icon.
                        TextButton(onClick = { showVideoSettingsDialog.value = true }) {
                            Text(text = languageCode)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The favourite toggle needs both a channel and a callback. Its icon is
                        // filled when the channel's url is in favoriteUrls, so it changes after a
                        // click only once the caller updates that set.
                        if (currentChannel != null && onToggleFavorite != null) {
                            IconButton(onClick = { onToggleFavorite(currentChannel) }) {
                                Icon(
                                    if (currentChannel.url in favoriteUrls) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = "Favorite",
                                    tint = PlayerRedLight
                                )
                            }
                        }
                        Surface(shape = RoundedCornerShape(4.dp), color = PlayerRed) {
                            // Falls back to an empty label when there is no current channel.
                            Text(text = currentChannel?.name ?: "", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = PlayerWhite, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        // Flips the caller's flag first, then hides or shows the system bars
                        // through the window's insets controller to match the new value. This
                        // keeps the flag and the bars in step on every click.
                        IconButton(onClick = {
                            isFullscreenMode.value = !isFullscreenMode.value
                            val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                            if (isFullscreenMode.value) {
                                controller.hide(WindowInsetsCompat.Type.systemBars())
                            } else {
                                controller.show(WindowInsetsCompat.Type.systemBars())
                            }
                        }) {
                            Icon(if (isFullscreenMode.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = "Fullscreen", tint = Color.White)
                        }
                    }
                }
            }
        }
    }

    // The side menu is always composed and gets the visibility flag as its first argument. Picking
    // a channel forwards it to onSelectChannel and then closes the menu. Dismissing closes it
    // without a selection.
    SideChannelMenu(
        showSideMenu.value,
        allChannels,
        streamUrl,
        favoriteUrls,
        recentChannels,
        { channel ->
            onSelectChannel(channel)
            showSideMenu.value = false
        },
        { showSideMenu.value = false }
    )

    // Choosing a channel from the EPG overlay forwards it but leaves showEpgOverlay unchanged;
    // only the dismiss callback clears that flag.
    EpgOverlayScreen(
        showEpgOverlay.value,
        currentChannel,
        allChannels,
        { channel -> onSelectChannel(channel) },
        { showEpgOverlay.value = false }
    )

    // Downloads and external subtitles are only offered for on-demand content
    val onDownload: (() -> Unit)? = if (!isLive) {
        { startDownload(scope, context, streamUrl, channelName, exoPlayer) }
    } else null
    // Both lambdas capture the current scope, context, stream URL, channel name and player when
    // the overlay composes. They are passed to VideoSettingsDialog as nullable callbacks.
    val onSubtitleSelected: ((SubtitleLanguage) -> Unit)? = if (!isLive) {
        { language -> loadSubtitle(context, scope, streamUrl, channelName, exoPlayer, language) }
    } else null

    // Picking an aspect-ratio option only stores it in currentAspectRatioOption. Applying it to
    // the video is left to whoever reads that state.
    VideoSettingsDialog(
        showVideoSettingsDialog.value,
        exoPlayer,
        isLive,
        currentAspectRatioOption.value,
        { option -> currentAspectRatioOption.value = option },
        onDownload,
        onSubtitleSelected,
        { showVideoSettingsDialog.value = false }
    )

    // A second settings dialog, separate from VideoSettingsDialog and governed by showSettings.
    // Both the close button and an outside dismiss only clear the flag. No values are read back
    // here, because PlayerSettingsContent is handed the state holders and preferences directly.
    if (showSettings.value) {
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            confirmButton = {
                TextButton(onClick = { showSettings.value = false }) {
                    Text(text = t("close"))
                }
            },
            title = { Text(text = t("player_settings")) },
            text = {
                PlayerSettingsContent(
                    isLive,
                    t,
                    exoPlayer,
                    preferredAudioLanguage,
                    playerPreferences,
                    audioOptions,
                    preferredSubtitleLanguage,
                    subtitleOptions,
                    subtitleTextSize,
                    subtitleBackgroundAlpha,
                    subtitlePosition,
                    videoOptions,
                    tracksRevision,
                    playbackSpeed,
                    aspectRatioMode,
                    sleepTimerMinutes
                )
            },
            containerColor = PlayerBackground,
            titleContentColor = PlayerWhite,
            textContentColor = PlayerWhite
        )
    }

    // The error panel is composed last and fills the screen, so it covers the controls and dialogs
    // emitted before it whenever playerError holds a message.
    if (playerError.value != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF080808))
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = t("playback_error"),
                color = PlayerWhite,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Shows the stored error message itself, with unable_to_play as the fallback text.
            Text(
                text = playerError.value ?: t("unable_to_play"),
                color = PlayerGray
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Retry resets the reconnect counter and message and increments retryCount. It leaves
            // playerError as it is, so the panel stays until something else clears that value.
            Button(
                onClick = {
                    reconnectAttempts.intValue = 0
                    reconnectMessage.value = null
                    retryCount.intValue++
                },
                colors = ButtonDefaults.buttonColors(containerColor = PlayerRed, contentColor = Color.White)
            ) {
                Text(text = t("retry"))
            }
            // Leaves the player through the same handleBack used by the top bar's back button.
            TextButton(onClick = handleBack) {
                Text(text = t("back"))
            }
        }
    }
}
