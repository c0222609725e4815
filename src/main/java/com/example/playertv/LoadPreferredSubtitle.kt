/*
 * Finds subtitles for the current stream in the user's preferred language and attaches the first
 * candidate that downloads to the playing media item. It then reports the result in a toast. Text
 * tracks are re-enabled with that language preferred whether or not anything was found.
 */
package com.example.playertv

import android.content.Context
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.data.repository.SubtitlesRepository

suspend fun loadPreferredSubtitle(context: Context, streamUrl: String, channelName: String, exoPlayer: ExoPlayer) {
    val prefLang = SubtitleManager.getPreferredLanguage(context)
    val repo = SubtitlesRepository.getInstance(context)
    val foundSubs = repo.searchMovieAndSeriesSubtitles(streamUrl, channelName, prefLang, false)
    var appliedSub: ExternalSubtitle? = null

    for (candidate in foundSubs) {
        // A null download skips to the next candidate. With no candidates, appliedSub stays null
        // and the not-found toast shows.
        val subtitle = repo.downloadAndCacheSubtitle(candidate.url, prefLang)
        if (subtitle != null) {
            appliedSub = subtitle
            break
        }
    }

    if (appliedSub != null) {
        val subConfig = SubtitleManager.toMedia3Configuration(appliedSub)
        if (subConfig != null) {
            val currentPos = exoPlayer.currentPosition.coerceAtLeast(0L)
            val isPlay = exoPlayer.isPlaying
            val currentMediaItem = exoPlayer.currentMediaItem
            if (currentMediaItem != null) {
                val item = currentMediaItem.buildUpon()
                    .setSubtitleConfigurations(listOf(subConfig))
                    .build()
                // Subtitles travel with the MediaItem, so the item is replaced at the saved
                // position and re-prepared, resuming only if it was playing before.
                exoPlayer.setMediaItem(item, currentPos)
                exoPlayer.prepare()
                if (isPlay) exoPlayer.play()
            }
        }
        Toast.makeText(context, "Subtitles Loaded: ${prefLang.nativeName} (${prefLang.displayName})", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "No subtitles found for: ${prefLang.displayName}", Toast.LENGTH_SHORT).show()
    }

    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setPreferredTextLanguage(prefLang.code)
        .build()
}
