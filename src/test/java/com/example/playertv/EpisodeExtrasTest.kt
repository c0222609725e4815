/*
 * The PLAYER page's extras for an episode chosen on SERIES_DETAILS, against the Xtream stand-in:
 * the skip-intro button during the episode's intro, the external subtitle found next to the stream
 * (search, then a language choice), and the next-episode countdown that plays the next episode or
 * is cancelled; a WebVTT subtitle, known by its address (spaces around it or not) or by its text,
 * is kept as WebVTT.
 */
package com.example.playertv

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.SubtitlesRepository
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class EpisodeExtrasTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()

    @After fun stopPanel() = panel.close()

    @Test
    fun introIsSkippedSubtitlesLoadAndTheNextEpisodeFollowsUnlessCancelled() {
        val main = AppHost.start(compose).get()
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        compose.onNodeWithText("SERIES").performClick()
        AppHost.waitFor(compose) { compose.onAllNodesWithText("Harbour Lights").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Harbour Lights")[0].performClick()
        AppHost.waitFor(compose) { main.seriesDetails.value != null }
        var player = playArrival(main)

        // During the intro the button shows, and it seeks past the intro.
        compose.runOnUiThread { player.pause(); player.seekTo(5_000) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("SKIP INTRO", substring = true).performClick()
        assertEquals(20_000.0, player.currentPosition.toDouble(), 100.0)
        compose.onNodeWithText("SKIP INTRO", substring = true).assertDoesNotExist()

        // "Search subtitles" loads <stream>.srt in the preferred language; a language choice is
        // saved and loads it in that language.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Subtitles").performClick()
        compose.onNodeWithText("Search & Auto-Translate Subtitles", substring = true).performClick()
        AppHost.waitFor(compose) { subtitleLanguage(player) == "ar" }
        compose.onNodeWithText("English").performClick()
        AppHost.waitFor(compose) { subtitleLanguage(player) == "en" }
        assertEquals(SubtitleLanguage.ENGLISH, SubtitleManager.getPreferredLanguage(main))
        assertEquals(
            "The harbour lights come on.",
            java.io.File(player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].uri.path!!).readText().trim().lines().last()
        )
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }

        // At the end, the countdown plays the season's next episode.
        playToTheEnd(player)
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitForIdle()
        assertEquals("Low Tide", main.playerItem.value?.item?.name)

        // Cancelled, it leaves the ended episode as it is.
        while (main.currentPage.value == AppPage.PLAYER) {
            compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }
        player = playArrival(main)
        playToTheEnd(player)
        compose.onNodeWithText("Cancel").performClick()
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitForIdle()
        assertEquals("Arrival", main.playerItem.value?.item?.name)
        compose.onNodeWithText("Next episode in", substring = true).assertDoesNotExist()
    }

    @Test
    fun aVttSubtitleIsKeptAsVtt() {
        val pasted = SubtitleManager.createSubtitle(" http://127.0.0.1/arrival.vtt ", SubtitleLanguage.ENGLISH)
        assertEquals(SubtitleFormat.VTT, pasted?.format)
        panel.routes["subs"] = { _, _ -> XtreamPanel.Reply(200, "text/vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nمرحبا\n".toByteArray()) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val subtitle = runBlocking { SubtitlesRepository.getInstance(context).downloadAndCacheSubtitle("${panel.url}/subs/arrival.vtt", SubtitleLanguage.ARABIC) }!!
        assertEquals(SubtitleFormat.VTT, subtitle.format)
        assertEquals("WEBVTT", java.io.File(Uri.parse(subtitle.url).path!!).readLines().first())
    }

    private fun playArrival(main: MainActivity): Player {
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Arrival"))
        compose.onNodeWithText("Arrival").performClick()
        return AppHost.loadedPlayer(compose, main)
    }

    private fun playToTheEnd(player: Player) {
        compose.runOnUiThread { player.seekTo(35_000); player.play() }
        AppHost.waitFor(compose) { compose.onAllNodesWithText("Next episode in", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun subtitleLanguage(player: Player): String? =
        player.currentMediaItem?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.language
}
