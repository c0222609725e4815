/*
 * The rules SearchScreen matches by: a trimmed, case-blind substring of a title, category, group,
 * genre or a channel's country, a year only as a whole; the kind filters, the rating and genre
 * filters (which hide channels), and one result per item.
 */
package com.example.playertv.ui.search

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp-land")
class SearchRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun item(id: String, name: String, type: IptvContentType, genres: List<String> = emptyList(), year: Int? = null, rating: Double? = null, category: String? = null) =
        SourcedIptvItem(1, IptvItem(id, name, "http://h/$id", contentType = type, genres = genres, releaseYear = year, rating = rating, categoryName = category))

    private val batman = item("1", "The Batman", IptvContentType.MOVIE, listOf("Action", "Crime"), 2022, 7.9)
    /**
     * Its category "Movies 2026" is the only place a 2026 appears. The "202" query and the "2026"
     * chip both find this item through the category, not through its 2020 year.
     */
    private val laughs = item("2", "Big Laughs", IptvContentType.MOVIE, listOf("Comedies"), 2020, 7.0, "Movies 2026")
    /**
     * No year, rating or category, so only its title and the genre Drama can match it.
     */
    private val unrated = item("3", "Unrated", IptvContentType.MOVIE, listOf("Drama"))
    private val lights = item("4", "Harbour Lights", IptvContentType.SERIES, listOf("Drama"), 2019, 8.1, "Crime Series")
    /**
     * The country "France" is what the "franc" query below finds.
     */
    private val news = TVChannel("Info 24", "http://h/live/24", "1", "24", categoryName = "News", country = "France")
    private val titles = listOf("The Batman", "Big Laughs", "Unrated", "Harbour Lights", "Info 24")

    /**
     * Replaces the text of the only node with a set-text action, which is the query field, then
     * clicks the filter chip. It returns the titles that have at least one node, in the order of
     * titles, not in screen order.
     */
    private fun shown(query: String, filter: String = "All"): List<String> {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        // The default "All" is clicked too, so each call also resets any filter left by the
        // previous one.
        compose.onNodeWithText(filter).performClick()
        return titles.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun queryFieldsYearKindsRatingGenresAndOneResultPerItem() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // batman is passed twice among the movies, yet the total below is 5 and Batman shows
            // once, so duplicate items collapse into one result.
            SearchScreen(listOf(news), listOf(batman, laughs, unrated, batman), listOf(lights), isLoading = false,
                onSelectMovie = {}, onSelectSeries = {}, onSelectChannel = {}, onBack = {})
        }
        assertEquals(titles, shown(""))
        compose.onNodeWithText("SEARCH RESULTS (5)").assertExists()
        // Surrounding spaces are trimmed and case is ignored, so "  BATMAN " matches "The Batman".
        assertEquals(listOf("The Batman"), shown("  BATMAN "))
        // Category, genre and country match as substrings; a year only as the whole query.
        assertEquals(listOf("Harbour Lights", "Info 24"), shown("crime series").plus(shown("franc")))
        // "crime" matches Batman's genre Crime and Harbour Lights' category "Crime Series", but
        // not the channel.
        assertEquals(listOf("The Batman", "Harbour Lights"), shown("crime"))
        assertEquals(listOf("The Batman"), shown("2022"))
        // "202" is not a whole year, so Batman's 2022 and Big Laughs' 2020 do not match it. Big
        // Laughs matches only through the substring in "Movies 2026".
        assertEquals(listOf("Big Laughs"), shown("202"))
        assertEquals(emptyList<String>(), shown("robin"))
        compose.onNodeWithText("No content found matching your search.").assertExists()

        assertEquals(listOf("Harbour Lights"), shown("", "Series"))
        assertEquals(listOf("Info 24"), shown("", "Channels"))
        // 7.0 is top rated, a missing rating is not; rating and genre filters hide channels.
        assertEquals(listOf("The Batman", "Big Laughs", "Harbour Lights"), shown("", "Top Rated"))
        // The chip labelled Comedy selects the item whose genre is "Comedies".
        assertEquals(listOf("Big Laughs"), shown("", "Comedy"))
        // Both Drama items show, but the channel does not, even with an empty query.
        assertEquals(listOf("Unrated", "Harbour Lights"), shown("", "Drama"))
        // The chip labelled 2026 selects Big Laughs, whose year is 2020, so this chip matches it
        // through its category.
        assertEquals(listOf("Big Laughs"), shown("", "2026"))
    }
}
