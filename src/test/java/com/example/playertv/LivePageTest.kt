/*
 * The LIVE page through MainActivity against the Xtream stand-in: the channels of an Xtream source
 * and of an M3U source show under their categories; a click chooses a channel and a quick second
 * click on it plays it in the player.
 */
package com.example.playertv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
 * Native rendering in a 960 by 540 dp landscape window lets the LIVE page lay out and be captured
 * by AppHost.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class LivePageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    /**
     * Starts MainActivity, runs the lambda on a fresh IptvSourceRepository to add a source, and
     * opens LIVE. It then waits up to 60 seconds for the channel list and checks both category
     * headers and a channel; both tests rely on these checks.
     */
    private fun showLive(addSource: suspend IptvSourceRepository.() -> Unit): MainActivity {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addSource() }
        compose.onNodeWithText("LIVE").performClick()
        compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodesWithText("Stand-in Sports").fetchSemanticsNodes().isNotEmpty() }
        listOf("News", "Stand-in News", "Sports").forEach { compose.onNodeWithText(it).assertExists() }
        return main
    }

    @Test
    fun xtreamChannelsShowAndAQuickSecondClickPlaysTheChannel() {
        val main = showLive { addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        AppHost.screenshot(main, "live")
        // The first click only selects the channel, so the page stays LIVE.
        compose.onNodeWithText("Stand-in News").performClick()
        assertEquals(AppPage.LIVE, main.currentPage.value)
        // A quick second click on the same channel opens the player.
        compose.onNodeWithText("Stand-in News").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        // The stream address is built from the panel URL, the login and the channel's stream id
        // 101, with a .ts ending.
        assertEquals("${panel.url}/live/viewer/viewer-pass/101.ts", main.playerChannel.value?.url)
        // Waits until the player has loaded, then checks that it plays the same address the
        // activity chose.
        val player = AppHost.loadedPlayer(compose, main)
        assertEquals(main.playerChannel.value?.url, player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun m3uChannelsShow() {
        // The m3u_plus playlist from the same panel must show the same categories and channels
        // that showLive checks.
        showLive { addM3uSource("Playlist", "${panel.url}/get.php?username=viewer&password=viewer-pass&type=m3u_plus") }
    }
}
