/*
 * The HOME page through MainActivity against the Xtream stand-in: the rows fill with the source's
 * content and a played movie continues; an entry taken off continue watching is gone; the profile
 * shortcuts open their panels; a chosen channel plays and a chosen series opens its episodes.
 */
package com.example.playertv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.ProfileContentRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class HomePageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()
    /**
     * Holds the id returned by addXtreamSource. removingEntriesTakesThemOffContinueWatching uses
     * it to tie its saved entries to the source.
     */
    private var sourceId = 0L

    @After fun stopPanel() = panel.close()

    /** Starts the app with the stand-in's source added, on HOME once its content has loaded. */
    private fun startWithSource(): MainActivity {
        // The source is written through the application context before AppHost.start, so
        // MainActivity starts with it already stored. freshProcess is called ahead of that write.
        AppHost.freshProcess()
        sourceId = runBlocking { IptvSourceRepository.create(RuntimeEnvironment.getApplication()).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        // The also-block waits for the "Movies · 3" and "Series · 3" row titles, so callers get
        // HOME only after the panel's three movies and three series have loaded.
        return AppHost.start(compose).get().also { shows("Movies · 3"); shows("Series · 3") }
    }

    /**
     * Unlike the other tests' boolean checks, this shows waits up to 60 s and throws if the text
     * never appears, so calling it is itself an assertion.
     */
    private fun shows(text: String) =
        compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rowsFillAndAPlayedMovieContinues() {
        val main = startWithSource()
        // "Live TV · 2" is the live row's title, counting the panel's two channels named after it.
        listOf("Live TV · 2", "Stand-in News", "Stand-in Sports").forEach { shows(it) }
        // Lazy rows off screen have no nodes. Scrolling the first scrollable node down to "Back to
        // top" composes the lower rows, so the comedy row can be found.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Back to top"))
        listOf("Comedy movies", "Stand-in Laughs").forEach { shows(it) }
        AppHost.screenshot(main, "home")
        compose.onNodeWithText("Back to top").performClick()

        // onFirst is used because the same title can appear in more than one row.
        compose.onAllNodesWithText("Stand-in Space Run").onFirst().performClick()
        assertEquals(AppPage.MOVIE_DETAILS, main.currentPage.value)
        compose.onNodeWithText("Play").performClick()
        // The PlayerView is found in the window's views, and a missing player counts as position
        // 0. The wait ends only once playback has moved past 0, so there is progress to keep.
        AppHost.waitFor(compose) { (AppHost.playerView(main.window.decorView)?.player?.currentPosition ?: 0) > 0 }
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("HOME").performClick()
        // The continue watching card is the one with a progress bar.
        val continues = hasText("Stand-in Space Run") and hasParent(hasAnyChild(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)))
        compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodes(continues, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun removingEntriesTakesThemOffContinueWatching() {
        val main = startWithSource()
        // A movie of the source, and an episode, which is no loaded item.
        val movie = SourcedIptvItem(sourceId, IptvItem("502", "Stand-in Laughs", "", contentType = IptvContentType.MOVIE))
        val episode = SourcedIptvItem(sourceId, IptvItem("5031", "Pilot", "", contentType = IptvContentType.SERIES))
        // Both entries are saved at 60 000 of 600 000 ms, a tenth of the way in, under the active
        // profile's id. The episode id 5031 is not among the loaded items.
        runBlocking { listOf(movie, episode).forEach { ProfileContentRepository.getInstance(main).saveWatchProgress(main.activeProfile.value.id, it, 60_000, 600_000) } }
        shows("Continue watching")
        compose.onNodeWithText("Manage history").performClick()
        // On pass 0 the loop waits for 2 remove buttons and on pass 1 for 1. Each click therefore
        // lands only after the previous removal has redrawn the list.
        repeat(2) {
            compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodesWithContentDescription("Remove from history").fetchSemanticsNodes().size == 2 - it }
            compose.onAllNodesWithContentDescription("Remove from history").onFirst().performClick()
        }
        // With both entries gone, the whole "Continue watching" row disappears, not only its
        // cards.
        compose.waitUntil(timeoutMillis = 60_000) { compose.onAllNodesWithText("Continue watching").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun profileShortcutsOpenThePickerAndTheSwitcher() {
        // No source is added, since the profile shortcuts need no content.
        val main = AppHost.start(compose).get()
        // The profile shortcut is labelled with the active profile's name, so it is looked up by
        // that name.
        compose.onNodeWithText(main.activeProfile.value.name).performClick()
        shows("Add profile")
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Switch profile").performClick()
        shows("Create aLIN TV Profile")
    }

    @Test
    fun aChosenChannelPlaysAndAChosenSeriesOpensItsEpisodes() {
        val main = startWithSource()
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Stand-in News"))
        compose.onNodeWithText("Stand-in News").performClick()
        AppHost.loadedPlayer(compose, main)
        // playerChannel holds the live channel chosen on HOME, checked after loadedPlayer has
        // waited for the player.
        assertEquals("Stand-in News", main.playerChannel.value?.name)
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        // After the back press HOME is shown again, and the series row is awaited before its card
        // is clicked.
        shows("Office Hours")
        compose.onAllNodesWithText("Office Hours").onFirst().performClick()
        assertEquals(AppPage.SERIES_DETAILS, main.currentPage.value)
        AppHost.waitFor(compose) { main.seriesDetails.value != null }
        // performScrollToNode fails if no episode is titled "Pilot", so this scroll is the check
        // that the season's episodes loaded.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Pilot"))
    }
}
