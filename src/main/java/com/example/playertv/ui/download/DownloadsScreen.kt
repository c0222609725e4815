/*
 * The DOWNLOADS page: AlinTvDownloadManager's list as downloadsFlow publishes it (the saved list
 * is loaded first), each download with its state and progress. Pause stops a running download,
 * Resume continues a paused or failed one, Delete removes it with its file, and Play hands a
 * finished one to onPlay as an item whose stream is the local file. Back goes to onBack.
 */
package com.example.playertv.ui.download

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.playertv.data.download.AlinTvDownloadManager
import com.example.playertv.data.download.DownloadItem
import com.example.playertv.data.download.DownloadState
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.ui.theme.DeepOceanCard
import com.example.playertv.ui.theme.TextGray
import com.example.playertv.ui.theme.TextWhite
import java.io.File

@Composable
fun DownloadsScreen(onBack: () -> Unit, onPlay: (SourcedIptvItem) -> Unit) {
    val context = LocalContext.current
    val downloads by remember { AlinTvDownloadManager.initialize(context); AlinTvDownloadManager.downloadsFlow }.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text("Downloads", color = TextWhite, style = MaterialTheme.typography.headlineSmall)
        }
        if (downloads.isEmpty()) Text("No downloads", color = TextGray)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(downloads, key = { it.id }) { item ->
                Row(
                    Modifier.fillMaxWidth().background(DeepOceanCard, RoundedCornerShape(10.dp)).padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(model = item.posterUrl, contentDescription = null, modifier = Modifier.size(40.dp, 60.dp))
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = TextWhite)
                        item.subtitle?.let { Text(it, color = TextGray) }
                        // A total is known once the server gave a length (HLS counts what it has).
                        val progress = if (item.totalBytes > 0) item.bytesDownloaded.toFloat() / item.totalBytes else 0f
                        Text("${item.state.name} · ${(progress * 100).toInt()}% · ${item.bytesDownloaded / 1024} KB", color = TextGray)
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        item.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                    when (item.state) {
                        DownloadState.DOWNLOADING -> IconButton(onClick = { AlinTvDownloadManager.pauseDownload(context, item.id) }, content = pauseIcon)
                        DownloadState.PAUSED, DownloadState.FAILED -> IconButton(onClick = { AlinTvDownloadManager.resumeDownload(context, item.id) }, content = resumeIcon)
                        DownloadState.COMPLETED -> TextButton(onClick = { onPlay(item.playable()) }) { Text("Play") }
                    }
                    IconButton(onClick = { AlinTvDownloadManager.deleteDownload(context, item.id) }, content = deleteIcon)
                }
            }
        }
    }
}

/** A finished download as the PLAYER page plays it: its local file, under its id, title and type. */
private fun DownloadItem.playable() = SourcedIptvItem(
    0L,
    IptvItem(id, title, Uri.fromFile(File(localFilePath.orEmpty())).toString(), posterUrl = posterUrl, contentType = IptvContentType.valueOf(contentType))
)
