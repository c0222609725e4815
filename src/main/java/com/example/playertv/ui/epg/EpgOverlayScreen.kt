/*
 * The programme guide over the player: each channel with the programme now on and the next one
 * from EpgRepository's cache. Picking a channel hands it to onSelect; the close button calls
 * onDismiss.
 */
package com.example.playertv.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.epg.EpgRepository
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.ui.theme.NetflixRed
import com.example.playertv.ui.theme.SurfaceDark
import com.example.playertv.ui.theme.SurfaceElevated
import com.example.playertv.ui.theme.TextGray
import com.example.playertv.ui.theme.TextWhite
import com.example.playertv.util.dpadClickable

@Composable
fun EpgOverlayScreen(
    visible: Boolean,
    currentChannel: TVChannel?,
    channels: List<TVChannel>,
    onSelect: (TVChannel) -> Unit,
    onDismiss: () -> Unit
) {
    if (!visible) return
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).padding(24.dp)) {
        Column(
            modifier = Modifier.fillMaxSize().background(SurfaceDark).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("EPG Guide", color = TextWhite, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { closeIcon() }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(channels) { channel ->
                    val now = EpgRepository.getCurrentProgram(channel.tvgId)
                    val next = EpgRepository.getNextProgram(channel.tvgId)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (channel.url == currentChannel?.url) NetflixRed else SurfaceElevated)
                            .dpadClickable { onSelect(channel) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text(channel.name, color = TextWhite, fontWeight = FontWeight.Bold)
                        Text("NOW: ${now?.title ?: "-"}", color = TextWhite, fontSize = 12.sp)
                        Text("NEXT: ${next?.title ?: "-"}", color = TextGray, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
