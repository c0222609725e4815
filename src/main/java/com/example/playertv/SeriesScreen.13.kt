/*
 * Provides the building blocks of a series episode list and its search box: colour constants, a
 * focus-driven scale for episode rows, a localized resume label, a helper that starts an episode
 * download and confirms it with a toast, and a private rounded search field. The row helpers take
 * the focus state and a graphics-layer scope from their caller, so they hold no state of their
 * own. The search field is fully controlled: it shows only the `value` it is given and reports
 * every edit through `onValueChange`.
 */
package com.example.playertv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.playertv.data.download.AlinTvDownloadManager
import com.example.playertv.data.iptv.IptvEpisode
import java.util.Locale

private val SeriesCard = Color(0xFF0E1A2E)
private val SeriesRed = Color(0xFF1B60F5)
private val SeriesRedLight = Color(0xFF00A8FF)
internal val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)

internal fun seriesEpisodeRowIsFocused(isFocused: State<Boolean>): Boolean = isFocused.value

// Slightly enlarges the episode row while it has focus.
internal fun seriesEpisodeRowScale(
    isFocused: State<Boolean>,
    graphicsLayer: GraphicsLayerScope,
) {
    // Both axes get the same factor, so the row grows evenly. With the default centre origin, a
    // 500dp-wide row draws at about 510dp, overhanging 5dp on each side.
    graphicsLayer.scaleX = when {
        seriesEpisodeRowIsFocused(isFocused) -> 1.02f
        else -> 1.0f
    }
    graphicsLayer.scaleY = when {
        seriesEpisodeRowIsFocused(isFocused) -> 1.02f
        else -> 1.0f
    }
}

@Composable
internal fun seriesEpisodeRowResumeLabel(languageCode: String, savedMins: Long) {
    // Only the code "ar" picks the Arabic text. Any other code, empty included, falls back to
    // English, so savedMins = 12 shows "RESUME (12m)".
    Text(
        text =
            when (languageCode) {
                "ar" -> "استئناف ($savedMins د)"
                else -> "RESUME (${savedMins}m)"
            },
        modifier =
            Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = SeriesRedLight,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal fun seriesEpisodeRowDownload(
    context: Context,
    episode: IptvEpisode,
    episodeImage: String,
) {
    // The id depends only on the episode id and number, so episode id 42, number 3 always yields
    // "series_42_e3", and repeated requests for one episode reuse the same id.
    AlinTvDownloadManager.startDownload(
        context = context,
        id = "series_${episode.id}_e${episode.episodeNumber}",
        title = episode.title,
        subtitle = "Episode ${episode.episodeNumber}",
        logo = episodeImage,
        url = episode.streamUrl,
        type = "SERIES",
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

@Composable
private fun SeriesSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background so the fill gets rounded corners. Padding comes last so
    // it insets the content inside the filled card.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(SeriesCard)
                .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⌕", color = SeriesRed, fontSize = 25.sp)
        Spacer(Modifier.width(10.dp))
        // `weight(1f)` gives the text field all the width left after the icon, the spacer and the
        // optional clear mark.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle =
                TextStyle(color = SeriesWhite, fontSize = 14.sp),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The `Box` draws the placeholder beneath the editable text, and only while
                    // `value` is empty.
                    if (value.isEmpty()) Text(placeholder, color = SeriesGray, fontSize = 13.sp)
                    inner()
                }
            },
        )
        // Tapping the mark sends an empty string through `onValueChange`. The field clears only if
        // the caller stores that value and passes it back.
        if (value.isNotEmpty()) {
            Text("✕", modifier = Modifier.clickable { onValueChange("") }, color = SeriesGray)
        }
    }
}
