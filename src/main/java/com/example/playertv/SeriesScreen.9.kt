/*
 * Provides the building blocks of a series screen's lazy list: a row of season tabs, a localized
 * episodes header, an empty-episodes message and a key for episode items. Season tabs share one
 * MutableIntState owned by the caller, and clicking a tab writes that season's id into it.
 */
package com.example.playertv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.iptv.IptvEpisode
import com.example.playertv.data.iptv.IptvSeason

private val SeriesWhite = Color(0xFFF0F4F8)

/**
 * A tab is selected when its id equals currentSeason's id, so a null currentSeason leaves every
 * tab unselected.
 */
private fun LazyListScope.seasonItems(
    seasons: List<IptvSeason>,
    currentSeason: IptvSeason?,
    selectedSeason: MutableIntState,
    languageCode: String
) {
    // Items are keyed by season id, so ids must be unique within seasons or the lazy list rejects
    // the duplicate key.
    items(
        items = seasons,
        key = { it.id }
    ) { season ->
        val selected = season.id == currentSeason?.id
        SeasonTab(
            label = season.displayName(languageCode),
            selected = selected,
            onClick = { selectedSeason.intValue = season.id },
            modifier = Modifier.padding(horizontal = 5.dp)
        )
    }
}

@Composable
private fun LazyItemScope.episodesHeader(languageCode: String) {
    Text(
        text = seriesText("episodes", languageCode),
        modifier = Modifier.padding(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 12.dp),
        color = SeriesWhite,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
}

@Composable
private fun LazyItemScope.noEpisodesMessage(languageCode: String) {
    SeriesMessage(
        title = seriesText("no_episodes", languageCode),
        message = seriesText("no_episodes_message", languageCode),
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
    )
}

/**
 * Combines season number and episode id, so season 2, id 15 gives "2_15", and equal ids in
 * different seasons still get distinct keys.
 */
private fun IptvEpisode.stableKey(): String = "${seasonNumber}_$id"
