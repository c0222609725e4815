/*
 * Push messages as AlinTvFirebaseMessagingService receives them: in the background they go to the
 * tray and a tap opens MainActivity with the payload shown; in the foreground they show in the
 * app; a dismissed id is dropped; a new token is stored.
 */
package com.example.playertv.notification

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.playertv.AppHost
import com.example.playertv.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class NotificationTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val tray get() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java))

    @Before
    fun newProcess() = AppHost.freshProcess()

    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.buildService(AlinTvFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder(AlinTvNotificationManager.FCM_TOPIC).setData(mapOf(*data)).build())

    @Test
    fun backgroundMessageGoesToTheTrayAndItsTapShowsItInMainActivityWithItsUpdate() {
        receive("id" to "n1", "title" to "Version 2.0", "body" to "Faster start", "apkUrl" to "https://media-host.example/app.apk")
        val posted = tray.allNotifications.single()
        assertEquals(AlinTvNotificationManager.CHANNEL_ID, posted.channelId)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        compose.onNodeWithText("Version 2.0").assertExists()
        // The body shows in the banner and, as release notes, in the update dialog.
        compose.onAllNodesWithText("Faster start").assertCountEquals(2)
        compose.onNodeWithText("UPDATE NOW").assertExists()
    }

    @Test
    fun newTokenIsStored() {
        Robolectric.buildService(AlinTvFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", AlinTvNotificationManager.getInstance(ApplicationProvider.getApplicationContext()).getFcmToken())
    }

    @Test
    fun foregroundMessageShowsInTheAppAndOnceDismissedIsDropped() {
        AppHost.start(compose)
        receive("id" to "n2", "title" to "Sports pack", "body" to "New channels")
        compose.onNodeWithText("New channels").assertExists()
        assertTrue(tray.allNotifications.isEmpty())

        compose.onNodeWithText("DISMISS").performClick()
        compose.onNodeWithText("New channels").assertDoesNotExist()
        receive("id" to "n2", "title" to "Sports pack", "body" to "New channels")
        compose.onNodeWithText("New channels").assertDoesNotExist()
        assertTrue(tray.allNotifications.isEmpty())
    }
}
