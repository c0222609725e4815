/*
 * MainActivity's FREE_TV page in its plainest form: the built-in free catalogue as
 * loadFreeTvChannels fills it (the cached list first, then the refreshed one), grouped by country
 * (CountryGroup) or by category, without the channels whose stream failed (PlayerErrorListener
 * disables them) or whose playlist is switched off. Choosing a channel runs the Start.io ad first
 * and then plays the channel on the PLAYER page. The other views hold the live-subscription list,
 * the public VOD defaults (played as movies and episodes) and the per-playlist switches.
 */
package com.example.playertv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.playertv.ads.StartIoAdManager
import com.example.playertv.data.iptv.FreeTvRepository
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.util.dpadClickable
import kotlinx.coroutines.launch

private enum class FreeTvView(val label: String) {
    COUNTRIES("By country"), CATEGORIES("By category"), SUBSCRIPTION("Live TV Subscription"), VOD("Public VOD"), PLAYLISTS("Playlists")
}

@Composable
internal fun FreeTvPage(main: MainActivity) {
    val context = LocalContext.current
    val channels = remember { mutableStateOf<List<TVChannel>>(emptyList()) }
    var subscription by remember { mutableStateOf<List<TVChannel>>(emptyList()) }
    var publicVod by remember { mutableStateOf<Pair<List<SourcedIptvItem>, List<SourcedIptvItem>>>(emptyList<SourcedIptvItem>() to emptyList()) }
    var view by remember { mutableStateOf(FreeTvView.COUNTRIES) }
    // Bumped by a playlist switch, so the enabled playlists are read again.
    var switched by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        launch { subscription = FreeTvRepository.readLiveSubscriptionCache(context) }
        launch { publicVod = FreeTvRepository.loadDefaultPublicVod(context) }
        loadFreeTvChannels(context, channels)
    }
    val visible = remember(channels.value, switched) {
        val disabled = FreeTvRepository.getDisabledChannelUrls(context)
        channels.value.filter { it.url !in disabled && FreeTvRepository.isSourceEnabled(context, it.sourceId) }
    }
    val playFree = { channel: TVChannel, list: List<TVChannel> ->
        StartIoAdManager.showFreeTvChannelPlayAd(context) { main.playChannel(channel, list) }
    }
    Column {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FreeTvView.entries.forEach { FilterChip(selected = view == it, onClick = { view = it }, label = { Text(it.label) }) }
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            fun channelSections(sections: List<Pair<String, List<TVChannel>>>, play: (TVChannel, List<TVChannel>) -> Unit) =
                sections.forEach { (title, inSection) ->
                    item { FreeTvHeader(title) }
                    items(inSection) { channel -> FreeTvRow(channel.name, channel.logo) { play(channel, inSection) } }
                }
            when (view) {
                FreeTvView.COUNTRIES -> channelSections(
                    visible.groupBy { FreeTvRepository.normalizeCountryInfo(it.country, it.groupTitle) }
                        .map { (country, list) ->
                            val (code, name) = country
                            CountryGroup(CountryInfo(code.lowercase(), name, code.takeIf { it != "UNKNOWN" }, FreeTvRepository.countryCodeToEmoji(code)), list)
                        }
                        .sortedBy { it.info.name }
                        .map { "${it.info.flag} ${it.info.name}" to it.channels },
                    playFree
                )
                FreeTvView.CATEGORIES -> channelSections(visible.groupBy { it.categoryName ?: "General" }.toList().sortedBy { it.first }, playFree)
                FreeTvView.SUBSCRIPTION -> channelSections(listOf("Live TV Subscription" to subscription), main::playChannel)
                FreeTvView.VOD -> listOf("Movies" to publicVod.first, "Series" to publicVod.second).forEach { (title, vod) ->
                    item { FreeTvHeader(title) }
                    items(vod) { FreeTvRow(it.item.name, it.item.posterUrl) { main.playItem(it) } }
                }
                FreeTvView.PLAYLISTS -> items((channels.value.map { it.sourceId to it.playlistName.orEmpty() } + FreeTvRepository.FREE_PLAYLISTS.map { it.id to it.name }).distinctBy { it.first }) { (id, name) ->
                    val enabled = remember(switched) { FreeTvRepository.isSourceEnabled(context, id) }
                    Row(
                        Modifier.fillMaxWidth().toggleable(enabled) { FreeTvRepository.setSourceEnabled(context, id, it); switched++ }.padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                        Switch(checked = enabled, onCheckedChange = null)
                    }
                }
            }
        }
    }
}

@Composable
private fun FreeTvHeader(title: String) =
    Text(title, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)

@Composable
private fun FreeTvRow(name: String, logo: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().dpadClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(40.dp))
        Text(name, color = MaterialTheme.colorScheme.onBackground)
    }
}
