/*
 * The host that starts the app under Robolectric, shared by every test and by the README's start
 * command: it launches SplashActivity as the launcher does, lets the splash run out, and starts
 * the MainActivity that the splash asked for. It installs the host's AndroidKeyStore stand-in first,
 * and its MP3 decoder stand-in at each start.
 */
package com.example.playertv

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.room.RoomDatabase
import codec.Mp3DecoderStandIn
import com.example.playertv.data.database.IptvDatabase
import com.example.playertv.data.download.AlinTvDownloadManager
import com.example.playertv.data.download.DownloadItem
import com.example.playertv.data.repository.ProfileContentRepository
import com.example.playertv.data.repository.ProfileRepository
import com.example.playertv.notification.AlinTvNotificationManager
import com.example.playertv.ui.splash.SplashActivity
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

object AppHost {
    init {
        AndroidKeyStoreStandIn.install()
    }

    /**
     * Starts the app from its launcher activity and returns the MainActivity it lands in. The
     * compose rule's clock drives the splash's animations and its closing delay.
     */
    fun start(compose: ComposeTestRule): ActivityController<MainActivity> {
        freshProcess()
        Mp3DecoderStandIn.install()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var waited = 0
        while (shadowOf(splash.get()).peekNextStartedActivity() == null && waited < 20_000) {
            compose.mainClock.advanceTimeBy(100)
            waited += 100
        }
        val next = shadowOf(splash.get()).nextStartedActivity
            ?: error("the splash started no activity")
        check(next.component?.className == MainActivity::class.java.name) { "the splash started $next" }
        splash.pause().stop().destroy()
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { compose.waitForIdle() }
    }

    private var application: Application? = null

    /**
     * Robolectric gives each test a new application and data folder but keeps static fields, so
     * on a test's first call the singletons left by the last test (its database, its preferences)
     * are dropped, as a new process would have none.
     */
    fun freshProcess() {
        if (RuntimeEnvironment.getApplication() === application) return
        application = RuntimeEnvironment.getApplication()
        listOf(IptvDatabase::class.java, ProfileRepository::class.java, ProfileContentRepository::class.java).forEach {
            val field = it.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as? RoomDatabase)?.close()
            field.set(null, null)
        }
        AlinTvNotificationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        forgetDownloads()
    }

    /** Drops AlinTvDownloadManager's memory (its list and running jobs), as a new process has none. */
    fun forgetDownloads() {
        AlinTvDownloadManager.activeDownloadJobs.values.forEach { it.cancel() }
        AlinTvDownloadManager.activeDownloadJobs.clear()
        val manager = AlinTvDownloadManager::class.java
        manager.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        (manager.getDeclaredField("_downloadsFlow").apply { isAccessible = true }.get(null) as MutableStateFlow<List<DownloadItem>>).value = emptyList()
    }

    /** The texts on screen, in layout order. */
    fun texts(activity: android.app.Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits up to a minute for a node that shows [text] (or contains it, with [substring]). */
    fun waitForText(compose: ComposeTestRule, text: String, substring: Boolean = false) = compose.waitUntil(timeoutMillis = 60_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The PLAYER page's player once its stream has loaded; it may have played to its end by then. */
    fun loadedPlayer(compose: ComposeTestRule, activity: android.app.Activity): Player {
        waitFor(compose) { playerView(activity.window.decorView)?.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        return playerView(activity.window.decorView)!!.player!!
    }

    /**
     * ExoPlayer's playback thread runs on Robolectric's clock, which moves only when the main
     * looper is idled with time; real time passes too, for the stand-in servers' answers.
     */
    fun waitFor(compose: ComposeTestRule, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }

    /** Draws the activity's window into target/screens/[name].png. */
    fun screenshot(activity: android.app.Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
