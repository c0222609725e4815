/*
 * The SETTINGS and SUBSCRIPTION pages through MainActivity: the subscription status with a refused
 * code (the app starts unsubscribed), admin monitoring's check against the stand-in Xtream panel
 * with a backup restored into an emptied database (an M3U source keeps its type), the disclaimer in
 * both languages, and a speed test whose servers can't be reached.
 */
package com.example.playertv.ui.settings

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.playertv.AppHost
import com.example.playertv.MainActivity
import com.example.playertv.data.security.AccountStatus
import com.example.playertv.data.security.ActivationCodeSecurity
import com.example.playertv.data.security.SubscriptionBackupManager
import com.example.playertv.data.repository.IptvSourceRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xtream.XtreamPanel
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsTest {
    // Effect coroutines resume on the main thread, as on a device. On the rule's default dispatcher
    // they go on on the IO thread that resumed them, where a state written while a dialog window
    // first composes can be missed, leaving its spinner on for good. (The announcement test, whose
    // narrow window never idles with this dispatcher, is in NotificationTest.)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private fun open(page: String, entry: String? = null): MainActivity {
        val main = AppHost.start(compose).get()
        compose.onNodeWithText(page).performScrollTo().performClick()
        entry?.let(::click)
        return main
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits on work off the main thread while a spinner turns: the clock moves by hand meanwhile. */
    private fun waitUntil(condition: () -> Boolean) {
        compose.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.mainClock.autoAdvance = true
    }

    private fun waitForText(text: String) = waitUntil { shown(text) }

    @Test
    fun subscriptionShowsTheUnsubscribedStatusAndRefusesAMalformedCode() {
        val main = open("SUBSCRIPTION")
        listOf("Status: PENDING", "Plan: Free Trial", "Expires: —", "Days left: 0").forEach { compose.onNodeWithText(it).assertExists() }
        // The characters outside A-Z, 0-9 and "-" are dropped, leaving a code too short to redeem.
        compose.onNodeWithText("Activation code").performTextReplacement("a!b@c#d\$e")
        click("Activate")
        compose.onNodeWithText("Invalid activation code format. Please check the code and try again.").assertExists()
        compose.onNodeWithText("Status: PENDING").assertExists()
        assertEquals(AccountStatus.PENDING, ActivationCodeSecurity.getSubscriptionInfo(main).status)
    }

    @Test
    fun adminMonitoringChecksTheXtreamSourceAndRestoresItsBackupIntoAnEmptyDatabase() = XtreamPanel().start().use { panel ->
        val main = AppHost.start(compose).get()
        val sources = main.sourceRepository
        runBlocking { sources.addXtreamSource("Panel", panel.url, "viewer", "viewer-pass") }
        fun saved() = runBlocking { sources.observeSources().first() }.map { listOf(it.name, it.type, it.url, it.username, it.password, it.localPlaylistPath) }
        val before = saved()
        compose.onNodeWithText("SETTINGS").performClick()
        click("Admin monitoring")
        waitForText("Xtream IPTV Subscription")
        compose.onNodeWithText("ACTIVE").assertExists()

        click("Run Recovery")
        waitForText("No backup restore was needed.")
        click("Backup Records")
        waitForText("✓ Backup created successfully!")
        runBlocking { sources.deleteAllSources() }
        click("Run Recovery")
        waitForText("✓ Restored subscriber records!")
        assertEquals(before, saved())
        assertEquals(AccountStatus.PENDING, ActivationCodeSecurity.getSubscriptionInfo(main).status)
    }

    @Test
    fun aBackedUpM3uSourceIsRestoredAsM3u() = runBlocking {
        AppHost.freshProcess()
        val context = ApplicationProvider.getApplicationContext<Application>()
        val sources = IptvSourceRepository.create(context)
        sources.addM3uSource("Playlist", "http://playlist.example/list.m3u", "/sdcard/list.m3u")
        suspend fun saved() = sources.observeSources().first().map { listOf(it.name, it.type, it.url, it.localPlaylistPath) }
        val before = saved()
        assertTrue(SubscriptionBackupManager.createBackup(context))
        sources.deleteAllSources()
        assertTrue(SubscriptionBackupManager.restoreIfNeeded(context))
        assertEquals(before, saved())
    }

    @Test
    fun theDisclaimerOpensInEnglishAndInFrench() {
        open("SETTINGS", "Disclaimer")
        compose.onNodeWithText("Thank you for using ALIN TV.").assertExists()
        click("← Back")
        click("Avertissement")
        compose.onNodeWithText("Merci d'utiliser ALIN TV.").assertExists()
        click("← Retour")
        compose.onNodeWithText("Speed test").assertExists()
    }

    @Test
    fun aSpeedTestThatReachesNoServerShowsNoReading() {
        // Every connection goes through a proxy on a closed port, so no machine reaches the servers.
        val closedPort = ServerSocket(0).use { it.localPort }
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                asked += uri.host
                return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
            }
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        try {
            open("SETTINGS", "Speed test")
            waitUntil { "speed.cloudflare.com" in asked && !shown("Testing download speed...") }
            compose.onNodeWithText("0.0").assertExists()
            compose.onNodeWithText("Slow Connection (<3 Mbps) ⚠️").assertExists()
        } finally {
            ProxySelector.setDefault(system)
        }
    }
}
