/*
 * The rules the MOVIES page rests on, through updateMovieLists: genre chips counted in the standard
 * order, the five tabs, search over names, plots, years and genres, a genre, and the sorts; a
 * poster address whose slashes are still JSON-escaped keeps its host.
 */
package com.example.playertv

import androidx.compose.runtime.mutableStateOf
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.util.ImageUrlSanitizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MovieListRulesTest {
    /**
     * Builds a movie of the given source whose stream URL carries its id; genres default to none,
     * and the chips count such a movie under Other.
     */
    private fun movie(source: Long, id: String, name: String, genres: List<String> = emptyList(), year: Int? = null, rating: Double? = null, plot: String? = null) =
        SourcedIptvItem(source, IptvItem(id = id, name = name, streamUrl = "http://h/movie/u/p/$id.mp4", contentType = IptvContentType.MOVIE,
            genres = genres, releaseYear = year, rating = rating, plot = plot))

    private val matrix = movie(1, "1", "The Matrix", listOf("Action", "Sci-Fi"), 1999, 8.7, "A hacker learns the truth")
    private val airplane = movie(1, "2", "Airplane!", listOf("Comedy"), 1980, 7.0)
    private val dune = movie(2, "3", "Dune", listOf("Sci-Fi"), 2026)
    private val quiet = movie(2, "4", "Quiet", rating = 5.0)
    /**
     * Elsewhere belongs to source 3 and appears only in the watched list, never among the loaded
     * movies.
     */
    private val elsewhere = movie(3, "9", "Elsewhere", listOf("Comedy"))

    /**
     * Runs updateMovieLists with four loaded movies and a watched list of Airplane! and Elsewhere,
     * then returns the filtered titles and the genre chip labels.
     */
    private fun names(tab: MovieTab = MovieTab.ALL, query: String = "", genre: String? = null, sort: String = "Default", favorites: Set<String> = emptySet()): Pair<List<String>, List<String>> {
        val genres = mutableStateOf<List<GenreDisplayItem>>(emptyList())
        val filtered = mutableStateOf<List<SourcedIptvItem>>(emptyList())
        updateMovieLists(
            listOf(matrix, airplane, dune, quiet), listOf(airplane, elsewhere), "en", mutableStateOf(query), mutableStateOf(tab), favorites,
            mutableStateOf(genre), mutableStateOf(sort), mutableStateOf(emptyMap()), genres, filtered
        )
        return filtered.value.map { it.item.name } to genres.value.map { it.label }
    }

    @Test
    fun tabsSearchGenresAndSorts() {
        val (all, genres) = names()
        assertEquals(listOf("The Matrix", "Airplane!", "Dune", "Quiet"), all)
        // Counts come from the loaded movies only: Comedy is 1 because Elsewhere is not loaded,
        // and Quiet, having no genres, is the one Other.
        assertEquals(listOf("Action (1)", "Comedy (1)", "Sci-Fi (2)", "Other (1)"), genres)

        // This year's movies first, then the end of the list as the newest.
        assertEquals(listOf("Dune", "Quiet", "Airplane!", "The Matrix"), names(MovieTab.RECENTLY_ADDED).first)
        // A watched movie that is not loaded has no genre, so a genre hides it.
        assertEquals(listOf("Airplane!", "Elsewhere"), names(MovieTab.RECENTLY_WATCHED).first)
        assertEquals(listOf("Airplane!"), names(MovieTab.RECENTLY_WATCHED, genre = "Comedy").first)
        // Favorites match on the item's uniqueKey.
        assertEquals(listOf("Quiet"), names(MovieTab.FAVORITES, favorites = setOf(quiet.uniqueKey)).first)
        // The Matrix at 8.7 and Airplane! at 7.0 stay, while Quiet at 5.0 and unrated Dune drop
        // out; the cut therefore lies above 5.0 and at or below 7.0.
        assertEquals(listOf("The Matrix", "Airplane!"), names(MovieTab.TOP_RATED).first)

        // Search trims the query and ignores case, and here only the plot matches.
        assertEquals(listOf("The Matrix"), names(query = "  HACKER ").first)
        // "19" matches the years 1999 and 1980.
        assertEquals(listOf("The Matrix", "Airplane!"), names(query = "19").first)
        // "sci" matches the Sci-Fi genre of two movies.
        assertEquals(listOf("The Matrix", "Dune"), names(query = "sci").first)
        assertEquals(listOf("The Matrix", "Dune"), names(genre = "Sci-Fi").first)
        // The Other genre selects only the movie with no genres.
        assertEquals(listOf("Quiet"), names(genre = "Other").first)

        // Missing ratings and years sort last.
        assertEquals(listOf("The Matrix", "Airplane!", "Quiet", "Dune"), names(sort = "Rating").first)
        // Year sorts newest first, Dune before 1999 and 1980, with Quiet last because it has no
        // year.
        assertEquals(listOf("Dune", "The Matrix", "Airplane!", "Quiet"), names(sort = "Year").first)
        // A-Z compares the full title, so The Matrix sorts under T.
        assertEquals(listOf("Airplane!", "Dune", "Quiet", "The Matrix"), names(sort = "A-Z").first)
        // Z-A is the exact reverse of A-Z.
        assertEquals(listOf("The Matrix", "Quiet", "Dune", "Airplane!"), names(sort = "Z-A").first)
    }

    @Test
    fun aPosterAddressWithEscapedSlashesKeepsItsHost() {
        assertEquals("http://127.0.0.1/posters/1.jpg", ImageUrlSanitizer.sanitize("http:\\/\\/127.0.0.1\\/posters\\/1.jpg"))
    }
}
