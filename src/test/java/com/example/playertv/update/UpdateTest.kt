/*
 * The update check as MainActivity runs it, against a manifest and an APK served on 127.0.0.1: the
 * dialog shows, Update now downloads with progress, and an APK of another package fails
 * verification with its message.
 */
package com.example.playertv.update

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.playertv.AppHost
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class UpdateTest {
    /**
     * The empty rule lets AppHost.start launch the activity itself, while the test still finds
     * nodes and waits through this rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun foundUpdateDownloadsWithProgressAndAnApkOfAnotherPackageEndsInError() {
        val apk = javaClass.getResourceAsStream("/update/other-package.apk")!!.readBytes()
        // The hash is taken over the very bytes served, so the download passes the checksum and
        // fails only on the package name.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val half = apk.size / 2
        // The APK handler blocks on this latch after sending the first half, holding the download
        // at a fixed progress until the test releases it.
        val restOfApk = CountDownLatch(1)
        // Port 0 takes a free port; base is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/update.json") { exchange ->
            val manifest = """{"versionCode":2,"versionName":"2.0","apkUrl":"$base/app.apk","apkSize":${apk.size},"sha256":"$sha256","releaseNotes":"Sharper picture"}"""
            exchange.sendResponseHeaders(200, manifest.length.toLong())
            exchange.responseBody.use { it.write(manifest.toByteArray()) }
        }
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use {
                it.write(apk, 0, half)
                it.flush()
                // If the latch is never counted down, the handler sends the rest anyway after ten
                // seconds.
                restOfApk.await(10, TimeUnit.SECONDS)
                it.write(apk, half, apk.size - half)
            }
        }
        server.start()
        try {
            val main = AppHost.start(compose).get()
            main.checkForUpdate("$base/update.json")
            AppHost.waitForText(compose, "UPDATE NOW")
            compose.onNodeWithText("Current version: 1.0").assertExists()
            compose.onNodeWithText("Sharper picture").assertExists()

            compose.onNodeWithText("UPDATE NOW").performClick()
            // The expected percentage is the truncated share of half; for a 1,001-byte APK, half
            // is 500, giving 49.95, shown as "49%".
            AppHost.waitForText(compose, "${(half.toFloat() / apk.size * 100).toInt()}%")
            // Released only once the partial progress is on screen, so the check above cannot race
            // the end of the download.
            restOfApk.countDown()
            AppHost.waitForText(compose, "❌ Package name mismatch: expected 'com.example.playertv', found 'com.other.app'.")
            compose.onNodeWithText("RETRY DOWNLOAD").assertExists()
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
