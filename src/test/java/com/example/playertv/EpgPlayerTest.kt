/*
 * The EPG in the PLAYER page through MainActivity against the Xtream stand-in: a live channel of an
 * Xtream source gets its short guide from get_short_epg, the overlay's "now" line shows the current
 * programme and the EPG overlay the current and the next one.
 */
package com.example.playertv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.playertv.data.repository.IptvSourceRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class EpgPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun xtreamChannelShowsNowAndNextProgrammes() {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("LIVE").performClick()
        compose.waitUntil(timeoutMillis = 60_000) { shows("Stand-in News") }
        compose.onNodeWithText("Stand-in News").performClick()
        compose.onNodeWithText("Stand-in News").performClick()
        AppHost.loadedPlayer(compose, main)
        compose.waitUntil(timeoutMillis = 60_000) { shows("NOW: News at the Hour") }

        compose.onNodeWithContentDescription("EPG Guide").performClick()
        compose.onNodeWithText("EPG Guide").assertExists()
        compose.onAllNodesWithText("NOW: News at the Hour")[1].assertExists()
        compose.onNodeWithText("NEXT: Evening Report").assertExists()
    }
}
