/*
 * Renders the detail screen for one series, showing either a loading spinner or the full layout.
 * The full layout has a top bar with a back button and a favorite star, and below it a scrolling
 * column. That column holds a hero header, a season count, season tabs and the episode cards of
 * the chosen season. Favorite status is read from a flow on an identity built from the playlist
 * entry and the item. The chosen season is local state that goes back to the first tab whenever a
 * new seasons list arrives. Playing, toggling a favorite and going back are all passed to the
 * caller's callbacks, and the screen changes no data itself.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvSeason
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.SourcedIptvItem

/**
 * Main text color for headings and the spinner; it is internal so other files can use it, while
 * the gray below stays private to this file.
 */
internal val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)

/**
 * The details may be null and are passed to the hero as they are. The seasons list drives both the
 * tabs and the episode list.
 */
@Composable
internal fun SeriesDetailsContent(
    details: IptvSeriesDetails?,
    seasons: List<IptvSeason>,
    isLoading: Boolean,
    seriesItem: SourcedIptvItem,
    entry: IptvPlaylistEntry,
    onPlayEpisode: (IptvEpisode) -> Unit,
    onToggleFavorite: (IptvSeries) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val appLanguage = LocalAppLanguage.current
    // This is keyed only on seriesItem, so a new entry with the same item keeps the old identity.
    val identity = remember(seriesItem) {
        buildSeriesIdentity(entry = entry, item = seriesItem)
    }
    // This starts as false until the flow emits, so the star can show as not favorite for a moment
    // even when it is saved.
    val isFavorite by identity.saved.observeIsSeriesSaved().collectAsStateWithLifecycle(initialValue = false)

    // While loading, the whole screen is the spinner and label. The top bar is not shown, so back
    // cannot be reached through this UI.
    if (isLoading) {
        Box(
            modifier = modifier.background(IptvBg),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = SeriesWhite)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = seriesText("loading", appLanguage),
                    color = SeriesGray,
                    fontSize = 14.sp
                )
            }
        }
    } else {
        // Keying on seasons resets the tab to index 0 when a different list instance arrives, so
        // an old index cannot point past a shorter new list.
        var selectedSeason by remember(seasons) { mutableIntStateOf(0) }
        // The scroll state is not keyed on the season, so switching tabs keeps the current scroll
        // position.
        val lazyListState = rememberLazyListState()
        // This clamps the index before the lookup, so with 3 seasons an index of 5 becomes 2. With
        // no seasons, lastIndex is -1, and coerceAtLeast(0) turns the range into 0..0, because
        // coerceIn throws when its minimum is above its maximum. getOrNull then returns null.
        val currentSeason = seasons.getOrNull(selectedSeason.coerceIn(0, seasons.lastIndex.coerceAtLeast(0)))

        Column(
            modifier = modifier.background(IptvBg)
        ) {
            // Top bar with back button and favorite
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The interaction source is remembered so the focus state it collects survives
                // recomposition; that focus state drives the scale below.
                val backInteractionSource = remember { MutableInteractionSource() }
                val isBackFocused by backInteractionSource.collectIsFocusedAsState()
                // Back button grows slightly while focused
                Surface(
                    onClick = onBack,
                    modifier = Modifier.graphicsLayer {
                        // The scale is applied in the graphics layer, so the button looks larger
                        // but its layout size stays the same and its neighbors do not move.
                        scaleX = if (isBackFocused) 1.05f else 1f
                        scaleY = if (isBackFocused) 1.05f else 1f
                    },
                    shape = RoundedCornerShape(8.dp),
                    color = IptvSurface2,
                    interactionSource = backInteractionSource
                ) {
                    Text(
                        text = seriesText("back", appLanguage),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                        color = SeriesWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // This weighted spacer takes up the free width and pushes the favorite button to
                // the right edge.
                Spacer(Modifier.weight(1f))

                // The click only reports the series to the caller. The star changes only when the
                // observed saved flow emits a new value.
                AccentFocusCard(
                    shape = RoundedCornerShape(8.dp),
                    onClick = { onToggleFavorite(seriesItem.series) },
                    gradient = listOf(IptvSurface2, IptvSurface),
                    borderColor = IptvBorder,
                    modifier = Modifier.size(44.dp)
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        FavoriteStarIcon(
                            favorite = isFavorite,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }

            LazyColumn(
                state = lazyListState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 32.dp)
            ) {
                // Series info header
                item {
                    // This flattens every season in list order and picks the first episode whose
                    // stream URL is not blank. If there is none, the hero gets null. The lambda is
                    // remembered on the callback and the episode, so its identity stays the same
                    // across recompositions.
                    SeriesDetailsHero(
                        details = details,
                        languageCode = appLanguage,
                        onPlayFirstEpisode = seasons.flatMap { it.episodes }
                            .firstOrNull { it.streamUrl.isNotBlank() }
                            ?.let { firstPlayableEpisode ->
                                remember(onPlayEpisode, firstPlayableEpisode) {
                                    { onPlayEpisode(firstPlayableEpisode) }
                                }
                            }
                    )
                }

                // Season info row
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = seriesText("seasons", appLanguage),
                            color = SeriesWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp
                        )
                        Spacer(Modifier.weight(1f))
                        // The count comes from seasons.size, so it still shows when the list is
                        // empty and the tabs are hidden.
                        Text(
                            text = seriesCountText(seasons.size, appLanguage, "seasons"),
                            color = SeriesGray,
                            fontSize = 11.sp
                        )
                    }
                }

                // Season selector (tabs)
                if (seasons.isNotEmpty()) {
                    // The tab row is added only when there is at least one season.
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Tabs compare their index with the raw selectedSeason, and a click
                            // stores that index, which the clamp above then bounds.
                            itemsIndexed(seasons) { index, season ->
                                val isSelected = index == selectedSeason
                                AccentFocusCard(
                                    shape = RoundedCornerShape(8.dp),
                                    onClick = { selectedSeason = index },
                                    gradient = if (isSelected) {
                                        listOf(IptvAccent, IptvAccentDeep)
                                    } else {
                                        listOf(IptvSurface2, IptvSurface)
                                    },
                                    borderColor = if (isSelected) IptvAccent else IptvBorder
                                ) {
                                    Text(
                                        text = season.displayName,
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                        color = if (isSelected) Color.White else SeriesGray,
                                        fontSize = 12.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                }

                // Episodes header
                item {
                    // This header is always shown, followed by either the episode cards or the
                    // empty message.
                    Text(
                        text = seriesText("episodes", appLanguage),
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                        color = SeriesWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp
                    )
                }

                // Episodes for selected season
                if (currentSeason != null && currentSeason.episodes.isNotEmpty()) {
                    // Episodes are sorted by stream URL as text, not by any episode number, so
                    // "…/10" comes before "…/2". The stream URL is also the item key, so URLs must
                    // be unique within a season, because LazyColumn rejects duplicate keys.
                    items(
                        items = currentSeason.episodes.sortedBy { it.streamUrl },
                        key = { it.streamUrl }
                    ) { episode ->
                        EpisodeCard(
                            episode = episode,
                            languageCode = appLanguage,
                            onPlay = { onPlayEpisode(episode) }
                        )
                    }
                } else {
                    // Shown when the selected season has no episodes
                    item {
                        // This also shows when there are no seasons at all, because currentSeason
                        // is null in that case.
                        Text(
                            text = seriesText("no_episodes", appLanguage),
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                            color = SeriesGray,
                            fontSize = 13.sp
                        )
                    }
                }

            }
        }
    }
}
