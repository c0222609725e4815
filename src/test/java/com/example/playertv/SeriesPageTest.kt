/*
 * The SERIES and SERIES_DETAILS pages through MainActivity against the Xtream stand-in: the grid of
 * an Xtream source's series with search, a genre chip and the rating sort; a series' details with
 * two seasons; an episode played on PLAYER, whose row then shows its resume chip and whose entry
 * in HOME's continue watching opens its series again; an HLS episode
 * taken by the player's HLS module.
 */
package com.example.playertv

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.C
import androidx.media3.exoplayer.hls.HlsManifest
import com.example.playertv.data.repository.IptvSourceRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class SeriesPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()
    private val titles = listOf("Harbour Lights", "Night Shift", "Office Hours")

    @After fun stopPanel() = panel.close()

    /** The series titles on screen, in layout order, each once (the featured banner comes first). */
    private fun shownTitles(main: MainActivity) = AppHost.texts(main).filter { it in titles }.distinct()

    @Test
    fun gridSearchGenreSortThenTwoSeasonsAndAnEpisodeResumes() {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("SERIES").performClick()
        AppHost.waitFor(compose) { AppHost.texts(main).contains("3 unique series") }
        compose.onNode(hasSetTextAction()).performTextInput("hospital")
        AppHost.waitFor(compose) { shownTitles(main) == listOf("Night Shift") }
        compose.onNode(hasSetTextAction()).performTextClearance()
        AppHost.waitFor(compose) { shownTitles(main) == titles }
        AppHost.screenshot(main, "series")
        compose.onNodeWithText("Crime Series (1)").performClick()
        AppHost.waitFor(compose) { shownTitles(main) == listOf("Harbour Lights") }
        compose.onNodeWithText("All Series").performClick()
        compose.onNodeWithText("Rating").performClick()
        AppHost.waitFor(compose) { shownTitles(main) == listOf("Office Hours", "Harbour Lights", "Night Shift") }

        compose.onNodeWithText("Harbour Lights").performClick()
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        AppHost.waitFor(compose) { main.seriesDetails.value != null }
        scrollTo("Low Tide")
        AppHost.screenshot(main, "series-details")
        compose.onNodeWithText("Arrival").assertExists()
        compose.onNodeWithText("Season 2").performClick()
        compose.onNodeWithText("Low Tide").assertDoesNotExist()

        compose.onNodeWithText("Return").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        assertEquals("${panel.url}/series/viewer/viewer-pass/5021.wav", main.playerItem.value?.item?.streamUrl)
        // Forward seeks before the stream has loaded too, so the saved position does not wait on it.
        AppHost.waitFor(compose) { compose.onAllNodesWithContentDescription("Forward").fetchSemanticsNodes().isNotEmpty() }
        repeat(2) { compose.onNodeWithContentDescription("Forward").performClick() }
        while (main.currentPage.value == AppPage.PLAYER) {
            compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        scrollTo("Season 2")
        compose.onNodeWithText("Season 2").performClick()
        scrollTo("Return")
        compose.onNodeWithText("RESUME (", substring = true).assertExists()

        compose.onNodeWithText("HOME").performClick()
        // Scrolled to once HOME has loaded, as the loading notice above the rows moves them.
        AppHost.waitFor(compose) { listOf(main.isLoadingChannels, main.isLoadingMovies, main.isLoadingSeries).none { it.value } && "Continue watching" in AppHost.texts(main) }
        scrollTo("Return")
        compose.onNodeWithText("Return").performClick()
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        assertEquals("Harbour Lights", main.selectedSeries.value?.item?.name)
    }

    @Test
    fun anHlsEpisodePlaysThroughTheHlsModule() {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("SERIES").performClick()
        AppHost.waitFor(compose) { "Office Hours" in shownTitles(main) }
        compose.onNodeWithText("Office Hours").performClick()
        AppHost.waitFor(compose) { main.seriesDetails.value != null }
        scrollTo("Overtime")
        compose.onNodeWithText("Overtime").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        assertEquals("${panel.url}/series/viewer/viewer-pass/5032.m3u8", main.playerItem.value?.item?.streamUrl)
        val player = AppHost.loadedPlayer(compose, main)
        val manifest = player.currentManifest as HlsManifest
        val variants = manifest.multivariantPlaylist.variants.map { it.url.toString() }
        assertEquals(3, variants.size)
        assertTrue(manifest.mediaPlaylist.baseUri in variants)
        // Its MP3 track is decoded (the device's decoder, a stand-in here) as the position moves on.
        assertTrue(player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
        AppHost.waitFor(compose) { player.currentPosition > 1_000 }
    }

    /** Scrolls the page's first scrolling list (the details', HOME's rows) to the node that shows [text]. */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text))
}
