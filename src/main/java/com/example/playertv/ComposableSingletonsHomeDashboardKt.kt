/*
 * Holds composable lambdas, each wrapped once with composableLambdaInstance so every caller shares
 * one instance instead of building a new lambda on each recomposition. The icon slots draw a white
 * play or close glyph. The banner slot receives a ColumnScope and fills its card with a cropped
 * drawable. The last two slots render a whole HomeDashboard with empty lists and no-op callbacks.
 * Each instance pairs a fixed integer key with false for the tracked flag, which fits because none
 * of these lambdas capture values that change.
 */
package com.example.playertv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.playertv.data.iptv.SourcedIptvItem

/*
 * Shared composable lambdas used by the home dashboard, created once and reused.
 */

object ComposableSingletonsHomeDashboardKt {
    /**
     * Centres a 20 dp white play arrow in a Box; the null contentDescription makes accessibility
     * services treat it as decoration.
     */
    internal val liveTvHeader = composableLambdaInstance(
        1981442807,
        false,
        @Composable { Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }})

    /**
     * Same layout as the header icon but drawn at 22 dp, so the continue card shows a slightly
     * larger glyph.
     */
    internal val cardContinueIcon = composableLambdaInstance(
        -676928988,
        false,
        @Composable { Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }})

    /**
     * Unlike the play icons, this close glyph has no Box and does carry a description, so it is
     * announced when focused; the 14 dp size is placed by whatever layout hosts it.
     */
    internal val removeIcon = composableLambdaInstance(
        -1463833030,
        false,
        @Composable { Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove from history",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )})

    // Card content: receives the card's ColumnScope. A plain composable lambda, as the compiler
    // wraps a composable lambda inside composableLambdaInstance again, and that double wrapper can
    // only be called without parameters.
    internal val alinHeroCinemaBanner: @Composable (ColumnScope) -> Unit =
        { _: ColumnScope -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // ContentScale.Crop scales the drawable to cover the whole card and trims the
            // overflow, so it never letterboxes; because both the Box and the Image fill max size,
            // the TopStart alignment does not shift it.
            Image(
                painter = painterResource(id = R.drawable.alin_hero_cinema),
                contentDescription = "ALIN TV Cinematic Promo",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }}

    internal val liveChannels = composableLambdaInstance(
        520387101,
        false,
        @Composable {
            // The leading positional arguments are 100, 500, 200, two empty strings and false; the
            // named flags turn shortcuts and enhancement off. Both item lists are empty, so the
            // dashboard draws with no entries, and every callback ignores its event.
            HomeDashboard(
                100,
                500,
                200,
                "",
                "",
                false,
                isShortcutsOn = false,
                showEnhancement = false,
                liveTvItems = emptyList<SourcedIptvItem>(),
                tmdbItems = emptyList<SourcedIptvItem>(),
                onProfileShortcutClick = { },
                onManageHistoryClick = { },
                onSwitchClick = { },
                onNewProfileClick = { },
                onScrollToTop = { }
            )
        }
    )

    internal val alinTvLineupsHeader = composableLambdaInstance(
        386681865,
        false,
        @Composable {
            // Passes exactly the same arguments as liveChannels, so both slots render an
            // identical dashboard.
            HomeDashboard(
                100,
                500,
                200,
                "",
                "",
                false,
                isShortcutsOn = false,
                showEnhancement = false,
                liveTvItems = emptyList<SourcedIptvItem>(),
                tmdbItems = emptyList<SourcedIptvItem>(),
                onProfileShortcutClick = { },
                onManageHistoryClick = { },
                onSwitchClick = { },
                onNewProfileClick = { },
                onScrollToTop = { }
            )
        }
    )
}
