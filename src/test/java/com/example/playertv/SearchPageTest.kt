/*
 * The SEARCH page through MainActivity against the Xtream stand-in: typed queries find a movie, a
 * series and a channel, which open their details pages or play (the player's heart keeps the
 * channel as a favourite); a voice recogniser's result fills the query, and the Channels filter
 * chip narrows the results to channels.
 */
package com.example.playertv

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.ProfileContentRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class SearchPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    private fun openSearch(): MainActivity {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("SEARCH").performClick()
        return main
    }

    /** Types [query] on a fresh SEARCH page and opens the result titled [title]. */
    private fun searchAndOpen(query: String, title: String) {
        compose.onNodeWithText("SEARCH").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(query)
        AppHost.waitForText(compose, title)
        compose.onNodeWithText(title).performClick()
    }

    @Test
    fun typedSearchOpensAMovieASeriesAndPlaysAChannel() {
        val main = openSearch()
        searchAndOpen("chase", "Stand-in Chase")
        assertEquals(AppPage.MOVIE_DETAILS, main.currentPage.value)
        compose.onNodeWithText("A courier outruns the city.").assertExists()
        searchAndOpen("HARBOUR ", "Harbour Lights")
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        assertEquals("Harbour Lights", main.selectedSeries.value?.item?.name)
        searchAndOpen("news", "Stand-in News")
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        assertEquals("Stand-in News", main.playerChannel.value?.name)
        // The player's heart keeps the channel in the profile's favourites, keyed as its item.
        AppHost.waitFor(compose) { compose.onAllNodesWithContentDescription("Favorite").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Favorite").performClick()
        val favorites = ProfileContentRepository.getInstance(main).observeFavorites(main.activeProfile.value.id)
        AppHost.waitFor(compose) { runBlocking { favorites.first() }.map { it.uniqueKey } == listOf("${main.playerChannel.value?.sourceId}:LIVE:101") }
    }

    @Test
    fun voiceResultFillsTheQueryAndAFilterChipNarrowsIt() {
        val main = openSearch()
        compose.onNodeWithContentDescription("Voice search").performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("stand-in", "standing"))
        compose.runOnUiThread { shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, spoken) }
        compose.onNode(hasSetTextAction()).assertTextEquals("stand-in")
        // Three movies and two channels.
        AppHost.waitForText(compose, "SEARCH RESULTS (5)")
        AppHost.screenshot(main, "search")
        compose.onNodeWithText("Channels").performClick()
        AppHost.waitForText(compose, "SEARCH RESULTS (2)")
        compose.onNodeWithText("Stand-in News").assertExists()
        compose.onNodeWithText("Stand-in Chase").assertDoesNotExist()
    }
}
