/*
 * Downloads through MainActivity against the Xtream stand-in: a movie page's Download fetches the
 * stream into a file that DOWNLOADS lists, keeps over a restart and plays; an HLS episode is fetched
 * segment by segment from its master playlist's best variant, then deleted with its file; a slow
 * movie download, paused, resumes from the bytes on disk.
 */
package com.example.playertv

import android.net.Uri
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.playertv.data.download.AlinTvDownloadManager
import com.example.playertv.data.repository.IptvSourceRepository
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class DownloadsPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = XtreamPanel().start()

    private lateinit var app: ActivityController<MainActivity>
    private val main get() = app.get()

    /** The app is closed, so that no page of it runs on into the next test. */
    @After fun closeAppAndPanel() {
        app.pause().stop().destroy()
        panel.close()
    }

    private fun startWithSource() {
        app = AppHost.start(compose)
        runBlocking { IptvSourceRepository.create(main).addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
    }

    private fun waitForText(text: String) = AppHost.waitFor(compose) { AppHost.texts(main).any { text in it } }

    private fun download() = AlinTvDownloadManager.downloadsFlow.value.single()

    /** The stand-in's body at [path] of the viewer's account. */
    private fun body(path: String) = URL("${panel.url}/$path").readBytes()

    private fun openMovie() {
        compose.onNodeWithText("MOVIES").performClick()
        waitForText("Stand-in Chase")
        compose.onNodeWithText("Stand-in Chase").performClick()
    }

    /** Clicks the "⋯" download of [episode]'s row in [series]' first season. */
    private fun downloadEpisode(series: String, episode: String) {
        compose.onNodeWithText("SERIES").performClick()
        waitForText(series)
        compose.onAllNodesWithText(series).onLast().performClick()
        AppHost.waitFor(compose) { main.seriesDetails.value != null }
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(episode))
        compose.onNode(hasText("⋯") and hasParent(hasText(episode))).performClick()
        compose.onNodeWithText("DOWNLOADS").performClick()
    }

    @Test
    fun movieDownloadIsListedKeptOverARestartAndPlaysFromItsFile() {
        startWithSource()
        openMovie()
        compose.onNodeWithText("Download").performClick()
        compose.onNodeWithText("DOWNLOADS").performClick()
        waitForText("COMPLETED")
        val file = File(download().localFilePath!!)
        assertArrayEquals(body("movie/viewer/viewer-pass/501.mp4"), file.readBytes())

        // A new process reads the list back from the preferences.
        AppHost.forgetDownloads()
        compose.onNodeWithText("HOME").performClick()
        compose.onNodeWithText("DOWNLOADS").performClick()
        waitForText("COMPLETED")
        compose.onNodeWithText("Stand-in Chase").assertExists()
        AppHost.screenshot(main, "downloads")
        compose.onNodeWithText("Play").performClick()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        assertEquals(Uri.fromFile(file).toString(), main.playerItem.value?.item?.streamUrl)
        assertEquals(20_000L, AppHost.loadedPlayer(compose, main).duration)
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(AppPage.DOWNLOADS, main.currentPage.value)
    }

    @Test
    fun hlsEpisodeTakesTheBestVariantThenIsDeletedWithItsFile() {
        startWithSource()
        downloadEpisode("Office Hours", "Overtime")
        waitForText("COMPLETED")
        compose.onNodeWithText("Overtime").assertExists()
        // The master lists low, high and mid: the highest bandwidth's three segments, joined.
        val file = File(download().localFilePath!!)
        val segments = (0..2).map { body("series/viewer/viewer-pass/5032/high-$it.mp3") }
        assertArrayEquals(segments.reduce(ByteArray::plus), file.readBytes())

        compose.onNodeWithContentDescription("Delete").performClick()
        waitForText("No downloads")
        assertFalse(file.exists())
    }

    @Test
    fun pausedDownloadResumesFromTheBytesOnDisk() {
        startWithSource()
        val ranges = CopyOnWriteArrayList<String>()
        val movies = panel.routes.getValue("movie")
        panel.routes["movie"] = { exchange, query -> ranges += exchange.requestHeaders.getFirst("Range") ?: "whole"; movies(exchange, query) }
        // The twenty-second tone (320 KB) comes in five pieces, three seconds apart.
        panel.chunkDelayMs = 3_000
        openMovie()
        compose.onNodeWithText("Download").performClick()
        compose.onNodeWithText("DOWNLOADS").performClick()
        AppHost.waitFor(compose) { AlinTvDownloadManager.downloadsFlow.value.singleOrNull()?.bytesDownloaded ?: 0 > 0 }
        val job = AlinTvDownloadManager.activeDownloadJobs.getValue(download().id)
        compose.onNodeWithContentDescription("Pause").performClick()
        AppHost.waitFor(compose) { job.isCompleted }
        waitForText("PAUSED")
        val file = File(download().localFilePath!!)
        val onDisk = file.length()
        assertTrue(onDisk in 1 until 320_044)

        panel.chunkDelayMs = 0
        compose.onNodeWithContentDescription("Resume").performClick()
        waitForText("COMPLETED")
        assertEquals(listOf("whole", "bytes=$onDisk-"), ranges.toList())
        assertArrayEquals(body("movie/viewer/viewer-pass/501.mp4"), file.readBytes())
    }
}
