/*
 * Renders a TV series detail screen driven by D-pad focus: a header with a back button and the
 * series name, then either a status message or a season picker followed by that season's episodes.
 * SeriesDetailsContent holds the only local state, the selected season number, and picks what to
 * show from the loading flag, the error text and the details in a fixed priority. Each episode is
 * drawn by EpisodeRow, and every status case (loading, error, empty season, no details) goes
 * through SeriesMessage. Navigation and playback leave the screen only through the onBack and
 * onPlayEpisode callbacks, and all visible strings come from seriesText and seasonText keyed by
 * languageCode.
 */
package com.example.playertv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvSeriesDetails
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.util.dpadClickable

/**
 * These colors are private to this file; focused elements switch from SeriesCard to SeriesElevated
 * and from SeriesBorder to SeriesRed, so changing them changes the focus look across the whole
 * screen.
 */
private val SeriesBackground = Color(0xFF070E1B)

private val SeriesCard = Color(0xFF0E1A2E)

private val SeriesElevated = Color(0xFF13233D)

private val SeriesRed = Color(0xFF1B60F5)

private val SeriesWhite = Color(0xFFF0F4F8)

private val SeriesBorder = Color(0x3300A8FF)

/**
 * Lays out the whole screen; the caller owns the loading flag, the error and the details, while
 * the season choice is kept here.
 */
@Composable
private fun SeriesDetailsContent(
    details: IptvSeriesDetails?,
    isLoading: Boolean,
    error: String,
    onBack: () -> Unit,
    onPlayEpisode: (IptvEpisode) -> Unit,
    favoriteKeys: Set<String> = emptySet(),
    onToggleFavorite: (SourcedIptvItem) -> Unit = {},
    languageCode: String
) {
    // Keyed on seriesId, so opening another series discards the old choice, and details arriving
    // after loading change the key from null to the id, recomputing the start value from the
    // loaded seasons: the seasonNumber of the first season in the list as given, not sorted, or 1
    // when there is none.
    var selectedSeason by remember(details?.seriesId) {
        mutableIntStateOf(details?.seasons?.firstOrNull()?.seasonNumber ?: 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SeriesBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same interaction source goes to dpadClickable and to collectIsFocusedAsState, so
            // D-pad focus drives the color, border and scale below; remember keeps it across
            // recompositions.
            val backInteraction = remember { MutableInteractionSource() }
            val backFocused by backInteraction.collectIsFocusedAsState()
            Surface(
                color = if (backFocused) SeriesElevated else SeriesCard,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(
                    if (backFocused) 2.dp else 1.dp,
                    if (backFocused) SeriesRed else SeriesBorder
                ),
                modifier = Modifier
                    .graphicsLayer {
                        // Slightly enlarge the back button while it has focus
                        val scale = if (backFocused) 1.06f else 1f
                        scaleX = scale
                        scaleY = scale
                    }
                    .dpadClickable(
                        interactionSource = backInteraction,
                        onClick = onBack
                    )
            ) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = seriesText("back", languageCode),
                    tint = SeriesWhite,
                    modifier = Modifier
                        .padding(10.dp)
                        .size(20.dp)
                )
            }
            Spacer(Modifier.width(14.dp))
            // While details is null, for example during loading, the generic details label is
            // shown; long names are cut to one line with an ellipsis.
            Text(
                text = details?.name ?: seriesText("details", languageCode),
                color = SeriesWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Branches are checked in order: loading wins over an error and an error wins over
        // details, so with isLoading true and a non-blank error the spinner still shows.
        // weight(1f) gives the message the height left under the header.
        if (isLoading) {
            SeriesMessage(seriesText("loading_episodes", languageCode), seriesText("fetching", languageCode), loading = true, modifier = Modifier.weight(1f))
        } else if (error.isNotBlank()) {
            SeriesMessage(seriesText("episodes_error", languageCode), error, modifier = Modifier.weight(1f))
        } else if (details != null) {
            // Seasons are sorted by number for both the picker and the lookup; if selectedSeason
            // matches none of them, for example after the seasons change under the same seriesId,
            // the first sorted season is shown instead.
            val seasons = details.seasons.sortedBy { it.seasonNumber }
            val season = seasons.find { it.seasonNumber == selectedSeason } ?: seasons.firstOrNull()
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(bottom = 30.dp)
            ) {
                item {
                    // Clicking a season only sets selectedSeason; the recomposition then
                    // recomputes season and swaps the episode items below. Each label is built
                    // from the season number.
                    MovieHorizontalSection(
                        title = null,
                        items = seasons,
                        poster = { posterPainter(null).load() },
                        onItemClick = { selectedSeason = it.seasonNumber },
                        favoriteKeys = emptySet(),
                        onToggleFavorite = {},
                        seed = details.seriesId,
                        titleSelector = { seasonText("label", languageCode, it.seasonNumber) }
                    )
                }
                // season is null only when the series has no seasons at all, because the lookup
                // falls back to the first one.
                if (season == null) {
                    item {
                        SeriesMessage(
                            seasonText("no_episodes", languageCode),
                            seriesText("empty_season", languageCode),
                            loading = false,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                } else {
                    // Items are keyed by episode id, so ids must be unique within a season;
                    // LazyColumn rejects duplicate keys at runtime.
                    items(season.episodes, key = { it.id }) { episode ->
                        val episodeNumber = episode.episodeNumber
                        // A blank title becomes a numbered label, e.g. episode 3 with an empty
                        // title is shown as seasonText("episode_label", languageCode, 3); a blank
                        // plot likewise falls back to a default subtitle.
                        val episodeTitle = episode.title.ifBlank { seasonText("episode_label", languageCode, episodeNumber) }
                        // onClick captures this episode, so onPlayEpisode receives exactly the
                        // item that was clicked.
                        EpisodeRow(
                            episodeNumber = episodeNumber,
                            title = episodeTitle,
                            subtitle = episode.plot.ifBlank { seriesText("subtitle_default", languageCode) },
                            onClick = { onPlayEpisode(episode) },
                            isFavorite = false,
                            onToggleFavorite = {},
                            languageCode = languageCode
                        )
                    }
                }
            }
        } else {
            // Reached only when not loading, the error is blank and details is null.
            SeriesMessage(seriesText("no_details", languageCode), seriesText("no_details_message", languageCode), modifier = Modifier.weight(1f))
        }
    }
}

/**
 * One focusable row per episode: the whole Surface is the D-pad click target that runs onClick,
 * while the star button inside has its own click handler.
 */
@Composable
private fun EpisodeRow(
    episodeNumber: Int,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    languageCode: String
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .dpadClickable(
                enabled = true,
                interactionSource = interactionSource,
                onClick = onClick
            ),
        shape = RoundedCornerShape(14.dp),
        color = SeriesBackground,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The star icon follows isFavorite: filled with a fixed highlight tint when set,
            // outlined and dimmed otherwise.
            MinimalSourceButton(
                selected = isFavorite,
                accessibilityLabel = seriesText("favorite", languageCode),
                onClick = onToggleFavorite
            ) {
                Icon(
                    if (isFavorite) Icons.Default.Star else Icons.Default.StarOutline,
                    contentDescription = null,
                    tint = if (isFavorite) Color(0xFFFFD54F) else Color.White.copy(alpha = 0.52f),
                    modifier = Modifier.size(16.dp)
                )
            }

            // The seed joins number and title, e.g. episode 4 titled "Pilot" gives "4 Pilot", and
            // paletteIndex is the episode number, so the placeholder inputs differ per episode; no
            // image URL is passed.
            TokenImagePlaceholder(
                title = "E",
                route = "episode",
                seed = "$episodeNumber $title",
                modifier = Modifier.size(width = 42.dp, height = 60.dp),
                cornerRadius = 8.dp,
                textSize = 17.sp,
                imageUrl = null,
                paletteIndex = episodeNumber
            )

            // weight(1f) gives the text block the space left after the star and the placeholder,
            // so title and subtitle ellipsize instead of widening the row.
            Row(
                modifier = Modifier
                    .weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Badge(9)

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = title,
                        color = SeriesWhite,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = subtitle,
                        color = Color.White.copy(alpha = 0.52f),
                        fontSize = 12.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Centered title and message used for every state that is not a list; the caller's modifier is
 * applied before fillMaxSize, so a weight from the parent Column sets the available height.
 */
@Composable
private fun SeriesMessage(
    title: String,
    message: String,
    loading: Boolean = false,
    modifier: Modifier
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner appears only while loading, above the title with a 14dp gap.
        if (loading) {
            CircularProgressIndicator(color = SeriesRed)
            Spacer(Modifier.height(14.dp))
        }
        Text(title, color = SeriesWhite, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        // Message text, such as an error, is limited to two centered lines and ellipsized beyond
        // that.
        Text(
            text = message,
            color = Color.White.copy(alpha = 0.62f),
            fontSize = 13.sp,
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 8.dp),
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
