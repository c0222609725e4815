/*
 * The episode download of the series screen: the "⋯" button of an episode row (SeriesEpisodeRow
 * shows it after the episode's text column) and the helper that starts the download and confirms
 * it with a toast.
 */
package com.example.playertv

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.example.playertv.data.download.AlinTvDownloadManager
import com.example.playertv.data.iptv.IptvEpisode
import java.util.Locale

/** Shown only for a playable episode; episodeImage is the row's resolved thumbnail. */
@Composable
internal fun SeriesEpisodeDownloadButton(episode: IptvEpisode, episodeImage: String?) {
    if (episode.streamUrl.isNotBlank()) {
        // The context read inside the Column is scoped to that block, so the row reads it
        // again here.
        val context = LocalContext.current
        // Passes the resolved image, which may still be null, along with the episode.
        IconButton(onClick = { seriesEpisodeRowDownload(context, episode, episodeImage) }) {
            Text("⋯", color = SeriesGray, fontSize = 18.sp)
        }
    }
}

internal fun seriesEpisodeRowDownload(
    context: Context,
    episode: IptvEpisode,
    episodeImage: String?,
) {
    // The id depends only on the episode id and number, so episode id 42, number 3 always yields
    // "series_42_e3", and repeated requests for one episode reuse the same id.
    AlinTvDownloadManager.startDownload(
        context = context,
        id = "series_${episode.id}_e${episode.episodeNumber}",
        title = episode.title,
        subtitle = "Episode ${episode.episodeNumber}",
        posterUrl = episodeImage,
        streamUrl = episode.streamUrl,
        contentType = "SERIES",
    )
    // The language here comes from the device default locale, not from a language code like the
    // resume label uses. The toast appears once `startDownload` returns, so it confirms the
    // request rather than a finished download.
    Toast
        .makeText(
            context,
            if (Locale
                    .getDefault()
                    .language ==
                "ar"
            ) {
                "جاري بدء تنزيل الحلقة..."
            } else {
                "Starting episode download..."
            },
            Toast.LENGTH_SHORT,
        ).show()
}
