/*
 * The rules SeriesScreen rests on, through groupSeries: episodes grouped per source and series
 * name, genre chips counted over all groups, search, a genre, My List, and the four sorts.
 */
package com.example.playertv

import androidx.compose.runtime.mutableStateOf
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * groupSeries writes its three results into the state holders passed to it, and titles reads them
 * as soon as the call returns, so each assertion sees a single synchronous grouping pass.
 */
@RunWith(RobolectricTestRunner::class)
class SeriesGroupingTest {
    /**
     * Builds one SERIES item on source [source], with a stream URL made from [id]; seriesName
     * stays null unless given, and Lost shows that such an item is still grouped under its name.
     */
    private fun series(source: Long, id: String, name: String, seriesName: String? = null, genres: List<String> = emptyList(),
                       category: String? = null, year: Int? = null, rating: Double? = null, plot: String? = null) =
        SourcedIptvItem(source, IptvItem(id = id, name = name, streamUrl = "http://h/series/u/p/$id.mp4", contentType = IptvContentType.SERIES,
            seriesName = seriesName, genres = genres, categoryName = category, releaseYear = year, rating = rating, plot = plot))

    private val lost = series(1, "1", "Lost", genres = listOf("Drama"), year = 2004, rating = 8.3, plot = "A plane crash")
    /**
     * Same id and name as lost but on source 2, so it must stay a separate group; its 12.0 rating
     * is the out-of-range value the Rating sort puts last.
     */
    private val lostElsewhere = series(2, "1", "Lost", genres = listOf("Drama"), rating = 12.0)
    private val breakingBad = series(1, "2", "Breaking Bad", "Breaking Bad", listOf("Crime", "Drama"), year = 2008, rating = 9.5)
    /**
     * Its seriesName differs from breakingBad's only in case and padding, so it joins that group,
     * and the five items fold into four groups.
     */
    private val breakingBadAgain = series(1, "3", "Breaking Bad S01E02", " breaking bad ")
    /**
     * It has no genres, only the category "Anime", yet it is counted in the "Animation Series (1)"
     * chip.
     */
    private val anime = series(1, "4", "Anime X", category = "Anime", year = 2020)
    private val all = listOf(lost, lostElsewhere, breakingBad, breakingBadAgain, anime)

    /**
     * Returns the filtered groups as "title@sourceId" and the genre chip labels; the defaults
     * (empty query, no category, "Default" sort, no favourites, "en") leave the list unfiltered.
     */
    private fun titles(query: String = "", category: String? = null, sort: String = "Default", favorites: Set<String> = emptySet(), language: String = "en"): Pair<List<String>, List<String>> {
        val grouped = mutableStateOf<List<SeriesGroup>>(emptyList())
        val genres = mutableStateOf<List<SeriesGenreItem>>(emptyList())
        val filtered = mutableStateOf<List<SeriesGroup>>(emptyList())
        groupSeries(all, language, mutableStateOf(query), mutableStateOf(category), favorites, mutableStateOf(sort), grouped, genres, filtered)
        // Checked on every call: whatever the filter or sort, grouping itself yields Lost@1,
        // Lost@2, Breaking Bad and Anime X.
        assertEquals(4, grouped.value.size)
        return filtered.value.map { "${it.title}@${it.sourceId}" } to genres.value.map { it.label }
    }

    @Test
    fun groupsCountsFiltersAndSorts() {
        val (byTitle, genres) = titles()
        // Same name on two sources stays two groups; a blank-padded series name joins its series.
        assertEquals(listOf("Anime X@1", "Breaking Bad@1", "Lost@1", "Lost@2"), byTitle)
        // The Drama count is 3 (Lost@1, Lost@2 and Breaking Bad), so chips count genres per group,
        // not per episode.
        assertEquals(listOf("Animation Series (1)", "Drama Series (3)", "Crime Series (1)"), genres)
        // Index 1 is the Drama chip in an Arabic locale, and it keeps its count of 3.
        assertEquals("🎭 مسلسلات دراما (3)", titles(language = "ar-EG").second[1])

        // The padded query still matches Lost@1's plot "A plane crash"; Lost@2 has no plot and
        // drops out.
        assertEquals(listOf("Lost@1"), titles(query = " plane ").first)
        // "200" matches the years 2004 and 2008 as text; 2020 and a missing year do not match.
        assertEquals(listOf("Breaking Bad@1", "Lost@1"), titles(query = "200").first)
        // A genre chip is selected by its label without the count.
        assertEquals(listOf("Breaking Bad@1"), titles(category = "Crime Series").first)
        // The favourite key belongs to the second Breaking Bad episode, so any episode's key puts
        // its whole group in My List.
        assertEquals(listOf("Breaking Bad@1"), titles(category = "FAVORITES", favorites = setOf(breakingBadAgain.uniqueKey)).first)

        // Missing years and out-of-range ratings sort last, ties by title.
        assertEquals(listOf("Anime X@1", "Breaking Bad@1", "Lost@1", "Lost@2"), titles(sort = "Newest").first)
        // Breaking Bad 9.5 and Lost@1 8.3 lead; Anime X (no rating) and Lost@2 (12.0) tie at the
        // end and are ordered by title.
        assertEquals(listOf("Breaking Bad@1", "Lost@1", "Anime X@1", "Lost@2"), titles(sort = "Rating").first)
        // Lost@1 stays ahead of Lost@2 even in Z-A, so groups with equal titles are not reversed.
        assertEquals(listOf("Lost@1", "Lost@2", "Breaking Bad@1", "Anime X@1"), titles(sort = "Z-A").first)
        // With these titles, A-Z gives the same order as Default.
        assertEquals(listOf("Anime X@1", "Breaking Bad@1", "Lost@1", "Lost@2"), titles(sort = "A-Z").first)
    }
}
