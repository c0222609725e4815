/*
 * The side channel list of the player: a search field, the tabs of SideTab (all, favourites,
 * recents, and channels by category or by country with a sub filter), and the channels that match.
 * Picking a channel hands it to onSelect; the close button calls onDismiss.
 */
package com.example.playertv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.ui.theme.NetflixRed
import com.example.playertv.ui.theme.SurfaceDark
import com.example.playertv.ui.theme.SurfaceElevated
import com.example.playertv.ui.theme.TextWhite
import com.example.playertv.util.dpadClickable

@Composable
fun SideChannelMenu(
    visible: Boolean,
    channels: List<TVChannel>,
    currentUrl: String,
    favoriteUrls: Set<String>,
    recentChannels: List<TVChannel>,
    onSelect: (TVChannel) -> Unit,
    onDismiss: () -> Unit
) {
    if (!visible) return
    val selectedTab = remember { mutableStateOf(SideTab.ALL) }
    val selectedSubFilter = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val subFilterOf: (TVChannel) -> String? = { channel ->
        if (selectedTab.value == SideTab.COUNTRIES) channel.country else channel.categoryName ?: channel.groupTitle
    }
    val tabChannels = when (selectedTab.value) {
        SideTab.ALL -> channels
        SideTab.FAVORITES -> channels.filter { it.url in favoriteUrls }
        SideTab.RECENTS -> recentChannels
        SideTab.CATEGORIES, SideTab.COUNTRIES -> channels.filter { !subFilterOf(it).isNullOrBlank() }
    }
    val subFilters = if (selectedTab.value == SideTab.CATEGORIES || selectedTab.value == SideTab.COUNTRIES) {
        tabChannels.mapNotNull(subFilterOf).distinct()
    } else emptyList()
    val shown = tabChannels.filter { channel ->
        (selectedSubFilter.value == null || subFilterOf(channel) == selectedSubFilter.value) &&
            channel.name.contains(query.value.trim(), ignoreCase = true)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.width(340.dp).fillMaxHeight().background(SurfaceDark).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Channels", color = TextWhite, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { sideMenuCloseIcon() }
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = searchPlaceholder,
                leadingIcon = searchLeadingIcon
            )
            val tabs = SideTab.entries
            val tabItem = SideTabItemContent(tabs, selectedTab, selectedSubFilter)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(tabs) { index, _ -> tabItem(this, index) }
            }
            if (subFilters.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(subFilters) { sub ->
                        Text(
                            sub,
                            color = TextWhite,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .background(if (sub == selectedSubFilter.value) NetflixRed else SurfaceElevated)
                                .dpadClickable(onClick = SubFilterClickAction(sub, selectedSubFilter))
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(shown) { channel ->
                    Text(
                        channel.name,
                        color = TextWhite,
                        fontWeight = if (channel.url == currentUrl) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (channel.url == currentUrl) NetflixRed else SurfaceElevated)
                            .dpadClickable(onClick = ChannelClickAction(onSelect, channel))
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}
