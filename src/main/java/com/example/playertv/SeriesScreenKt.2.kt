/*
 * Builds two header controls for the series screen in Compose: a row of sort chips and a
 * horizontally scrolling row of category and genre chips. Neither keeps state of its own. The
 * caller passes in MutableState holders, and a tap writes the chip's option or genre key into
 * them. Each chip compares that value with its own string, so a change triggers recomposition and
 * moves the highlight colours to the chosen chip.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This excerpt holds the sort header and category row builders of the series screen,
// together with the two colours they use.
private val SeriesWhite = Color(0xFFF0F4F8)
private val SeriesGray = Color(0xFF94A3B8)

@Composable
private fun SeriesSortHeader(languageCode: String, selectedSort: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = seriesText("discover", languageCode),
            color = SeriesWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 10.dp)
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(seriesText("sort", languageCode), color = SeriesGray, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(8.dp))
            // These English strings are the values stored in selectedSort, and seriesSortLabel
            // turns each into its displayed text for languageCode. Renaming an entry changes the
            // stored value, not just the label.
            val options = listOf("Default", "A-Z", "Z-A", "Newest", "Rating")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(options) { option ->
                    val selected = selectedSort.value == option
                    // The selected and unselected colour pairs are repeated in CategoryRowItem, so
                    // change both places together to keep the chips consistent.
                    val chipBg = if (selected) Color(0xFFE7ECFF) else Color(0x1FFFFFFF)
                    val chipFg = if (selected) Color(0xFF0F1422) else SeriesWhite
                    Box(
                        modifier = Modifier.background(chipBg, RoundedCornerShape(14.dp))
                            .clickable { selectedSort.value = option }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text(seriesSortLabel(option, languageCode), color = chipFg, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * maxLineSpan is the number of cells in the current grid line, so in a 4-column grid this returns
 * a span of 4 and the item fills the full width.
 */
private fun LazyGridItemSpanScope.seriesItemSpan() = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.CategoryRowItem(
    languageCode: String,
    selectedCategory: MutableState<String>,
    favoriteKeys: Set<String>,
    groupedSeries: MutableState<Any>,
    availableGenres: MutableState<List<SeriesGenreItem>>
) {
    // Everything sits in one LazyRow, in a fixed order: the title item, then the block from
    // categoryItems, then one chip per genre.
    LazyRow(
        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)
    ) {
        item { categoryTitleItem(languageCode, selectedCategory) }
        // groupedSeries, typed Any, is passed to categoryItems unchanged and not read here.
        item {
            categoryItems(
                favoriteKeys = favoriteKeys,
                languageCode = languageCode,
                selectedCategory = selectedCategory,
                groupedSeries = groupedSeries
            )
        }
        // Each genre's key is its LazyRow item key, so keys must be unique. A repeated key makes
        // the lazy list throw at layout time.
        items(availableGenres.value, key = { it.key }) { genre ->
            val selected = selectedCategory.value == genre.key
            val chipBg = if (selected) Color(0xFFE7ECFF) else Color(0x1FFFFFFF)
            val chipFg = if (selected) Color(0xFF0F1422) else SeriesWhite
            Box(
                modifier = Modifier
                    .background(chipBg, RoundedCornerShape(14.dp))
                    .clickable { selectedCategory.value = genre.key }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(
                    genre.key,
                    color = chipFg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
