/*
 * The FREE_TV page through MainActivity: the bundled channels by country and by category, the
 * live-subscription list, the public VOD defaults and a playlist switch; a channel fed from the
 * Xtream stand-in plays after the ad path, and one whose stream fails is disabled and no longer
 * listed.
 */
package com.example.playertv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.playertv.data.iptv.FreeTvRepository
import com.example.playertv.data.iptv.TVChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class FreeTvPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Only the second test uses the panel, building its channel URLs on the panel's live route.
     */
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    /** Opens FREE_TV with [fed] as the cached list (the bundled files when empty). */
    private fun showFreeTv(vararg fed: TVChannel): MainActivity {
        val main = AppHost.start(compose).get()
        // Setting the in-memory cache before FREE_TV opens makes the page read this list. With no
        // arguments the empty list becomes null, so showFreeTv() falls back to the bundled files,
        // while showFreeTv(good, bad) feeds exactly those two channels.
        FreeTvRepository.cachedChannelsMemory = fed.toList().ifEmpty { null }
        compose.onNodeWithText("FREE_TV").performClick()
        return main
    }

    /**
     * This check does not wait. It reads the current tree once, so it is used only after a
     * waitForText has shown that the page has redrawn.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bundledChannelsShowByCountryAndCategory() {
        val main = showFreeTv()
        AppHost.waitForText(compose, "Maroc Info")
        // Country headers carry an English and an Arabic name. They are matched with substring =
        // true, so any other text in the header does not fail the check.
        listOf("Morocco / المغرب", "France / فرنسا").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        AppHost.screenshot(main, "free-tv")
        // By category regroups the same bundled channels, so category names appear next to
        // channels from both countries.
        compose.onNodeWithText("By category").performClick()
        AppHost.waitForText(compose, "Documentary")
        listOf("Drama", "Atlas Culture", "Paris Découverte", "La Piazza").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Live TV Subscription").performClick()
        AppHost.waitForText(compose, "Stadium Live (S)")
        compose.onNodeWithText("Public VOD").performClick()
        AppHost.waitForText(compose, "Coastline S01E01")
        compose.onNodeWithText("Harbour Lights").assertExists()

        compose.onNodeWithText("Playlists").performClick()
        AppHost.waitForText(compose, "Country: Morocco")
        // After the "Country: Morocco" playlist is chosen, By country lists Paris Découverte while
        // Maroc Info is absent, so the playlist choice changes which channels the page shows.
        compose.onNodeWithText("Country: Morocco").performClick()
        compose.onNodeWithText("By country").performClick()
        AppHost.waitForText(compose, "Paris Découverte")
        assertTrue(!shows("Maroc Info"))
    }

    @Test
    fun aChannelPlaysAfterTheAdAndAFailingOneIsDisabled() {
        // Both channels use the panel's live route. The test expects id 101 to play and the stream
        // at id 999 to fail.
        val good = TVChannel("Stand-in Free News", "${panel.url}/live/viewer/viewer-pass/101.ts", country = "FR", categoryName = "News")
        val bad = TVChannel("Broken Free Channel", "${panel.url}/live/viewer/viewer-pass/999.ts", country = "FR", categoryName = "News")
        val main = showFreeTv(good, bad)
        AppHost.waitForText(compose, "Stand-in Free News")
        compose.onNodeWithText("Stand-in Free News").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        // ShadowLog keeps the app's Log calls. An ALIN_STARTIO entry starting with
        // STARTIO_AD_CLOSED shows the ad path finished before the player page took over.
        assertTrue(ShadowLog.getLogsForTag("ALIN_STARTIO").any { it.msg.startsWith("STARTIO_AD_CLOSED") })
        // Comparing the loaded media item's URI with the channel URL proves the player got this
        // channel's own stream.
        assertEquals(good.url, AppHost.loadedPlayer(compose, main).currentMediaItem?.localConfiguration?.uri.toString())

        // Setting currentPage directly returns to FREE_TV without back navigation, so the list is
        // built again.
        main.currentPage.value = AppPage.FREE_TV
        AppHost.waitForText(compose, "Broken Free Channel")
        compose.onNodeWithText("Broken Free Channel").performClick()
        // The wait ends once the failing stream's URL is recorded among the disabled URLs read
        // with the activity as context.
        AppHost.waitFor(compose) { bad.url in FreeTvRepository.getDisabledChannelUrls(main) }
        main.currentPage.value = AppPage.FREE_TV
        // The good channel is awaited first, so the absence check runs on a list already rebuilt
        // without the disabled one.
        AppHost.waitForText(compose, "Stand-in Free News")
        assertTrue(!shows("Broken Free Channel"))
    }
}
