/*
 * Renders a TV saved-items screen that merges the caller's movie and series lists into one
 * adaptive poster grid, filtered by a local tab state. WatchlistScreen pairs each saved item with
 * its content type, then filters and de-duplicates the pairs. It lays out a full-width header, a
 * full-width chip row, and then either an empty-state panel or one WatchlistCardItem per pair.
 * WatchlistFilterChip and WatchlistCardItem each track D-pad focus through their own interaction
 * source and restyle on focus. Opening and removing items never change the lists here; they only
 * call back to the caller with the item, routed by its paired type, and the grid updates when new
 * lists arrive.
 */
package com.example.playertv.ui.watchlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.util.ImageUrlSanitizer
import com.example.playertv.util.dpadClickable
import java.util.Locale

/**
 * Fixed palette shared by all three composables; cyan and electric blue mark focus and selection,
 * while the border and card shades give the resting look.
 */
internal val WatchlistTextWhite = Color(0xFFFFFFFF)
private val WatchlistBg = Color(0xFF060B19)
private val WatchlistCard = Color(0xFF0F1F38)
private val WatchlistCardElevated = Color(0xFF142747)
internal val WatchlistCyan = Color(0xFF00E5FF)
private val WatchlistElectricBlue = Color(0xFF1677FF)
private val WatchlistTextGray = Color(0xFFB3B3B3)
private val WatchlistBorder = Color(0xFF223659)
private val WatchlistGold = Color(0xFFFFD166)

/**
 * Holds no state except the active filter: the lists, the language and every action come from the
 * caller. Removing or opening an item therefore has a visible effect only if the caller updates
 * savedMovies or savedSeries and recomposes. languageCode chooses between Arabic and English
 * strings.
 */
@Composable
fun WatchlistScreen(
    savedMovies: List<SourcedIptvItem>,
    savedSeries: List<SourcedIptvItem>,
    onSelectMovie: (SourcedIptvItem) -> Unit,
    onSelectSeries: (SourcedIptvItem) -> Unit,
    onRemoveMovie: (SourcedIptvItem) -> Unit,
    onRemoveSeries: (SourcedIptvItem) -> Unit,
    onExploreMovies: () -> Unit,
    onExploreSeries: () -> Unit,
    onBack: () -> Unit,
    languageCode: String = "en"
) {
    // Starts at ALL each time the screen enters composition; remember without keys keeps it across
    // recompositions only, and the chip handlers are the only writers.
    var activeFilter by remember { mutableStateOf(WatchlistFilter.ALL) }

    // Recomputed only when either list or the filter changes, so tapping a chip rebuilds the list
    // without new input, and unrelated recompositions reuse the cached result.
    val items = remember(savedMovies, savedSeries, activeFilter) {
        // Tagging each item with its source list here decides its badge, its open callback and its
        // remove callback later, because the grid has no other way to know which list an item came
        // from.
        val moviesMapped = savedMovies.map { it to IptvContentType.MOVIE }
        val seriesMapped = savedSeries.map { it to IptvContentType.SERIES }
        val filtered = when (activeFilter) {
            // Movies are placed before series, which fixes the display order and decides which
            // copy survives the de-duplication below.
            WatchlistFilter.ALL -> (moviesMapped + seriesMapped)
            WatchlistFilter.MOVIES -> moviesMapped
            WatchlistFilter.SERIES -> seriesMapped
        }
        // De-duplicate by unique key
        val seenKeys = mutableSetOf<Any>()
        // add returns true only the first time a key is seen, so the first pair wins. For example,
        // in ALL an item whose uniqueKey is in both lists appears once, as a movie, while the
        // MOVIES and SERIES tabs each still show it.
        filtered.filter { (sourced, _) ->
            seenKeys.add(sourced.uniqueKey)
        }
    }

    // Only the exact code "ar" switches to Arabic; any other value, including "AR" or "ar-EG",
    // falls back to English.
    val isAr = languageCode == "ar"

    // The outer Box paints the dark background behind the whole grid, including its content
    // padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WatchlistBg)
    ) {
        // Adaptive fits as many columns of at least 135dp as the width allows, counting the 12dp
        // gaps. For example, 960dp wide minus 32dp of padding leaves 928dp, and (928 + 12) / (135
        // + 12) gives 6 columns about 146dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(135.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header Section
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The item spans the full line through maxLineSpan, so the header never shares a
                // row with posters whatever the column count.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The back control is a 38dp circle that calls onBack, with the back arrow.
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(WatchlistCard),
                            content = ComposableSingletonsWatchlistScreenKt.backIcon
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                text = if (isAr) "قائمتي" else "My List",
                                color = WatchlistTextWhite,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.5.sp
                            )
                            Text(
                                text = if (isAr) "الأفلام والمسلسلات المحفوظة" else "Your saved movies and series",
                                color = WatchlistTextGray,
                                fontSize = 12.sp
                            )
                        }
                    }

                    // Item count badge
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = WatchlistElectricBlue.copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, WatchlistElectricBlue.copy(alpha = 0.4f))
                    ) {
                        // Counts the raw list sizes, before filtering and de-duplication, so the
                        // number stays the same on every tab and can exceed the number of cards
                        // when a key is repeated.
                        Text(
                            text = "${savedMovies.size + savedSeries.size} ${if (isAr) "عنصر" else "items"}",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = WatchlistCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Filters Section
            item(span = { GridItemSpan(maxLineSpan) }) {
                // A nested horizontal row lets the chips scroll sideways if their labels grow too
                // wide, while the grid item itself spans the full line.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
                ) {
                    item {
                        // Each label shows the raw size of the list or lists it covers; for
                        // example, 3 movies and 2 series give "All (5)". Clicking only sets
                        // activeFilter, which invalidates the remembered items.
                        WatchlistFilterChip(
                            label = "${if (isAr) "الكل" else "All"} (${savedMovies.size + savedSeries.size})",
                            isSelected = activeFilter == WatchlistFilter.ALL,
                            onClick = { activeFilter = WatchlistFilter.ALL }
                        )
                    }
                    item {
                        WatchlistFilterChip(
                            label = "${if (isAr) "الأفلام" else "Movies"} (${savedMovies.size})",
                            isSelected = activeFilter == WatchlistFilter.MOVIES,
                            onClick = { activeFilter = WatchlistFilter.MOVIES }
                        )
                    }
                    item {
                        WatchlistFilterChip(
                            label = "${if (isAr) "المسلسلات" else "Series"} (${savedSeries.size})",
                            isSelected = activeFilter == WatchlistFilter.SERIES,
                            onClick = { activeFilter = WatchlistFilter.SERIES }
                        )
                    }
                }
            }

            // Empty State
            if (items.isEmpty()) {
                // Shown when the current tab has nothing, not only when both lists are empty. For
                // example, on the SERIES tab with only saved movies, this panel appears with both
                // explore buttons.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Surface(
                                modifier = Modifier.size(72.dp),
                                shape = CircleShape,
                                color = WatchlistCard,
                                content = ComposableSingletonsWatchlistScreenKt.emptyBookmarkIcon
                            )
                            Text(
                                text = if (isAr) "قائمتك فارغة" else "Your Watchlist is Empty",
                                color = WatchlistTextWhite,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = if (isAr) "احفظ أفلامك ومسلسلاتك المفضلة للوصول إليها بسهولة في أي وقت." else
                                    "Add movies and series to My List so you can watch them anytime.",
                                color = WatchlistTextGray,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.widthIn(max = 320.dp)
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The explore buttons hand navigation to the caller; the movies
                                // button gets the accent colour so it stands out from the series
                                // one.
                                Button(
                                    onClick = onExploreMovies,
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = WatchlistElectricBlue
                                    )
                                ) {
                                    Icon(imageVector = Icons.Default.Movie, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = if (isAr) "استكشف الأفلام" else "Explore Movies",
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Button(
                                    onClick = onExploreSeries,
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = WatchlistCardElevated
                                    )
                                ) {
                                    Icon(imageVector = Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = if (isAr) "استكشف المسلسلات" else "Explore Series",
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // Each key joins the item's uniqueKey with its position. After an earlier item is
                // removed, every later key changes, and those cards are treated as new items by
                // the grid.
                itemsIndexed(
                    items, 
                    key = { index, pair: Pair<SourcedIptvItem, IptvContentType> ->
                        val stableId = pair.first.uniqueKey
                        "${stableId}_$index"
                    }
                ) { _: Int, pair: Pair<SourcedIptvItem, IptvContentType> ->
                    val sourced = pair.first
                    val type = pair.second

                    // The paired type decides both actions: MOVIE goes to the movie callbacks and
                    // any other type goes to the series ones, matching how the pairs were built.
                    WatchlistCardItem(
                        sourced = sourced,
                        type = type,
                        onClick = {
                            if (type == IptvContentType.MOVIE) onSelectMovie(sourced)
                            else onSelectSeries(sourced)
                        },
                        onRemove = {
                            if (type == IptvContentType.MOVIE) onRemoveMovie(sourced)
                            else onRemoveSeries(sourced)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A focusable tab button. Selection and D-pad focus share the same blue fill, cyan border and bold
 * text, so the resting look appears only when neither holds.
 */
@Composable
private fun WatchlistFilterChip(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The chip owns its interaction source and passes it to dpadClickable, so
    // collectIsFocusedAsState reflects focus from that modifier. Remembering the instance keeps
    // focus tracking stable across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val backgroundColor = when {
        isSelected -> WatchlistElectricBlue
        isFocused -> WatchlistElectricBlue
        else -> WatchlistCard
    }

    val contentColor = WatchlistTextWhite

    val borderColor = when {
        isSelected -> WatchlistCyan
        isFocused -> WatchlistCyan
        else -> WatchlistBorder
    }

    Surface(
        modifier = Modifier.dpadClickable(interactionSource = interactionSource, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = backgroundColor,
        contentColor = contentColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            fontSize = 12.sp,
            fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * Builds one poster card. It picks and sanitizes an image URL and falls back to initials when
 * there is no usable URL or loading fails. It overlays a type badge and a remove button, and lists
 * the name, year and rating below. Clicking the card calls onClick, and the top-end button calls
 * onRemove.
 */
@Composable
private fun WatchlistCardItem(
    sourced: SourcedIptvItem,
    type: IptvContentType,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    val item = sourced.item

    // Takes the first non-blank of posterUrl and then logo. backdropUrl is the last resort even if
    // it is blank or null, and the check before loading the image handles that case.
    val raw = item.posterUrl?.takeIf { it.isNotBlank() }
        ?: item.logo?.takeIf { it.isNotBlank() }
        ?: item.backdropUrl
    // Sanitizing is remembered per raw value, so it runs once per URL rather than on every
    // recomposition.
    val poster = remember(raw) { ImageUrlSanitizer.sanitize(raw) }
    // Keyed by poster, so a card whose URL changes gets a fresh attempt instead of keeping an
    // earlier failure.
    var imgError by remember(poster) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // graphicsLayer scales only the drawing, so a focused 146dp card grows to about
                // 152dp on screen without pushing its neighbours; the 12dp gaps absorb the
                // overlap.
                scaleX = if (isFocused) 1.04f else 1f
                scaleY = if (isFocused) 1.04f else 1f
            }
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) WatchlistCyan else WatchlistBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .dpadClickable(interactionSource = interactionSource, onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = WatchlistCard)
    ) {
        // The poster box comes first, so the badge and remove button overlay the image. Its
        // aspectRatio of 0.67 is width over height, so a 146dp card gets a poster about 218dp
        // tall.
        Column {
            // Poster
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.67f)
                    .background(WatchlistCardElevated)
            ) {
                // The image is tried only when the URL is non-blank and no earlier load failed.
                // onError sets imgError, which recomposes the card into the initials placeholder
                // for as long as the URL stays the same.
                if (!poster.isNullOrBlank() && !imgError) {
                    val context = LocalContext.current
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(poster)
                            .crossfade(true)
                            .build(),
                        contentDescription = item.name,
                        modifier = Modifier.fillMaxSize(),
                        onError = { imgError = true },
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(WatchlistCardElevated, WatchlistBg)
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows up to the first two characters in upper case. For example,
                        // "avatar" gives "AV", a one-letter name shows that letter, and an empty
                        // name leaves the box blank.
                        Text(
                            text = item.name.take(2).uppercase(),
                            color = WatchlistCyan,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Content Type Badge
                Surface(
                    shape = RoundedCornerShape(topStart = 12.dp, bottomEnd = 8.dp),
                    color = if (type == IptvContentType.MOVIE) WatchlistElectricBlue else Color(0xFF9333EA),
                    modifier = Modifier.align(Alignment.TopStart)
                ) {
                    // The badge text is in English for every language; only its colour differs,
                    // electric blue for movies and a separate fixed colour for every other type.
                    Text(
                        text = if (type == IptvContentType.MOVIE) "MOVIE" else "SERIES",
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                // Remove / Delete Button
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.65f)),
                    content = ComposableSingletonsWatchlistScreenKt.removeIcon
                )
            }

            // Bottom Metadata Area
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
            ) {
                // A single line with an ellipsis keeps long names from wrapping and pushing the
                // year and rating row down.
                Text(
                    text = item.name,
                    color = WatchlistTextWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // SpaceBetween puts the year at the start and the rating at the end; with no
                    // year, the rating becomes the only child and moves to the start.
                    item.releaseYear?.let { y ->
                        Text(
                            text = y.toString(),
                            color = WatchlistTextGray,
                            fontSize = 10.sp
                        )
                    }
                    // Ratings outside 0 to 10 inclusive, such as 85.0 or -1.0, are hidden rather
                    // than clamped, and so is a null rating.
                    val rating = item.rating?.takeIf { it in 0.0..10.0 }
                    if (rating != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = null,
                                modifier = Modifier.size(10.dp),
                                tint = WatchlistGold
                            )
                            Spacer(Modifier.width(2.dp))
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale, including Arabic. The one-decimal format rounds, so 7.46
                            // becomes "7.5" and 8 becomes "8.0".
                            Text(
                                text = String.format(Locale.US, "%.1f", rating),
                                color = WatchlistGold,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
