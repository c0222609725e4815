/*
 * The PLAYER page through MainActivity: a chosen stream plays, the controls act on the player,
 * Back closes one layer at a time and then leaves, the side channel menu switches channels and
 * lists the ones played in its Recent tab, a failing stream shows the error panel whose Retry
 * reloads it; the settings panel's screen size and sleep timer act on the player, and its audio
 * language is chosen again for the next stream.
 */
package com.example.playertv

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.playertv.data.iptv.IptvContentType
import com.example.playertv.data.iptv.IptvItem
import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.iptv.TVChannel
import com.example.playertv.data.repository.ProfileContentRepository
import com.example.playertv.profiles.ProfileManager
import kotlinx.coroutines.runBlocking
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile private var failing = true
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before fun startServer() {
        // Both bodies are built once per test at 30 seconds each, and every successful request
        // gets the whole body.
        val wav = wav(seconds = 30)
        val mkv = mkv(seconds = 30)
        server.createContext("/") { exchange ->
            val ok = exchange.requestURI.path != "/flaky.wav" || !failing
            // Paths ending in .mkv get the Matroska body, and every other path gets the WAV.
            val body = if (exchange.requestURI.path.endsWith(".mkv")) mkv else wav
            exchange.responseHeaders.add("Content-Type", if (body === mkv) "video/x-matroska" else "audio/wav")
            // A failure sends 404 with length -1, which the JDK server treats as a response with
            // no body.
            exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) body.size.toLong() else -1)
            if (ok) exchange.responseBody.write(body)
            exchange.close()
        }
        // A cached thread pool lets several requests be served at once.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    @After fun stopServer() = server.stop(0)

    @Test
    fun vodPlaysSeeksBackClosesLayersThenLeavesAndResumes() {
        val main = AppHost.start(compose).get()
        // Kept so the test can check that leaving the player restores the activity's orientation.
        val orientation = main.requestedOrientation
        val movie = SourcedIptvItem(1, IptvItem(id = "7", name = "Movie", streamUrl = "$base/movie.wav", contentType = IptvContentType.MOVIE))
        compose.runOnUiThread {
            // The page is set to MOVIES before playing, so leaving the player must return there.
            main.currentPage.value = AppPage.MOVIES
            main.playItem(movie)
        }
        // Audio under Robolectric plays as fast as it is written, so the stream may have played to
        // its end by now: the test pauses the player to measure the controls from a still position.
        val player = waitForReady(main)
        // The screen is kept on while the player shows.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        compose.runOnUiThread { player.pause() }
        // The Play control resumes a paused player.
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(player.playWhenReady)
        compose.runOnUiThread { player.pause() }
        val paused = player.currentPosition
        compose.onNodeWithContentDescription("Rewind").performClick()
        compose.onNodeWithContentDescription("Rewind").performClick()
        // Two Rewind clicks move back 10 seconds each, floored at 0: a pause at 25,000 ms gives
        // 5,000 ms, and a pause at 12,000 ms gives 0.
        val rewound = (paused - 20_000).coerceAtLeast(0)
        assertEquals(rewound.toDouble(), player.currentPosition.toDouble(), 100.0)
        compose.onNodeWithContentDescription("Forward").performClick()
        val position = player.currentPosition
        // Forward moves 10 seconds on, so 5,000 ms becomes 15,000 ms; this position is the one
        // later saved and resumed.
        assertEquals(rewound + 10_000.0, position.toDouble(), 100.0)

        compose.onNodeWithContentDescription("Fullscreen").performClick()
        compose.onNodeWithContentDescription("Lock").performClick()
        // The first Back undoes fullscreen, so the orientation request drops to unspecified while
        // the lock stays.
        back(main)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.requestedOrientation)
        compose.onNodeWithContentDescription("Unlock").assertExists()
        // The second Back releases the lock and stays on the player.
        back(main)
        compose.onNodeWithContentDescription("Lock").assertExists()
        assertEquals(AppPage.PLAYER, main.currentPage.value)
        // The third Back leaves for MOVIES, removes the PlayerView and stops the player. It also
        // restores the orientation and clears the keep-screen-on flag.
        back(main)
        assertEquals(AppPage.MOVIES, main.currentPage.value)
        assertNull(playerView(main.window.decorView))
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(orientation, main.requestedOrientation)
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val history = ProfileContentRepository.getInstance(main)
        val profileId = ProfileManager(main).activeProfile.id
        // Watch progress is saved for the active profile and must land within 100 ms of the
        // position the player was left at.
        waitFor { runBlocking { history.getWatchProgress(profileId, movie) }?.positionMs in position - 100..position + 100 }
        compose.runOnUiThread { main.playItem(movie) }
        // Playing the same movie again offers Resume Playback instead of starting over.
        waitFor { AppHost.texts(main).contains("Resume Playback") }
        val again = playerView(main.window.decorView)!!.player!!
        compose.runOnUiThread { again.pause() }
        // Resume seeks to the saved position and closes the prompt.
        compose.onNodeWithText("Resume").performClick()
        assertEquals(position.toDouble(), again.currentPosition.toDouble(), 100.0)
        compose.onNodeWithText("Resume Playback").assertDoesNotExist()
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(again.playWhenReady)
    }

    @Test
    fun liveChannelListSwitchesChannelsAndFailingStreamRetries() {
        val main = AppHost.start(compose).get()
        // Only the second channel points at /flaky.wav, the path the server fails while failing is
        // true.
        val channels = listOf(TVChannel("One", "$base/one.wav"), TVChannel("Two", "$base/flaky.wav"), TVChannel("Three", "$base/three.wav"))
        // Playing the third channel with the full list gives the side menu and the Next control
        // their channel order.
        compose.runOnUiThread { main.playChannel(channels[2], channels) }
        waitForReady(main)

        compose.onNodeWithContentDescription("Channels").performClick()
        compose.onAllNodesWithText("Two")[0].assertExists()
        // Back closes the open channel menu first, as the vanished search field shows.
        back(main)
        compose.onNodeWithText("Search channels...").assertDoesNotExist()
        // The side menu switches the playing channel.
        compose.onNodeWithContentDescription("Channels").performClick()
        // Choosing a channel in the menu switches playback and closes the menu.
        compose.onNodeWithText("One").performClick()
        assertEquals(channels[0], main.playerChannel.value)
        waitFor { playerView(main.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri.toString() == "$base/one.wav" }
        waitForReady(main)
        compose.onNodeWithText("Search channels...").assertDoesNotExist()
        // Its Recent tab lists the channels played, the first one among them.
        compose.onNodeWithContentDescription("Channels").performClick()
        compose.onNodeWithText("Recent").performClick()
        // Three, which was played first, is listed; Two has never played, so it is absent.
        compose.onAllNodesWithText("Three")[0].assertExists()
        compose.onNodeWithText("Two").assertDoesNotExist()
        back(main)

        // Next moves from One to Two, the failing stream, so the error panel appears.
        compose.onNodeWithContentDescription("Next").performClick()
        assertEquals(channels[1], main.playerChannel.value)
        waitFor { AppHost.texts(main).contains("Playback Error") }
        // Letting the server answer before Retry is pressed makes the reload succeed.
        failing = false
        compose.onNodeWithText("Retry").performClick()
        val player = waitForReady(main)
        // Retry reloads the same address rather than moving to another channel.
        assertEquals("$base/flaky.wav", player.currentMediaItem?.localConfiguration?.uri.toString())
        waitFor { !AppHost.texts(main).contains("Playback Error") }
    }

    @Test
    fun settingsPanelScreenSizeAndSleepTimerActOnThePlayer() {
        val main = AppHost.start(compose).get()
        val movie = SourcedIptvItem(1, IptvItem(id = "8", name = "Film", streamUrl = "$base/film.wav", contentType = IptvContentType.MOVIE))
        compose.runOnUiThread { main.playItem(movie) }
        val player = waitForReady(main)
        compose.onNodeWithText("Settings").performClick()
        // Fill switches the PlayerView to fill resizing.
        compose.onNodeWithText("Fill").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView(main.window.decorView)!!.resizeMode)

        compose.onNodeWithText("15m").performScrollTo().performClick()
        compose.onNodeWithText("Playback will stop in 15 minutes.").assertExists()
        // The timer runs on the Compose clock, so after 14 minutes playback still continues.
        compose.mainClock.advanceTimeBy(14 * 60_000L)
        compose.waitForIdle()
        assertTrue(player.playWhenReady)
        // Another 61 seconds passes the 15-minute mark, and the timer pauses the player.
        compose.mainClock.advanceTimeBy(61_000L)
        compose.waitForIdle()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun chosenAudioLanguageIsChosenAgainWhenTheNextStreamStarts() {
        val main = AppHost.start(compose).get()
        // Both movies end in .mkv, so each gets the body with English and French tracks.
        val movies = (1..2).map { SourcedIptvItem(1, IptvItem(id = "$it", name = "Tracks $it", streamUrl = "$base/tracks$it.mkv", contentType = IptvContentType.MOVIE)) }
        compose.runOnUiThread { main.playItem(movies[0]) }
        val first = waitForReady(main)
        // The file writes "eng" and "fre", the player reports them as "en" and "fr", and English
        // is selected at first.
        assertEquals("en", selectedAudio(first))
        compose.onNodeWithText("Settings").performClick()
        // The French option is found by its label text in the settings panel.
        compose.onNodeWithText("fr ").performScrollTo().performClick()
        waitFor { selectedAudio(first) == "fr" }

        compose.runOnUiThread { main.playItem(movies[1]) }
        waitFor { playerView(main.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri.toString() == movies[1].item.streamUrl }
        val next = waitForReady(main)
        // The second stream starts with French selected again, without the settings panel being
        // opened.
        waitFor { selectedAudio(next) == "fr" }
    }

    @Test
    fun networkErrorsReconnectUpToTheLimitOtherErrorsShowAtOnce() {
        // Drives the listener on a bare ExoPlayer with no activity; error, attempts and requests
        // are the states the test reads back.
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val error = mutableStateOf<String?>(null)
        val attempts = mutableIntStateOf(0)
        val requests = mutableIntStateOf(0)
        val listener = PlayerEventListener(
            player, mutableStateOf(false), mutableStateOf(true), mutableLongStateOf(0), mutableIntStateOf(0), {},
            mutableStateOf(false), error, mutableStateOf(null), attempts, mutableLongStateOf(0),
            mutableStateOf(false), { playerText(it, "en") }, requests
        )
        val network = PlaybackException("refused", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        // Each of the first MAX_AUTO_RECONNECT_ATTEMPTS network errors asks for a reconnect and
        // shows no error.
        repeat(MAX_AUTO_RECONNECT_ATTEMPTS) { listener.onPlayerError(network) }
        assertEquals(MAX_AUTO_RECONNECT_ATTEMPTS, requests.intValue)
        assertNull(error.value)
        // One more error past the limit asks for nothing and shows the network message.
        listener.onPlayerError(network)
        assertEquals(MAX_AUTO_RECONNECT_ATTEMPTS, requests.intValue)
        assertEquals("Connection problem. Check your network.", error.value)

        // Reaching READY resets the attempt count to 0.
        listener.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(0, attempts.intValue)
        // A bad HTTP status is not retried: its message shows at once and the request count stays
        // the same.
        listener.onPlayerError(PlaybackException("404", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals("The provider's server is unavailable.", error.value)
        assertEquals(MAX_AUTO_RECONNECT_ATTEMPTS, requests.intValue)
        // The test releases the player it built itself.
        player.release()
    }

    /**
     * Presses Back on the UI thread, then lets Compose settle before the next check.
     */
    private fun back(main: MainActivity) {
        compose.runOnUiThread { main.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun waitForReady(main: MainActivity): Player = AppHost.loadedPlayer(compose, main)

    private fun waitFor(condition: () -> Boolean) = AppHost.waitFor(compose, condition)

    private fun playerView(view: View): PlayerView? = AppHost.playerView(view)

    /**
     * Returns the language of the first selected audio group, or null when no audio group is
     * selected.
     */
    private fun selectedAudio(player: Player): String? = player.currentTracks.groups
        .firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }?.mediaTrackGroup?.getFormat(0)?.language

    /** A Matroska file of two 16-bit mono PCM audio tracks of silence, in English and French. */
    private fun mkv(seconds: Int, rate: Int = 8000): ByteArray {
        // Joins the body parts, writes the id with its leading zero bytes dropped (0xAE as one
        // byte, 0x73C5 as two), then writes the length as eight big-endian bytes. That length's
        // top byte is 0x01, the EBML form of an eight-byte size.
        fun element(id: Long, vararg body: ByteArray): ByteArray {
            val data = body.fold(ByteArray(0)) { all, part -> all + part }
            val idBytes = (3 downTo 0).map { (id shr (8 * it)).toByte() }.dropWhile { it == 0.toByte() }.toByteArray()
            return idBytes + ByteBuffer.allocate(8).putLong(data.size.toLong() or (1L shl 56)).array() + data
        }
        // Numbers are always written as eight big-endian bytes, whatever their value.
        fun uint(id: Long, value: Long) = element(id, ByteBuffer.allocate(8).putLong(value).array())
        fun float(id: Long, value: Double) = element(id, ByteBuffer.allocate(8).putDouble(value).array())
        fun text(id: Long, value: String) = element(id, value.toByteArray())
        // Each track gives its number twice, its language, and the values rate, 1 and 16, which
        // match the 16-bit mono blocks below.
        fun track(number: Long, language: String) = element(
            0xAE, uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2), text(0x86, "A_PCM/INT/LIT"), text(0x22B59C, language),
            element(0xE1, float(0xB5, rate.toDouble()), uint(0x9F, 1), uint(0x6264, 16))
        )
        // A block's first byte is 0x80 or the track number, 0x81 for track 1. Its body is one
        // second of silence: rate × 2 bytes, which is 16,000 at 8000 Hz.
        fun block(track: Int) = element(0xA3, byteArrayOf((0x80 or track).toByte(), 0, 0, 0x80.toByte()), ByteArray(rate * 2))
        // One cluster per second, each holding its index times 1000 and one block per track, so 30
        // seconds gives 30 clusters.
        val clusters = (0 until seconds).map { element(0x1F43B675, uint(0xE7, it * 1000L), block(1), block(2)) }
        // The header element comes first. It is followed by one element that holds an info element
        // with seconds × 1000 as a float, the two tracks, and every cluster.
        return element(0x1A45DFA3, text(0x4282, "matroska"), uint(0x4287, 2), uint(0x4285, 2)) + element(
            0x18538067, element(0x1549A966, uint(0x2AD7B1, 1_000_000), float(0x4489, seconds * 1000.0)),
            element(0x1654AE6B, track(1, "eng"), track(2, "fre")), *clusters.toTypedArray()
        )
    }

    /** A 16-bit mono PCM WAV of silence. */
    private fun wav(seconds: Int, rate: Int = 8000): ByteArray {
        // Sample bytes are rate × 2 × seconds, so 30 seconds at 8000 Hz gives 480,000.
        val data = rate * 2 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts the 36 header bytes after it plus the data.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            // A 16-byte fmt chunk: PCM format 1, one channel, the sample rate, a byte rate of rate
            // × 2, a block align of 2 and 16 bits per sample.
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }
        // The header is followed by zeros, which are silence in 16-bit PCM.
        return ByteArrayOutputStream().apply { write(header.array()); write(ByteArray(data)) }.toByteArray()
    }
}
