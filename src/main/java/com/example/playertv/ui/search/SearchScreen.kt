/*
 * Builds a TV search page that filters the given channels, movies and series in memory and shows
 * the matches as a focusable poster grid. SearchScreen holds the query and the active filter as
 * remembered state. Typing, a suggestion chip, the clear mark or a voice recognition result all
 * write the query, and the filter chips write the filter. Each change recomputes the result list,
 * which is drawn through SearchResultCard, and a card click is sent back to the callback for that
 * result's kind. Text switches to Arabic and layout to right-to-left only when the language code
 * resolves to "ar".
 */
package com.example.playertv.ui.search

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.util.ImageUrlSanitizer
import com.example.playertv.util.dpadClickable

/**
 * Palette shared by the screen and its cards. SearchBlue and SearchLightBlue also color the cursor
 * gradient, the type badge, the focus border and the fallback letter.
 */
private val SearchBg = Color(0xFF070E1B)
private val SearchCard = Color(0xFF0E1A2E)
private val SearchBlue = Color(0xFF1B60F5)
private val SearchLightBlue = Color(0xFF00A8FF)
private val SearchText = Color(0xFFFFFFFF)
private val SearchMuted = Color(0xFFB3B3B3)
private val SearchBorder = Color(0xFF2B2B2B)
private val SearchGold = Color(0xFFFFD166)

/**
 * Receives lists that are already loaded and never fetches anything. isLoading only decides
 * whether an empty result shows the loading indicator or the no-match message. Selection is
 * reported through the three onSelect callbacks, one per result kind.
 */
@Composable
fun SearchScreen(
    channels: List<TVChannel>,
    movies: List<SourcedIptvItem>,
    series: List<SourcedIptvItem>,
    isLoading: Boolean,
    languageCode: String = "en",
    onSelectMovie: (SourcedIptvItem) -> Unit,
    onSelectSeries: (SourcedIptvItem) -> Unit,
    onSelectChannel: (TVChannel) -> Unit,
    onBack: () -> Unit
) {
    // Keeps only the lowercased part before the first hyphen, so "AR-eg" and "ar" both give "ar".
    // It is recomputed only when languageCode changes.
    val language = remember(languageCode) { languageCode.lowercase().substringBefore("-") }
    // Right-to-left and the Arabic strings are chosen only for "ar"; every other language gets the
    // English text.
    val isRtl = language == "ar"
    val context = LocalContext.current
    // The single source of the search text. The text field, suggestion chips, clear mark and voice
    // results write it, and the result list, suggestions row and clear mark read it.
    var searchQuery by remember { mutableStateOf("") }
    // ALL shows every kind. The filter logic below shows how each other value narrows the lists.
    var activeFilter by remember { mutableStateOf(SearchFilterType.ALL) }

    // Registered through the activity result API so the recognizer's reply comes back to this
    // composable. The intent itself is built and launched by the microphone button.
    val voiceSearchLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Takes only the first recognized phrase. A cancelled result, a missing list or blank
            // text leaves the current query untouched.
            result.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.let { spoken ->
                    if (spoken.isNotBlank()) {
                        // Replaces the whole query, which triggers a new result computation just
                        // as typing does.
                        searchQuery = spoken
                    }
                }
        }
    }

    // Recomputed whenever the query, the filter or any input list changes. The three lists must
    // stay in the keys, or newly loaded content would not appear until the user typed again.
    val searchResults: List<SearchResultItem> = remember(searchQuery, activeFilter, channels, movies, series) {
        // Trimmed and lowercased once, so "  Batman " matches a title "The Batman".
        val q = searchQuery.trim().lowercase()
        // A null field never matches. With an empty q, contains is true for any non-null text, but
        // the isBlank checks below return first.
        val matchesQuery: (String?) -> Boolean = { text -> text?.lowercase()?.contains(q) == true }
        // A blank query accepts every item. Otherwise text fields match by substring, while the
        // year must equal the whole query. For example, "2026" matches releaseYear 2026, but "202"
        // matches only through a name, category, group or genre containing it.
        val matchesItem: (IptvItem) -> Boolean = { item ->
            q.isBlank() || matchesQuery(item.name) || matchesQuery(item.categoryName) || 
            matchesQuery(item.groupTitle) || item.genres.any { matchesQuery(it) } ||
            item.releaseYear?.toString() == q
        }
        // Channels are searched by name, category, group and country; they have no genre or year
        // to test.
        val matchesChannel: (TVChannel) -> Boolean = { channel ->
            q.isBlank() || matchesQuery(channel.name) || matchesQuery(channel.categoryName) || 
            matchesQuery(channel.groupTitle) || matchesQuery(channel.country)
        }

        // Applies to movies and series only. It is consulted only when the filter is neither ALL
        // nor that list's own kind. The three kind values return false here so that, for example,
        // MOVIES drops every series.
        val filterCheck: (IptvItem) -> Boolean = { item ->
            when (activeFilter) {
                SearchFilterType.ALL -> true
                // Channels never pass here; they are filtered separately by filteredChannels.
                SearchFilterType.CHANNELS -> false
                SearchFilterType.MOVIES -> false
                SearchFilterType.SERIES -> false
                // Counts an item as a 2026 release either by its year field or by a category name
                // that contains that text.
                SearchFilterType.RELEASE_2026 -> item.releaseYear == 2026 || item.categoryName?.contains("2026") == true
                // A missing rating counts as 0.0, so unrated items are left out; a rating of
                // exactly 7.0 qualifies.
                SearchFilterType.TOP_RATED -> (item.rating ?: 0.0) >= 7.0
                // Genre tests are case-insensitive substring checks against the English word or
                // its Arabic equivalent. Short stems such as "comed" let both "Comedy" and
                // "Comedies" match.
                SearchFilterType.ACTION -> item.genres.any { it.contains("action", true) || it.contains("أكشن", true) }
                SearchFilterType.COMEDY -> item.genres.any { it.contains("comed", true) || it.contains("كوميد", true) }
                SearchFilterType.DRAMA -> item.genres.any { it.contains("dram", true) || it.contains("درام", true) }
                SearchFilterType.HORROR -> item.genres.any { it.contains("horror", true) || it.contains("رعب", true) }
                // The "sci" stem matches any genre containing those letters, such as "Science".
                SearchFilterType.SCI_FI -> item.genres.any { it.contains("sci", true) || it.contains("خيال", true) }
            }
        }

        // A movie must match the query, and then the filter is ALL, or the filter is MOVIES, or
        // filterCheck accepts it. Example: under TOP_RATED, a movie rated 8.1 whose name contains
        // the query passes; under SERIES, every movie fails.
        val filteredMovies = movies
            .filter { sourced -> matchesItem(sourced.item) && (activeFilter == SearchFilterType.ALL || activeFilter == SearchFilterType.MOVIES || filterCheck(sourced.item)) }
            .map { SearchResultItem.MovieItem(it) }
        // Same rule as for movies, with SERIES as the kind that always passes. A genre filter such
        // as DRAMA applies to movies and series alike.
        val filteredSeries = series
            .filter { sourced -> matchesItem(sourced.item) && (activeFilter == SearchFilterType.ALL || activeFilter == SearchFilterType.SERIES || filterCheck(sourced.item)) }
            .map { SearchResultItem.SeriesItem(it) }
        // Channels appear only under ALL or CHANNELS, so genre, year and rating filters hide every
        // channel. The combined list keeps movies, then series, then channels, and distinctBy
        // keeps only the first entry for each uniqueKey.
        val filteredChannels = if (activeFilter == SearchFilterType.ALL || activeFilter == SearchFilterType.CHANNELS) {
            channels.filter { matchesChannel(it) }.map { SearchResultItem.ChannelItem(it) }
        } else emptyList()

        (filteredMovies + filteredSeries + filteredChannels).distinctBy { it.uniqueKey }
    }

    // Fixed English phrases. Tapping one sets it as the literal query, so it matches only items
    // whose searched fields contain the whole phrase.
    val suggestions = remember(language) {
        listOf("2026 Releases", "Action Movies", "Top Rated Series", "News Channels", "Sports Live", "Comedy Films", "Horror Movies", "Animation")
    }

    // Overrides the layout direction for the whole grid, so start and end paddings, alignments and
    // row order mirror in Arabic.
    CompositionLocalProvider(LocalLayoutDirection provides if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        // One adaptive grid holds both the header rows and the result cards, so everything scrolls
        // together. It fits as many columns as allow each one at least 135dp. Header items use
        // GridItemSpan(maxLineSpan) to take a full row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 135.dp),
            modifier = Modifier
                .fillMaxSize()
                .background(SearchBg),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 1. HEADER SECTION
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title block takes the remaining width through weight, which keeps the
                    // back button at the end edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isRtl) "البحث الشامل" else "ADVANCED SEARCH",
                            color = SearchText,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = if (isRtl) "ابحث في القنوات، الأفلام، المسلسلات وإصدارات 2026" else "Search across channels, movies, series & 2026 releases",
                            color = SearchMuted,
                            fontSize = 12.sp
                        )
                    }

                    // Both the button's onClick and the dpadClickable modifier call onBack, so
                    // touch and D-pad selection both leave the screen.
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.dpadClickable(onClick = onBack)
                    ) {
                        Text(
                            text = if (isRtl) "رجوع" else "Back",
                            color = SearchLightBlue,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // 2. SEARCH BOX
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Fixed 52dp height. The icon, the field, the microphone and the clear mark share
                // one row inside it.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = SearchCard,
                    border = BorderStroke(1.5.dp, SearchLightBlue.copy(alpha = 0.8f))
                ) {
                    // The text field gets weight 1f, so the icons keep their fixed sizes and the
                    // field takes whatever width is left.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = SearchLightBlue
                        )

                        Spacer(modifier = Modifier.width(10.dp))

                        // A bare field, so the surrounding Surface supplies the look. Every
                        // keystroke writes searchQuery and recomputes the results.
                        BasicTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(
                                color = SearchText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            ),
                            singleLine = true,
                            cursorBrush = androidx.compose.ui.graphics.Brush.verticalGradient(
                                listOf(SearchBlue, SearchLightBlue)
                            ),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.TopStart) {
                                    // The placeholder is drawn only while the query is empty. It
                                    // sits beneath the real field, which is drawn after it through
                                    // innerTextField.
                                    if (searchQuery.isEmpty()) {
                                        Text(
                                            text = if (isRtl) "اكتب اسم فيلم، مسلسل، قناة، أو تصنيف..." else "Type title, genre, year, channel...",
                                            color = SearchMuted,
                                            fontSize = 13.sp
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )

                        // ACTION BUTTONS (MICROPHONE & CLEAR)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Voice search; shows a toast when no speech recognizer is available
                            IconButton(
                                onClick = {
                                    try {
                                        // Asks for free-form recognition with a localized prompt.
                                        // The launch sits inside try because startActivity throws
                                        // when no activity handles speech recognition, and the
                                        // catch turns that into a short toast.
                                        val intent = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                        intent.putExtra(
                                            android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                                        )
                                        intent.putExtra(
                                            android.speech.RecognizerIntent.EXTRA_PROMPT,
                                            if (isRtl) "تحدث باسم الفيلم، القناة أو المسلسل..." else "Speak title or channel name..."
                                        )
                                        voiceSearchLauncher.launch(intent)
                                    } catch (_: Exception) {
                                        android.widget.Toast.makeText(
                                            context,
                                            if (isRtl) "البحث الصوتي غير مدعوم على هذا الجهاز" else "Voice search not supported",
                                            android.widget.Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                },
                                modifier = Modifier.size(32.dp)
                            ) {
                                VoiceIcon()
                            }

                            // The clear mark appears only when there is text. Clearing also brings
                            // back the suggestions row, which is shown only for a blank query.
                            if (searchQuery.isNotEmpty()) {
                                Text(
                                    text = "✕",
                                    modifier = Modifier
                                        .dpadClickable(onClick = { searchQuery = "" })
                                        .padding(6.dp),
                                    color = SearchMuted,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            // 3. SUGGESTIONS
            if (searchQuery.isBlank()) {
                // Included only when the query is blank, so the row disappears as soon as anything
                // is typed or chosen.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(suggestions.size) { index ->
                            val sugg = suggestions[index]
                            SuggestionChip(sugg) { s ->
                                searchQuery = s
                            }
                        }
                    }
                }
            }

            // 4. FILTER CHIPS
            item(span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips follow the enum's declaration order. Each one gets activeFilter to
                    // compare with its own value, and a selection writes the new filter.
                    val filtersList = SearchFilterType.entries
                    items(filtersList.size) { index ->
                        FilterChip(filtersList[index], isRtl, activeFilter) { activeFilter = it }
                    }
                }
            }

            // 5. RESULTS HEADER
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is taken after de-duplication, so it equals the number of cards
                    // shown.
                    Text(
                        text = (if (isRtl) "نتائج البحث (" else "SEARCH RESULTS (") + "${searchResults.size})",
                        color = SearchLightBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp
                    )
                }
            }

            // 6. SEARCH RESULTS GRID
            if (isLoading && searchResults.isEmpty()) {
                // The loading indicator replaces the empty message only while nothing matches yet.
                // Once any result exists, the cards show even if loading continues.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    LoadingIndicatorItem()
                }
            } else if (searchResults.isEmpty()) {
                // Reached only when nothing matches and isLoading is false.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(text = "🔍", fontSize = 48.sp)
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = if (isRtl) "لم نجد أي محتوى يطابق بحثك." else "No content found matching your search.",
                                color = SearchText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = if (isRtl) "جرب البحث عن اسم آخر، تصنيف، سنة أو قناة." else "Try searching for a different title, genre, release year or channel.",
                                color = SearchMuted,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            } else {
                // The key joins uniqueKey with the index. Each click is sent, by result kind, to
                // the matching callback.
                itemsIndexed(
                    items = searchResults,
                    key = { index, item -> "${item.uniqueKey}_$index" }
                ) { _, result ->
                    SearchResultCard(
                        result = result,
                        onClick = {
                            when (result) {
                                is SearchResultItem.MovieItem -> onSelectMovie(result.sourced)
                                is SearchResultItem.SeriesItem -> onSelectSeries(result.sourced)
                                is SearchResultItem.ChannelItem -> onSelectChannel(result.channel)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one focusable poster card: an image or an initial letter, a kind badge, an optional
 * rating, and a title with the year or country below. Values that differ by kind are read out
 * through exhaustive when blocks over SearchResultItem.
 */
@Composable
private fun SearchResultCard(
    result: SearchResultItem,
    onClick: () -> Unit
) {
    // Handed to dpadClickable, so isFocused reflects the focus interactions recorded for this
    // card.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    val rawImageUrl = when (result) {
        is SearchResultItem.MovieItem -> result.imageUrl
        is SearchResultItem.SeriesItem -> result.imageUrl
        is SearchResultItem.ChannelItem -> result.imageUrl
    }
    
    // Sanitized once for each raw URL rather than on every recomposition.
    val sanitizedImageUrl = remember(rawImageUrl) { ImageUrlSanitizer.sanitize(rawImageUrl, null) }
    // Keyed on the sanitized URL, so the failed-load flag resets when the card is given a
    // different image.
    val isImgError = remember(sanitizedImageUrl) { mutableStateOf(false) }

    // Resolve Badge label
    val badgeText = when (result) {
        is SearchResultItem.MovieItem -> "MOVIE"
        is SearchResultItem.SeriesItem -> "SERIES"
        is SearchResultItem.ChannelItem -> "LIVE"
    }

    // Channels carry no rating, so they never show the star badge.
    val rating: Double? = when (result) {
        is SearchResultItem.MovieItem -> result.sourced.item.rating
        is SearchResultItem.SeriesItem -> result.sourced.item.rating
        is SearchResultItem.ChannelItem -> null
    }

    // The second line shows the year for movies and series and the country for channels.
    val release: String? = when (result) {
        is SearchResultItem.MovieItem -> result.sourced.item.releaseYear?.toString()
        is SearchResultItem.SeriesItem -> result.sourced.item.releaseYear?.toString()
        is SearchResultItem.ChannelItem -> result.channel.country
    }

    // Clipping and the border come after graphicsLayer, so the rounded outline scales along with
    // the card. The border widens from 1dp to 2.5dp on focus.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Scaling in the graphics layer makes the focused card grow 5% visually without
                // changing its layout size or pushing its neighbours.
                scaleX = if (isFocused) 1.05f else 1f
                scaleY = if (isFocused) 1.05f else 1f
            }
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (isFocused) 2.5.dp else 1.dp,
                color = if (isFocused) SearchLightBlue else SearchBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .dpadClickable(interactionSource = interactionSource, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Thumbnail poster / logo
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.67f)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    androidx.compose.ui.graphics.Brush.linearGradient(
                        listOf(Color(0xFF350B0F), Color(0xFF141414), Color(0xFF080808))
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Falls back to the initial letter when there is no usable URL or the image load
            // reported an error. A title "avatar" shows "A", and an empty title also shows "A".
            if (sanitizedImageUrl.isNullOrBlank() || isImgError.value) {
                // Fallback: first letter of the title
                val firstLet = result.title.firstOrNull()?.uppercase() ?: "A"
                Text(
                    text = firstLet,
                    color = SearchLightBlue,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Black
                )
            } else {
                val context = LocalContext.current
                // The request is rebuilt only when the URL changes. The 280x420 size keeps the
                // 0.67 poster ratio (280/420 ≈ 0.667), so the image is decoded at about card size.
                val requestBuilder = remember(sanitizedImageUrl) {
                    ImageRequest.Builder(context)
                        .data(sanitizedImageUrl)
                        .size(280, 420)
                        .crossfade(true)
                        .build()
                }
                // Crop fills the box without letterboxing. onError sets isImgError, which switches
                // this card to the letter fallback on the next recomposition.
                AsyncImage(
                    model = requestBuilder,
                    contentDescription = result.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onError = { isImgError.value = true }
                )
            }

            // Gradient overlay at bottom
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(
                        androidx.compose.ui.graphics.Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0xEE080808))
                        )
                    )
            )

            // Type badge
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(5.dp),
                shape = RoundedCornerShape(4.dp),
                color = SearchBlue
            ) {
                // The label comes from badgeText above, one fixed English word per result kind,
                // whatever the language.
                Text(
                    text = badgeText,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            // Rating badge corner
            if (rating != null && rating > 0.0) {
                // Shown only for a positive rating, so a 0.0 rating produces no badge.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = SearchGold
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    // The US locale forces a dot as the decimal separator whatever the device
                    // locale, so 8.46 is shown as "8.5".
                    Text(
                        text = String.format(java.util.Locale.US, "%.1f", rating),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Title, then release year or country
        Text(
            text = result.title,
            color = SearchText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Skipped for null or blank text, so a channel without a country or a title without a year
        // shows only the title line.
        if (!release.isNullOrBlank()) {
            Text(
                text = release,
                color = SearchMuted,
                fontSize = 10.sp
            )
        }
    }
}

/** The microphone drawn in the search box's voice button. */
@Composable
private fun VoiceIcon() {
    Icon(Icons.Default.Mic, contentDescription = "Voice search", modifier = Modifier.size(22.dp), tint = SearchLightBlue)
}

/** A suggested phrase; a click hands the phrase back as the new query. */
@Composable
private fun SuggestionChip(text: String, onClick: (String) -> Unit) {
    Surface(
        modifier = Modifier.dpadClickable(onClick = { onClick(text) }),
        shape = RoundedCornerShape(16.dp),
        color = SearchCard,
        border = BorderStroke(1.dp, SearchBorder)
    ) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = SearchMuted, fontSize = 12.sp)
    }
}

/** One filter chip, filled while it is the active filter; a click selects its filter. */
@Composable
private fun FilterChip(filter: SearchFilterType, isRtl: Boolean, activeFilter: SearchFilterType, onSelect: (SearchFilterType) -> Unit) {
    val selected = filter == activeFilter
    val (english, arabic) = when (filter) {
        SearchFilterType.ALL -> "All" to "الكل"
        SearchFilterType.MOVIES -> "Movies" to "الأفلام"
        SearchFilterType.SERIES -> "Series" to "المسلسلات"
        SearchFilterType.CHANNELS -> "Channels" to "القنوات"
        SearchFilterType.RELEASE_2026 -> "2026" to "2026"
        SearchFilterType.TOP_RATED -> "Top Rated" to "الأعلى تقييماً"
        SearchFilterType.ACTION -> "Action" to "أكشن"
        SearchFilterType.COMEDY -> "Comedy" to "كوميديا"
        SearchFilterType.DRAMA -> "Drama" to "دراما"
        SearchFilterType.HORROR -> "Horror" to "رعب"
        SearchFilterType.SCI_FI -> "Sci-Fi" to "خيال علمي"
    }
    Surface(
        modifier = Modifier.dpadClickable(onClick = { onSelect(filter) }),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) SearchBlue else SearchCard,
        border = BorderStroke(1.dp, if (selected) SearchLightBlue else SearchBorder)
    ) {
        Text(
            if (isRtl) arabic else english,
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (selected) SearchText else SearchMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/** Shown in place of the results while the lists are still loading and nothing matches yet. */
@Composable
private fun LoadingIndicatorItem() {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = SearchLightBlue)
    }
}
