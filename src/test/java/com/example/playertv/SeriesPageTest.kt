/*
 * The SERIES and SERIES_DETAILS pages through MainActivity against the Xtream stand-in: the grid of
 * an Xtream source's series with search, a genre chip and the rating sort; a series' details with
 * two seasons; an episode played on PLAYER, whose row then shows its resume chip.
 */
package com.example.playertv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.example.playertv.data.repository.IptvSourceRepository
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
import java.time.Duration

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
        waitFor { shownTitles(main).size == 3 }
        AppHost.screenshot(main, "series")
        assertEquals(titles, shownTitles(main))

        compose.onNode(hasSetTextAction()).performTextInput("hospital")
        waitFor { shownTitles(main) == listOf("Night Shift") }
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Crime Series (1)").performClick()
        waitFor { shownTitles(main) == listOf("Harbour Lights") }
        compose.onNodeWithText("All Series").performClick()
        compose.onNodeWithText("Rating").performClick()
        waitFor { shownTitles(main) == listOf("Office Hours", "Harbour Lights", "Night Shift") }

        compose.onNodeWithText("Harbour Lights").performClick()
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        waitFor { main.seriesDetails.value != null }
        scrollTo("Low Tide")
        AppHost.screenshot(main, "series-details")
        compose.onNodeWithText("Arrival").assertExists()
        compose.onNodeWithText("Season 2").performClick()
        compose.onNodeWithText("Low Tide").assertDoesNotExist()

        compose.onNodeWithText("Return").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        assertEquals("${panel.url}/series/viewer/viewer-pass/5021.wav", main.playerItem.value?.item?.streamUrl)
        // Paused as soon as it is there, so that the episode does not run out on the test's clock.
        waitFor { playerView(main.window.decorView)?.player != null }
        val player = playerView(main.window.decorView)!!.player!!
        compose.runOnUiThread { player.pause() }
        waitFor { player.playbackState == Player.STATE_READY }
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
    }

    /** Scrolls the details' list to the row that shows [text]. */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text))

    /** ExoPlayer moves on Robolectric's clock, which moves when the main looper is idled with time. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }
}
