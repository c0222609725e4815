/*
 * Runs the same search, download and reload sequence as the preferred-language loader, but for a
 * language the caller passes in. The toast naming that language is shown whether or not a subtitle
 * was applied.
 */
package com.example.playertv

import android.content.Context
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.example.playertv.data.repository.SubtitlesRepository

suspend fun loadSelectedSubtitle(context: Context, streamUrl: String, channelName: String, lang: SubtitleLanguage, exoPlayer: ExoPlayer) {
    val repo = SubtitlesRepository.getInstance(context)
    val foundSubs = repo.searchMovieAndSeriesSubtitles(streamUrl, channelName, lang, false)
    var appliedSub: ExternalSubtitle? = null

    for (candidate in foundSubs) {
        // Candidates are tried in search order; the first non-null download wins and later ones
        // are never fetched.
        val subtitle = repo.downloadAndCacheSubtitle(candidate.url, lang)
        if (subtitle != null) {
            appliedSub = subtitle
            break
        }
    }

    if (appliedSub != null) {
        val subConfig = SubtitleManager.toMedia3Configuration(appliedSub)
        if (subConfig != null) {
            // The position is clamped to zero before the reload so the new item restarts where
            // playback was.
            val currentPos = exoPlayer.currentPosition.coerceAtLeast(0L)
            val isPlay = exoPlayer.isPlaying
            val currentMediaItem = exoPlayer.currentMediaItem
            if (currentMediaItem != null) {
                val item = currentMediaItem.buildUpon()
                    .setSubtitleConfigurations(listOf(subConfig))
                    .build()
                exoPlayer.setMediaItem(item, currentPos)
                exoPlayer.prepare()
                if (isPlay) exoPlayer.play()
            }
        }
    }

    // Text tracks are enabled and lang.code preferred even when no subtitle was found.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setPreferredTextLanguage(lang.code)
        .build()

    Toast.makeText(context, "Subtitles Selected: ${lang.nativeName} (${lang.displayName})", Toast.LENGTH_SHORT).show()
}
