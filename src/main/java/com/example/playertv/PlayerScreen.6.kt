/*
 * Supplies pieces of a player screen as small composables and click handlers, each taking the
 * screen's state as parameters. The composables read that state to choose icons, labels and tints.
 * The handlers change MutableState flags such as showSideMenu, showEpgOverlay, showSettings and
 * isFullscreenMode, or forward a channel to the optional onSelectChannel callback. Subtitle
 * handlers run applySubtitlePreference inside a coroutine launched on the given scope, and the
 * language handler stores the chosen language first. Toggling fullscreen also sets the hosting
 * Activity's requested orientation.
 */
package com.example.playertv

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.iptv.detectQuality
import com.example.playertv.ui.player.AspectRatioOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val PlayerRed = PlayerBlue                // ← mapped to blue
/**
 * Like PlayerRed, this takes its value from the blue palette, so every tint named red in this file
 * draws in PlayerBlueLight.
 */
private val PlayerRedLight: Color = PlayerBlueLight

private val PlayerWhite = Color.White

@Composable
private fun playerScreenLambda325Lambda324Lambda251Lambda250Lambda249Lambda240(
    languageCode: String,
    rowScope: RowScope,
) {
    Icon(Icons.Default.Subtitles, contentDescription = null, modifier = Modifier.size(18.dp), tint = PlayerRedLight)
    Spacer(Modifier.width(4.dp))
    // Only the exact code "ar" gets the Arabic label; any other value, including an empty string
    // or a regional code such as "ar-EG", falls back to English.
    Text(if (languageCode == "ar") "الترجمة والإعدادات" else "Subtitles & Tracks", color = PlayerWhite, fontSize = 12.sp)
}

private fun playerScreenLambda325Lambda324Lambda251Lambda250Lambda249Lambda248Lambda242Lambda241(
    onToggleFavorite: (String) -> Unit,
    currentChannel: TVChannel,
) {
    // Favorites are keyed by channel URL, the same key the favorite icon looks up in favoriteUrls,
    // so two channels sharing a URL toggle and display together.
    onToggleFavorite(currentChannel.url)
}

@Composable
private fun playerScreenLambda325Lambda324Lambda251Lambda250Lambda249Lambda248Lambda243(
    favoriteUrls: Set<String>,
    currentChannel: TVChannel,
) {
    // The filled heart shows only while favoriteUrls holds this channel's URL, otherwise the
    // outline; its tint comes from PlayerRed and so draws blue.
    Icon(
        if (favoriteUrls.contains(currentChannel.url)) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = null,
        tint = PlayerRed,
    )
}

@Composable
private fun playerScreenLambda325Lambda324Lambda251Lambda250Lambda249Lambda248Lambda244(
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

private fun playerScreenLambda325Lambda324Lambda251Lambda250Lambda249Lambda248Lambda246Lambda245(
    activity: Activity?,
    isFullscreenMode: MutableState<Boolean>,
) {
    // Passes the negation of playerScreenLambda128's current value to playerScreenLambda129, so
    // each click asks for the opposite fullscreen state.
    playerScreenLambda129(isFullscreenMode, !playerScreenLambda128(isFullscreenMode))
    activity?.apply {
        // The flag is read again after the toggle, so entering fullscreen requests sensor
        // landscape (either landscape side) and leaving it returns orientation to unspecified;
        // with a null activity this step is skipped.
        requestedOrientation = if (playerScreenLambda128(isFullscreenMode)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

@Composable
private fun playerScreenLambda325Lambda324Lambda251Lambda250Lambda249Lambda248Lambda247(
    isFullscreenMode: MutableState<Boolean>,
) {
    Icon(
        if (playerScreenLambda128(isFullscreenMode)) {
            Icons.Default.FullscreenExit
        } else {
            Icons.Default.Fullscreen
        },
        contentDescription = "Fullscreen",
        modifier = Modifier.size(24.dp),
        tint = PlayerWhite,
    )
}

private fun playerScreenLambda325Lambda324Lambda253Lambda252(
    onSelectChannel: ((TVChannel) -> Unit)?,
    showSideMenu: MutableState<Boolean>,
    ch: TVChannel,
) {
    // The side menu is closed before the channel is handed on, and it still closes when
    // onSelectChannel is null.
    playerScreenLambda90(showSideMenu, false)
    onSelectChannel?.invoke(ch)
}

private fun playerScreenLambda325Lambda324Lambda255Lambda254(showSideMenu: MutableState<Boolean>) {
            playerScreenLambda90(showSideMenu, false)
        }

private fun playerScreenLambda325Lambda324Lambda257Lambda256(
    onSelectChannel: ((TVChannel) -> Unit)?,
    ch: TVChannel,
) {
    // Unlike the side-menu handler, this selection leaves every flag as it is; a null callback
    // makes the click do nothing.
    onSelectChannel?.invoke(ch)
}

private fun playerScreenLambda325Lambda324Lambda259Lambda258(showEpgOverlay: MutableState<Boolean>) {
            playerScreenLambda93(showEpgOverlay, false)
        }

private fun playerScreenLambda325Lambda324Lambda261Lambda260(
    currentAspectRatioOption: MutableState<AspectRatioOption>,
    opt: AspectRatioOption,
) {
                            playerScreenLambda102(currentAspectRatioOption, opt)
                        }

private fun playerScreenLambda325Lambda324Lambda263Lambda262(
    scope: CoroutineScope,
    context: Context,
    streamUrl: String,
    channelName: String,
    exoPlayer: ExoPlayer,
) {
            // No language is passed here, so applySubtitlePreference runs with its fourth
            // parameter at its default.
            scope.launch { exoPlayer.applySubtitlePreference(context, streamUrl, channelName) }
        }

private fun playerScreenLambda325Lambda324Lambda265Lambda264(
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
                    scope.launch { exoPlayer.applySubtitlePreference(context, streamUrl, channelName, lang) }
                }

private fun playerScreenLambda325Lambda324Lambda267Lambda266(showVideoSettingsDialog: MutableState<Boolean>) {
            playerScreenLambda96(showVideoSettingsDialog, false)
        }

private fun playerScreenLambda325Lambda324Lambda269Lambda268(showSettings: MutableState<Boolean>) {
            playerScreenLambda63(showSettings, false)
        }

@Composable
private fun playerScreenLambda325Lambda324Lambda274(t: (String) -> String) {
    // The title comes from the t lookup with key "player_settings", so its language follows that
    // translator rather than the "ar" check used for the subtitles label.
    Text(
        t("player_settings"),
        color = PlayerWhite,
    )
}
