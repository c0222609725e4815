/*
 * Draws a full-screen settings overlay for an ExoPlayer, driven by D-pad focus, with a tab column
 * on the left and the active tab's options on the right. On each composition it reads the player's
 * current tracks and turns the video, audio and text groups into option lists through the parse
 * functions. Clicking a row hands its option to an apply function, which rebuilds the player's
 * track selection parameters. Aspect ratio choices go out through a callback, speed is set
 * directly on the player, and stream info is read from the current video format. Each option
 * carries a group index and a track index, so applying it requires the player's track groups to
 * still be in the order they had when the options were parsed.
 */
package com.example.playertv.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.SubtitleLanguage
import com.example.playertv.ui.theme.BorderDark as borderDark
import com.example.playertv.ui.theme.NetflixRed as netflixRed
import com.example.playertv.ui.theme.SurfaceDark as surfaceDark
import com.example.playertv.ui.theme.SurfaceElevated as surfaceElevated
import com.example.playertv.ui.theme.TextGray as textGray
import com.example.playertv.ui.theme.TextMuted as textMuted
import com.example.playertv.ui.theme.TextWhite as textWhite
import com.example.playertv.util.dpadClickable
import java.util.Locale

/**
 * Renders nothing while visible is false. A null player gives empty track lists, a speed of 1.0
 * and the fallback stream info texts, and any click that needs the player does nothing. The caller
 * owns visibility: the backdrop tap and the close button both only call onClose, so the dialog
 * stays up until the caller sets visible to false.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoSettingsDialog(
    visible: Boolean,
    player: ExoPlayer?,
    isLive: Boolean = false,
    currentAspectRatio: AspectRatioOption,
    onSelectAspectRatio: (AspectRatioOption) -> Unit,
    onSearchSubtitles: (() -> Unit)? = null,
    onSelectPreferredLanguage: ((SubtitleLanguage) -> Unit)? = null,
    onClose: () -> Unit
) {
    // Fades in and out. Once the exit fade ends, the content leaves composition, so the remembered
    // tab state below starts again at the first tab the next time the dialog opens.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // Dimmed backdrop over the whole screen. A tap anywhere outside the card reaches this
        // clickable and calls onClose.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.80f))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            // Exposes the space inside the backdrop as maxWidth and maxHeight, which the card
            // sizing below reads.
            BoxWithConstraints {
                // Example: a 960 x 540 dp space is wide, so the width fraction is 0.82 (about 787
                // dp). Its height is at least 500 dp, so the height fraction is 0.85 (459 dp). A
                // 400 x 480 dp space gets 0.94 for both.
                val isWideLandscape = maxWidth >= 600.dp
                val dialogWidthFraction = if (isWideLandscape) 0.82f else 0.94f
                val dialogHeightFraction = if (maxHeight < 500.dp) 0.94f else 0.85f

                Card(
                    modifier = Modifier
                        .fillMaxWidth(dialogWidthFraction)
                        .fillMaxHeight(dialogHeightFraction)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .pointerInput(Unit) { detectTapGestures { } },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceDark),
                    border = BorderStroke(1.dp, borderDark)
                ) {
                    // Selected tab. It survives recomposition while the dialog stays composed and
                    // starts at QUALITY.
                    var activeTab by remember { mutableStateOf(SettingsTab.QUALITY) }

                    // Read at composition time. With no player, every list below is parsed from
                    // Tracks.EMPTY and comes out empty, and each tab then shows its fallback text.
                    val currentTracks = player?.currentTracks ?: Tracks.EMPTY

                    // Parsing is keyed on the Tracks instance, so the lists are rebuilt only when
                    // composition sees a different Tracks object, not on every recomposition.
                    val videoTrackOptions = remember(currentTracks) { parseVideoTracks(currentTracks) }
                    val audioTrackOptions = remember(currentTracks) { parseAudioTracks(currentTracks) }
                    val subtitleTrackOptions = remember(currentTracks) { parseSubtitleTracks(currentTracks) }

                    // The header sits on top, and the tab row below takes all remaining height
                    // through weight, so long option lists scroll inside the panel instead of
                    // growing the card.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                    ) {
                        // ── Header Row ──
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Stream & Player Settings",
                                color = textWhite,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            IconButton(onClick = onClose) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Close",
                                    tint = textWhite
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // ── Tabs & Content Layout ──
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // ── Column 1: Categories Tabs ──
                            Column(
                                modifier = Modifier
                                    .weight(0.3f)
                                    .padding(end = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // One row per SettingsTab, in declaration order. The remember
                                // calls inside the loop are matched by position, which works
                                // because the entry list is the same on every composition.
                                SettingsTab.entries.forEach { tab ->
                                    val interactionSource = remember { MutableInteractionSource() }
                                    // Focus is tracked separately from selection, so a tab lights
                                    // up while the D-pad cursor is on it, even before it is
                                    // chosen.
                                    val isFocused by interactionSource.collectIsFocusedAsState()
                                    val isSelected = tab == activeTab

                                    // A tab is highlighted when it is selected or focused. Only a
                                    // click changes activeTab, so moving focus alone does not
                                    // switch the panel.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(if (isSelected || isFocused) netflixRed else surfaceElevated)
                                            .dpadClickable(interactionSource = interactionSource, indication = null) {
                                                // Switches the panel. The new tab's content composes
                                                // from scratch, so its list starts scrolled to the
                                                // top.
                                                activeTab = tab
                                            }
                                            .padding(horizontal = 12.dp, vertical = 10.dp),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            imageVector = tab.icon,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = textWhite
                                        )
                                        Spacer(modifier = Modifier.width(10.dp))
                                        Text(
                                            text = tab.labelEn,
                                            color = textWhite,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }

                            // ── Column 2: Tab Panel Content ──
                            Box(
                                modifier = Modifier
                                    .weight(0.7f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(surfaceElevated)
                                    .padding(14.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Only the active tab's content is composed. The other branches
                                // leave composition when the tab changes, and their scroll
                                // positions go with them.
                                when (activeTab) {
                                    SettingsTab.QUALITY -> {
                                        Column {
                                            Text(
                                                text = "Available Video Qualities",
                                                color = textWhite,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(8.dp))

                                            if (videoTrackOptions.isEmpty()) {
                                                Text(
                                                    text = "Auto (Original Stream Quality)",
                                                    color = textGray,
                                                    fontSize = 13.sp
                                                )
                                            } else {
                                                // Scrolls by itself, so a long rendition list stays
                                                // within the panel height.
                                                LazyColumn(
                                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    // Each row applies its own option. The Auto entry
                                                    // clears video overrides, and any other entry pins a
                                                    // track by its group index and track index.
                                                    items(videoTrackOptions) { opt ->
                                                        SettingOptionRow(
                                                            label = opt.label,
                                                            isSelected = opt.isSelected,
                                                            onClick = {
                                                                player?.let { p -> applyVideoTrack(p, opt) }
                                                            }
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    SettingsTab.AUDIO -> {
                                        Column {
                                            Text(
                                                text = "Available Audio Tracks",
                                                color = textWhite,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(8.dp))

                                            // Empty when the current tracks contain no audio
                                            // group, for example when there is no player.
                                            if (audioTrackOptions.isEmpty()) {
                                                Text(
                                                    text = "Default Audio Track (1 Track Available)",
                                                    color = textGray,
                                                    fontSize = 13.sp
                                                )
                                            } else {
                                                // The Auto row counts as selected when no audio
                                                // track reports itself as selected. Clicking it
                                                // drops every audio override and leaves the choice
                                                // to the player's track selector.
                                                SettingOptionRow(
                                                    label = "Auto (Default Audio)",
                                                    isSelected = audioTrackOptions.none { it.isSelected },
                                                    onClick = {
                                                        player?.let { p ->
                                                            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                                                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                                                .build()
                                                        }
                                                    }
                                                )
                                                Spacer(modifier = Modifier.height(8.dp))

                                                // With exactly one audio track, this hint is shown
                                                // above the list. The list still renders that track,
                                                // so it can be pinned.
                                                if (audioTrackOptions.size == 1) {
                                                    Text(
                                                        text = "Only 1 Audio Track Available for this Stream",
                                                        color = textMuted,
                                                        fontSize = 11.sp
                                                    )
                                                    Spacer(modifier = Modifier.height(4.dp))
                                                }

                                                // Fills the space left under the Auto row and the
                                                // optional hint, and scrolls on its own.
                                                LazyColumn(
                                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    // Clicking pins this exact track. It replaces any
                                                    // earlier audio override, because setOverrideForType
                                                    // keeps only one override per track type.
                                                    items(audioTrackOptions) { opt ->
                                                        SettingOptionRow(
                                                            label = opt.label,
                                                            isSelected = opt.isSelected,
                                                            onClick = {
                                                                player?.let { p -> applyAudioTrack(p, opt) }
                                                            }
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    SettingsTab.SUBTITLES -> {
                                        Column {
                                            Text(
                                                text = "Subtitle Options",
                                                color = textWhite,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(8.dp))

                                            // Live streams get only this notice. The Off row, the
                                            // search row and the track list are not composed at
                                            // all.
                                            if (isLive) {
                                                Text(
                                                    text = "Subtitles are not available for Live TV channels.",
                                                    color = textGray,
                                                    fontSize = 13.sp
                                                )
                                            } else {
                                                // The Off row counts as selected when no text track
                                                // is selected. Clicking it disables the text track
                                                // type but leaves any text override in place, so
                                                // choosing a track later re-enables the type and the
                                                // override applies again.
                                                SettingOptionRow(
                                                    label = "Subtitles Off",
                                                    isSelected = subtitleTrackOptions.none { it.isSelected },
                                                    onClick = {
                                                        player?.let { disableSubtitles(it) }
                                                    }
                                                )
                                                Spacer(modifier = Modifier.height(8.dp))

                                                // The search row appears only when the caller passes
                                                // a handler. It is never marked selected and does
                                                // not touch the player.
                                                if (onSearchSubtitles != null) {
                                                    SettingOptionRow(
                                                        label = "🔍 Search & Auto-Translate Subtitles",
                                                        isSelected = false,
                                                        onClick = onSearchSubtitles
                                                    )
                                                    Spacer(modifier = Modifier.height(8.dp))
                                                }
                                                // Choosing a language loads an external subtitle
                                                // in it, through the caller's handler.
                                                if (onSelectPreferredLanguage != null) {
                                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                                        items(SubtitleLanguage.entries) { language ->
                                                            Box(modifier = Modifier.width(140.dp)) {
                                                                SettingOptionRow(
                                                                    label = language.nativeName,
                                                                    isSelected = false,
                                                                    onClick = { onSelectPreferredLanguage(language) }
                                                                )
                                                            }
                                                        }
                                                    }
                                                    Spacer(modifier = Modifier.height(8.dp))
                                                }

                                                // This check runs after the Off and search rows, so
                                                // those rows stay usable even when the stream has no
                                                // text tracks.
                                                if (subtitleTrackOptions.isEmpty()) {
                                                    Text(
                                                        text = "No Subtitles Available for this Stream",
                                                        color = textGray,
                                                        fontSize = 13.sp
                                                    )
                                                } else {
                                                    Text(
                                                        text = "Available Embedded & External Subtitles",
                                                        color = textMuted,
                                                        fontSize = 11.sp,
                                                        fontWeight = FontWeight.Bold
                                                    )
                                                    Spacer(modifier = Modifier.height(4.dp))
                                                    LazyColumn(
                                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                                    ) {
                                                        // Clicking re-enables text tracks and pins this
                                                        // track by its group index and track index.
                                                        items(subtitleTrackOptions) { opt ->
                                                            SettingOptionRow(
                                                                label = opt.label,
                                                                isSelected = opt.isSelected,
                                                                onClick = {
                                                                    player?.let { p -> applySubtitleTrack(p, opt) }
                                                                }
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    SettingsTab.ASPECT_RATIO -> {
                                        Column {
                                            Text(
                                                text = "Aspect Ratio Modes",
                                                color = textWhite,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(8.dp))
                                            LazyColumn(
                                                verticalArrangement = Arrangement.spacedBy(6.dp)
                                            ) {
                                                // Lists every AspectRatioOption in declaration
                                                // order. The highlight comes from
                                                // currentAspectRatio, which the caller owns, so a
                                                // click shows as selected only after the caller
                                                // passes the new value back in.
                                                items(AspectRatioOption.entries) { ar ->
                                                    SettingOptionRow(
                                                        label = ar.labelEn,
                                                        isSelected = ar == currentAspectRatio,
                                                        onClick = {
                                                            onSelectAspectRatio(ar)
                                                        }
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    SettingsTab.SPEED -> {
                                        Column {
                                            Text(
                                                text = "Playback Speed",
                                                color = textWhite,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(8.dp))

                                            // Read during composition. The highlighted row needs
                                            // an exact float match, so a speed of 1.1 set
                                            // elsewhere highlights no row.
                                            val currentSpeed = player?.playbackParameters?.speed ?: 1.0f
                                            // Labels come from the float's string form, so 0.5f
                                            // shows as 0.5x and 1.0f shows as 1.0x.
                                            val speedOptions = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

                                            LazyColumn(
                                                verticalArrangement = Arrangement.spacedBy(6.dp)
                                            ) {
                                                // A click sets the speed directly on the player. No
                                                // callback reports it back to the caller.
                                                items(speedOptions) { speed ->
                                                    SettingOptionRow(
                                                        label = "${speed}x",
                                                        isSelected = currentSpeed == speed,
                                                        onClick = {
                                                            player?.setPlaybackSpeed(speed)
                                                        }
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    SettingsTab.STREAM_INFO -> {
                                        // Each row below reads one field of the current video
                                        // Format. A fixed text is shown when the player, the
                                        // format or the field is null.
                                        val videoFormat = player?.videoFormat
                                        Column(
                                            verticalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            Text(
                                                text = "Stream Diagnostics & Info",
                                                color = textWhite,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(4.dp))

                                            StreamInfoRow("Current Resolution", "${videoFormat?.width ?: 1920} x ${videoFormat?.height ?: 1080}")
                                            // frameRate is a float and is truncated to an int, so
                                            // 29.97 shows as 29 fps.
                                            StreamInfoRow("Frame Rate (FPS)", "${videoFormat?.frameRate?.toInt() ?: 30} fps")
                                            // bitrate is in bits per second. Zero, or the negative
                                            // value Media3 uses for an unset field, shows as Auto.
                                            // Example: 2,500,000 shows as 2500 kbps after integer
                                            // division.
                                            val bitrate = videoFormat?.bitrate ?: 0
                                            StreamInfoRow("Bitrate", if (bitrate > 0) "${bitrate / 1000} kbps" else "Auto")
                                            // sampleMimeType is a MIME string such as video/avc,
                                            // shown as it is.
                                            StreamInfoRow("Video Codec", videoFormat?.sampleMimeType ?: "H.264 / AAC")
                                            // Any case where isPlaying is not true, including a
                                            // paused player or a null player, shows the second
                                            // text.
                                            StreamInfoRow("Player State", if (player?.isPlaying == true) "Playing & Stable" else "Buffering...")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared option row for every tab. Selection shows as a red fill, a white border and a check icon.
 * Focus alone gives the red fill and bold text but keeps the dark border, which is what tells a
 * focused row apart from the chosen one.
 */
@Composable
private fun SettingOptionRow(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Each row has its own interaction source, so focus state is kept per row. The source is
    // passed to dpadClickable so that this row's focus events are collected here.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected || isFocused) netflixRed else surfaceDark)
            .border(1.dp, if (isSelected) textWhite else borderDark, RoundedCornerShape(8.dp))
            .dpadClickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = textWhite,
            fontSize = 13.sp,
            fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
        )
        // The check icon appears only on the selected row, never for focus alone.
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = textWhite
            )
        }
    }
}

/**
 * Two-column title and value line. SpaceBetween pushes the value to the right edge, and Top
 * alignment keeps both texts level if the value wraps.
 */
@Composable
private fun StreamInfoRow(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = title, color = textMuted, fontSize = 12.sp)
        Text(
            text = value,
            color = textWhite,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ── Helper Track Parsing Functions ──

@OptIn(UnstableApi::class)
private fun parseVideoTracks(tracks: Tracks): List<VideoTrackOption> {
    // The Auto entry always comes first. Its indexes are -1, but applyVideoTrack never uses them,
    // because it branches on isAuto before reading any index.
    val options = mutableListOf<VideoTrackOption>()
    options.add(
        VideoTrackOption(
            groupIndex = -1,
            trackIndex = -1,
            label = "Auto (Original Stream)",
            isAuto = true,
            isSelected = true
        )
    )

    // Walks every group and keeps the video ones. gIndex is the position in tracks.groups, the
    // same list the apply functions index into, so non-video groups are counted too. Example:
    // groups [audio, video] give the video tracks groupIndex 1.
    tracks.groups.forEachIndexed { gIndex, group ->
        if (group.type == C.TRACK_TYPE_VIDEO) {
            for (tIndex in 0 until group.length) {
                val format = group.getTrackFormat(tIndex)
                val height = format.height
                // Example: a height of 1080 and a frameRate of 29.97 give 1080p (29fps). A format
                // without a positive height gets Unknown Quality.
                val rawLabel = if (height > 0) {
                    "${height}p (${format.frameRate.toInt()}fps)"
                } else {
                    "Unknown Quality"
                }
                // Reflects the player's current selection, which drives the check mark in the row.
                val isSelected = group.isTrackSelected(tIndex)
                options.add(
                    VideoTrackOption(
                        groupIndex = gIndex,
                        trackIndex = tIndex,
                        label = rawLabel,
                        isAuto = false,
                        isSelected = isSelected
                    )
                )
            }
        }
    }
    // Order follows the player's group order and then track order, so rows appear in the order the
    // stream lists them.
    return options
}

@OptIn(UnstableApi::class)
private fun parseAudioTracks(tracks: Tracks): List<TrackItemOption> {
    // One option per track of every audio group, with no Auto entry. The dialog draws the Auto row
    // itself.
    val options = mutableListOf<TrackItemOption>()

    tracks.groups.forEachIndexed { gIndex, group ->
        if (group.type == C.TRACK_TYPE_AUDIO) {
            for (tIndex in 0 until group.length) {
                val format = group.getTrackFormat(tIndex)
                val rawLang = format.language
                // The language name is given in English; for example, the tag de gives German. A
                // tag that gives a blank display name falls back to the upper-cased raw tag, and
                // the catch does the same if the lookup throws. A track without a language is
                // named by its 1-based index within its own group.
                val langDisplay = if (rawLang.isNullOrBlank()) {
                    "Track ${tIndex + 1}"
                } else {
                    try {
                        Locale.forLanguageTag(rawLang).getDisplayLanguage(Locale.ENGLISH).ifBlank { rawLang.uppercase(Locale.ROOT) }
                    } catch (e: Exception) {
                        rawLang.uppercase(Locale.ROOT)
                    }
                }
                // channelCount is either a positive count or a negative value meaning unset. Only
                // positive counts are shown.
                val channels = if (format.channelCount > 0) "${format.channelCount} ch" else ""
                // Example: English with 2 channels gives English (2 ch). Without a channel count,
                // the template leaves a trailing space, and trim removes it, leaving English.
                val rawLabel = "$langDisplay ${if (channels.isNotBlank()) "($channels)" else ""}".trim()
                // Feeds the per-row check mark and also the Auto row, which is selected only when
                // every entry here is false.
                val isSelected = group.isTrackSelected(tIndex)

                options.add(
                    TrackItemOption(
                        groupIndex = gIndex,
                        trackIndex = tIndex,
                        label = rawLabel,
                        language = rawLang ?: "",
                        isSelected = isSelected
                    )
                )
            }
        }
    }
    return options
}

@OptIn(UnstableApi::class)
private fun parseSubtitleTracks(tracks: Tracks): List<TrackItemOption> {
    // Same walk as the audio parser, but over text groups and with no channel part in the label.
    val options = mutableListOf<TrackItemOption>()

    tracks.groups.forEachIndexed { gIndex, group ->
        if (group.type == C.TRACK_TYPE_TEXT) {
            for (tIndex in 0 until group.length) {
                val format = group.getTrackFormat(tIndex)
                val rawLang = format.language
                // Fallback numbering restarts in each group, so two groups with one unnamed track
                // each both show Subtitle 1.
                val langDisplay = if (rawLang.isNullOrBlank()) {
                    "Subtitle ${tIndex + 1}"
                } else {
                    try {
                        Locale.forLanguageTag(rawLang).getDisplayLanguage(Locale.ENGLISH).ifBlank { rawLang.uppercase(Locale.ROOT) }
                    } catch (e: Exception) {
                        rawLang.uppercase(Locale.ROOT)
                    }
                }
                // Feeds the per-row check mark and also the Off row, which is selected only when
                // every entry here is false.
                val isSelected = group.isTrackSelected(tIndex)

                options.add(
                    TrackItemOption(
                        groupIndex = gIndex,
                        trackIndex = tIndex,
                        label = langDisplay,
                        language = rawLang ?: "",
                        isSelected = isSelected
                    )
                )
            }
        }
    }
    return options
}

@OptIn(UnstableApi::class)
private fun applyVideoTrack(player: ExoPlayer, option: VideoTrackOption) {
    // Auto removes the video overrides and also any maximum or minimum video size limits, so
    // adaptive selection may choose any rendition.
    if (option.isAuto) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .clearVideoSizeConstraints()
            .build()
    } else {
        // Looks the group up again in the player's current tracks by groupIndex. The index must
        // still be in range and must point at the same group as when the options were parsed,
        // because the override is built from whatever group sits there now.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(
                TrackSelectionOverride(
                    player.currentTracks.groups[option.groupIndex].mediaTrackGroup,
                    option.trackIndex
                )
            )
            .build()
    }
}

@OptIn(UnstableApi::class)
private fun applyAudioTrack(player: ExoPlayer, option: TrackItemOption) {
    // Pins one audio track, replacing any earlier audio override. It does not change whether the
    // audio type is enabled or disabled.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(
            TrackSelectionOverride(
                player.currentTracks.groups[option.groupIndex].mediaTrackGroup,
                option.trackIndex
            )
        )
        .build()
}

@OptIn(UnstableApi::class)
private fun applySubtitleTrack(player: ExoPlayer, option: TrackItemOption) {
    // Clearing the disabled flag is needed because the Off row sets it, and an override on a
    // disabled type is not applied. Both changes go into one build, so the player receives a
    // single parameter update.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(
            TrackSelectionOverride(
                player.currentTracks.groups[option.groupIndex].mediaTrackGroup,
                option.trackIndex
            )
        )
        .build()
}

@OptIn(UnstableApi::class)
private fun disableSubtitles(player: ExoPlayer) {
    // Only marks the text type as disabled. Overrides stay in place, and applySubtitleTrack clears
    // the flag again.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
}
