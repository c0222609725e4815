/*
 * The MOVIES and MOVIE_DETAILS pages through MainActivity against the Xtream stand-in: the movies
 * of a source list with their genres; a tab, a search, a genre and a sort narrow and order them; a
 * movie's details play it, and "Recently watched" lists it after.
 */
package com.example.playertv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.playertv.data.repository.IptvSourceRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel

/**
 * Native rendering in a 960 by 540 dp landscape window lets the screenshots capture the movie
 * pages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class MoviesPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    /** Waits until the movie titles on screen are the expected ones, in order. */
    private fun shows(vararg expected: String) {
        compose.waitUntil(timeoutMillis = 60_000) {
            compose.onAllNodesWithText("Stand-in", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text } == expected.toList()
        }
    }

    @Test
    fun moviesListNarrowSortThenPlayFromDetails() {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("MOVIES").performClick()
        // The titles appear only once the source's movies have loaded.
        shows("Stand-in Chase", "Stand-in Laughs", "Stand-in Space Run")
        // The genre chips with their counts, and the year and rating line, come from the panel's
        // movie data.
        listOf("Action (2)", "Comedy (1)", "Thriller (1)", "Sci-Fi (1)", "Adventure (1)", "2021 · ★ 7.8").forEach { compose.onNodeWithText(it).assertExists() }
        AppHost.screenshot(main, "movies")

        compose.onNodeWithText("Top rated").performClick()
        shows("Stand-in Chase", "Stand-in Space Run")
        compose.onNodeWithText("All").performClick()
        // No title contains "garden", so the match comes from another searched field of that
        // movie.
        compose.onNode(hasSetTextAction()).performTextInput("garden")
        shows("Stand-in Laughs")
        // Clearing the query before choosing a genre keeps the next list from being narrowed
        // twice.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Action (2)").performClick()
        shows("Stand-in Chase", "Stand-in Space Run")
        // A second click on the same chip turns the genre off, as the full three-title list under
        // Rating shows.
        compose.onNodeWithText("Action (2)").performClick()
        compose.onNodeWithText("Rating").performClick()
        // Rating puts Space Run above Chase, with Laughs last.
        shows("Stand-in Space Run", "Stand-in Chase", "Stand-in Laughs")

        compose.onNodeWithText("Stand-in Chase").performClick()
        // Clicking a title opens its details page rather than playing it.
        assertEquals(AppPage.MOVIE_DETAILS, main.currentPage.value)
        listOf("A courier outruns the city.", "Action, Thriller", "2021 · ★ 7.8").forEach { compose.onNodeWithText(it).assertExists() }
        AppHost.screenshot(main, "movie-details")
        compose.onNodeWithText("Play").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        // The stream address joins the panel URL, the login and the movie id 501.
        assertEquals("${panel.url}/movie/viewer/viewer-pass/501.mp4", main.playerItem.value?.item?.streamUrl)
        // The stand-in's tone plays; once it has moved on, Back saves the position.
        AppHost.waitFor(compose) { (AppHost.playerView(main.window.decorView)?.player?.currentPosition ?: 0) > 0 }
        // The first Back leaves the player and returns to the details page.
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(AppPage.MOVIE_DETAILS, main.currentPage.value)
        // The second Back returns to the movie list, where the Recently watched tab now holds the
        // played movie.
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Recently watched").performClick()
        shows("Stand-in Chase")
    }
}
