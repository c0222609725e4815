/*
 * Favourites through MainActivity against the Xtream stand-in: a movie added from its details page
 * and a series (found by SEARCH) starred on its details page show on FAVORITES under their tabs;
 * an entry opens its details page, and removing it takes it off the list.
 */
package com.example.playertv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
 * Robolectric runs this class with native graphics and a 960×540 dp landscape configuration, so
 * Compose draws real pixels and AppHost.screenshot has an image to write.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class FavoritesPageTest {
    /**
     * The empty rule launches no activity. AppHost.start opens MainActivity, and the rule only
     * finds nodes in what is on screen and waits on it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The panel starts when the test instance is built, so each test method gets its own server
     * until stopPanel closes it.
     */
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    @Test
    fun addFromDetailsSeeOnMyListOpenThenRemove() {
        val main = AppHost.start(compose).get()
        // The source is added after the activity is up, so the MOVIES list is waited on rather
        // than assumed to be filled at once.
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("MOVIES").performClick()
        AppHost.waitForText(compose, "Stand-in Chase")
        compose.onNodeWithText("Stand-in Chase").performClick()
        compose.onNodeWithText("Add to My List").performClick()
        // The button's label turning to "Remove from My List" confirms the movie is stored before
        // the test moves to SEARCH.
        AppHost.waitForText(compose, "Remove from My List")
        compose.onNodeWithText("SEARCH").performClick()
        // hasSetTextAction finds the search field. The query is lowercase while the title is
        // capitalised, so the search has to match "Office Hours" whatever the case.
        compose.onNode(hasSetTextAction()).performTextInput("office")
        AppHost.waitForText(compose, "Office Hours")
        compose.onNodeWithText("Office Hours").performClick()
        // No wait follows this toggle. The "All (2)" count awaited on FAVORITES is what confirms
        // the series was starred.
        compose.onNodeWithContentDescription("My List").performClick()

        compose.onNodeWithText("FAVORITES").performClick()
        // Waiting on the count, not a title, makes sure both entries have loaded: one movie and
        // one series, which the tab labels then split as 1 and 1.
        AppHost.waitForText(compose, "All (2)")
        listOf("Stand-in Chase", "Office Hours", "Movies (1)", "Series (1)").forEach { compose.onNodeWithText(it).assertExists() }
        AppHost.screenshot(main, "favorites")
        // The series tab filters the list, so the movie's title is no longer in the tree at all.
        compose.onNodeWithText("Series (1)").performClick()
        compose.onNodeWithText("Stand-in Chase").assertDoesNotExist()
        compose.onNodeWithText("Office Hours").performClick()
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        assertEquals("Office Hours", main.selectedSeries.value?.item?.name)

        compose.onNodeWithText("FAVORITES").performClick()
        // Only the movie's title is awaited here, so on return the page lists every entry again
        // rather than keeping the series filter.
        AppHost.waitForText(compose, "Stand-in Chase")
        compose.onNodeWithText("Stand-in Chase").performClick()
        assertEquals(AppPage.MOVIE_DETAILS, main.currentPage.value)
        compose.onNodeWithText("FAVORITES").performClick()
        AppHost.waitForText(compose, "All (2)")
        // Movies come first: the first remove button is the movie's.
        compose.onAllNodesWithContentDescription("Remove from My List")[0].performClick()
        // Removal drops the count from 2 to 1, and the movie's title is gone from the list.
        AppHost.waitForText(compose, "All (1)")
        compose.onNodeWithText("Stand-in Chase").assertDoesNotExist()
    }
}
